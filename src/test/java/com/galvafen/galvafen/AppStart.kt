/*
 * Each line is split into channel, method and an optional JSON remainder. Listen and cancel on
 * vpn_status go to the event channel; every other line is a method call whose reply is printed.
 * After each line, the services the app started are run and the main looper is idled. This makes
 * work that a call set off show up before the next line.
 */
package com.galvafen.galvafen

import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The app's start (see the README): Robolectric plays Android, creating MainApplication and then
 * MainActivity through its lifecycle, and this plays the Dart side. It reads the calls from the
 * file that -Dcalls names, one a line: `<channel> <method> [JSON arguments]`, and prints each
 * reply and each vpn_status event. The system's part is as on a phone: VPN consent held, a
 * validated Wi-Fi network with DNS, and each service that the app starts is started.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // A null prepare result means VPN consent is held, so startVpn needs no dialog.
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val phone = Phone(controller.get().application)
        phone.connectWifi()
        val dart = Dart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger)
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // The limit of 3 keeps the JSON whole even when it contains spaces: `vpn startVpn
            // {"config": "x"}` gives three parts.
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val (channel, method) = parts
            // A line with no third part passes null arguments.
            val arguments = parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
            when {
                channel == "vpn_status" && method == "listen" -> dart.listen(channel) { println("vpn_status event: ${json(it)}") }
                channel == "vpn_status" && method == "cancel" -> dart.cancel(channel)
                else -> {
                    val reply = dart.call(channel, method, arguments)
                    val shown = when {
                        reply.notImplemented -> "notImplemented"
                        reply.errorCode != null -> "error ${reply.errorCode} ${json(reply.errorMessage)} ${json(reply.errorDetails)}"
                        else -> json(reply.value)
                    }
                    println("$channel $method: $shown")
                }
            }
            phone.runStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
        }
        controller.destroy()
    }

    /** JSON objects and arrays as the maps and lists that Flutter's codec hands over. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Wrapping the value in an array lets JSONObject print strings, numbers and null alike. The
     * brackets are then cut off and escaped slashes undone, so the string a/b prints as "a/b".
     */
    private fun json(value: Any?): String =
        JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]").replace("\\/", "/")
}
