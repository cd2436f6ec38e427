/*
 * Drives the vpn channel through Dart, with Phone running the service the app starts, so each test
 * sees BoxVpnService start libbox and open its TUN through ShadowVpnServiceBuilder. Consent is
 * held by default. Tests that need the dialog set an intent as the prepare result and answer it
 * with receiveResult. Status arrives both from getStatus and as vpn_status events.
 */
package com.galvafen.galvafen

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import com.galvafen.galvafen.vpn.BoxServiceManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = Dart(activity.flutterEngine!!.dartExecutor.binaryMessenger)
    private val phone = Phone(activity.application)

    private val tunConfig = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"mtu":1500}]}"""

    @Before
    fun holdConsent() {
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    @Test
    fun startThenStopRunsTheServiceAndReportsEachStatus() {
        val events = ArrayList<Any?>()
        dart.listen("vpn_status") { events += it }

        // startVpn replies true once the service is asked to start. The service itself runs only
        // at runStartedServices.
        assertEquals(true, dart.call("vpn", "startVpn", mapOf("config" to tunConfig)).value)
        phone.runStartedServices()
        assertEquals("CONNECTED", dart.call("vpn", "getStatus").value)
        assertEquals(listOf("CONNECTING", "CONNECTED"), events)
        val tun = ShadowVpnServiceBuilder.tun!!
        // The TUN stays open while connected; after stop it must be closed.
        assertTrue(tun.fileDescriptor.valid())

        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        // Binding the process to a network lets the test show that stopVpn clears the binding
        // before it replies.
        connectivity.bindProcessToNetwork(connectivity.activeNetwork)
        assertEquals(true, dart.call("vpn", "stopVpn").value)
        assertEquals(null, connectivity.boundNetworkForProcess)
        phone.runStartedServices()
        assertEquals("DISCONNECTED", dart.call("vpn", "getStatus").value)
        assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), events)
        assertFalse(tun.fileDescriptor.valid())
    }

    @Test
    fun configThatIsNotJsonEndsDisconnected() {
        val events = ArrayList<Any?>()
        dart.listen("vpn_status") { events += it }
        // The text not json makes libbox fail in newService or start, so the service goes from
        // CONNECTING straight to DISCONNECTED.
        dart.call("vpn", "startVpn", mapOf("config" to "not json"))
        phone.runStartedServices()
        assertEquals("DISCONNECTED", dart.call("vpn", "getStatus").value)
        assertEquals(listOf("CONNECTING", "DISCONNECTED"), events)

        // After cancel no more events arrive, though the second start still runs. The stop at the
        // end shuts that service down so it does not carry over.
        dart.cancel("vpn_status")
        dart.call("vpn", "startVpn", mapOf("config" to tunConfig))
        phone.runStartedServices()
        assertEquals(listOf("CONNECTING", "DISCONNECTED"), events)
        BoxServiceManager.stop(activity)
        phone.runStartedServices()
    }

    @Test
    fun startWithoutConfigIsRejected() {
        val reply = dart.call("vpn", "startVpn", emptyMap<String, Any>())
        assertEquals("INVALID_ARGUMENT", reply.errorCode)
        assertEquals(null, shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun prepareAnswersAtOnceWithConsentAndAfterTheDialogWithout() {
        assertEquals(true, dart.call("vpn", "prepareVpn").value)

        val consent = Intent("com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(consent)
        val granted = dart.send("vpn", "prepareVpn")
        // prepareVpn launches the consent intent for a result and leaves the reply open until that
        // result comes.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent.action, request.intent.action)
        assertFalse(granted.done)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(true, granted.value)

        val refused = dart.send("vpn", "prepareVpn")
        // RESULT_CANCELED means consent was refused, and prepareVpn answers false.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, refused.value)
    }

    @Test
    fun refusedStartIsNotStartedByALaterPrepare() {
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.ConfirmDialog"))
        val refused = dart.send("vpn", "startVpn", mapOf("config" to tunConfig))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, refused.value)

        val granted = dart.send("vpn", "prepareVpn")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(true, granted.value)
        // The refused start is dropped, not kept for later: granting consent through prepareVpn
        // starts no service.
        assertEquals(null, shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun startWithoutConsentStartsTheServiceOnlyOnceGranted() {
        ShadowVpnService.setPrepareResult(Intent("com.android.vpndialogs.ConfirmDialog"))
        val reply = dart.send("vpn", "startVpn", mapOf("config" to tunConfig))
        // No service starts until consent is given. The granted result then starts it and answers
        // the earlier call.
        assertEquals(null, shadowOf(activity.application).nextStartedService)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(true, reply.value)
        phone.runStartedServices()
        assertEquals("CONNECTED", BoxServiceManager.getStatus())
        assertNotNull(ShadowVpnServiceBuilder.tun)
        dart.call("vpn", "stopVpn")
        phone.runStartedServices()
        assertEquals("DISCONNECTED", BoxServiceManager.getStatus())
    }
}
