/*
 * Serves as the base for method-channel handlers: incoming calls go to a background executor
 * through a DispatchRunnable, and replies come back as ChannelTask runnables posted to a Handler
 * on the main looper. Kind 0 carries a success value and kind 1 an error message.
 */
package app.channel

import app.tasks.DispatchRunnable

import android.content.Context
import android.content.OperationApplicationException
import android.os.Handler
import android.os.Looper
import android.os.RemoteException

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.io.Serializable
import java.util.concurrent.ExecutorService

abstract class ChannelHandler(
    val context: Context,
    val executor: ExecutorService
) : CallHandler {
    val handler = Handler(Looper.getMainLooper())

    // Work runs on the executor; replies are posted back to the main thread.
    final override fun handle(call: MethodCall, result: MethodChannel.Result) {
        executor.execute(DispatchRunnable(this, call, result, 2))
    }

    fun sendError(msg: String, result: MethodChannel.Result) {
        // Posting through handler means result.error runs on the main thread even when sendError
        // is called from an executor thread, as Flutter expects replies on the platform thread.
        handler.post(ChannelTask(1, result, msg))
    }

    fun sendSuccess(result: MethodChannel.Result, data: Serializable?) {
        handler.post(ChannelTask(0, result, data))
    }

    @Throws(OperationApplicationException::class, RemoteException::class, IOException::class)
    abstract fun process(call: MethodCall, result: MethodChannel.Result)
}
