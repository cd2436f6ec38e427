/*
 * Each call is sent on a channel name prefixed with com.galvafen.galvafen/ and answered through a
 * Reply. call spins the main looper until done is set. send returns at once, for replies that wait
 * on something the test still has to do, such as answering a consent dialog.
 */
package com.galvafen.galvafen

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: calls the app's channels through the engine's messenger. */
class Dart(private val messenger: BinaryMessenger) {
    /** What the app answered: a value, an error, or notImplemented. */
    class Reply : MethodChannel.Result {
        /**
         * Volatile so that call's polling sees the flag when the reply is set from another thread.
         */
        @Volatile
        var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var errorDetails: Any? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            this.errorDetails = errorDetails
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }
    }

    /** Sends a call on com.galvafen.galvafen/[channel] without waiting for its reply. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.invokeMethod("com.galvafen.galvafen/$channel", method, arguments, it) }

    /** Sends a call and runs the main looper until the reply comes. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = send(channel, method, arguments)
        // Gives up after 20 seconds with an IllegalStateException that names the channel and
        // method.
        val deadline = System.currentTimeMillis() + 20_000
        while (!reply.done) {
            check(System.currentTimeMillis() < deadline) { "no reply to $channel $method" }
            // Idling runs the messages posted to the main looper, where the app's handlers can
            // reply. The sleep lets background work move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }

    /** Listens on com.galvafen.galvafen/[channel], handing each event to [onEvent]. */
    fun listen(channel: String, onEvent: (Any?) -> Unit) =
        messenger.listen("com.galvafen.galvafen/$channel", null, EventChannel.EventSink { onEvent(it) })

    fun cancel(channel: String) = messenger.cancel("com.galvafen.galvafen/$channel", null)
}
