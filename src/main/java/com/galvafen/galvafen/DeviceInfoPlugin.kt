/*
 * Returns the device's Settings.Secure ANDROID_ID to Flutter over its own method channel; register
 * installs the handler and unregister removes it.
 */
package com.galvafen.galvafen

import android.content.Context
import android.provider.Settings

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object DeviceInfoPlugin {
    private const val CHANNEL = "com.galvafen.galvafen/device_info"
    private var methodChannel: MethodChannel? = null

    @JvmStatic
    fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getDeviceId") {
            result.success(getDeviceId(context))
        } else {
            result.notImplemented()
        }
    }

    private fun getDeviceId(context: Context): String {
        // A null ANDROID_ID is turned into an empty string, so Dart always receives a String.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun register(flutterEngine: FlutterEngine, context: Context) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(PluginCallRouter(context, 1))
        methodChannel = channel
    }

    fun unregister() {
        // Clearing the handler stops further calls on this channel from reaching native code.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }
}
