/*
 * Reads the device's line number and its active SIM subscriptions and sends them to Flutter over a
 * method channel. register builds the channel on the engine's binary messenger and installs a
 * PluginCallRouter made with the application context. handleMethodCall answers "getPhoneInfo" with
 * the map that getPhoneInfo builds, and reports any other method as not implemented. The channel
 * lives in one object-wide field, so unregister detaches its handler and clears it.
 */
package com.galvafen.galvafen

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object PhoneInfoPlugin {
    private const val CHANNEL = "com.galvafen.galvafen/phone_info"
    /**
     * Holds the channel set by register, and unregister clears it; a second register overwrites
     * the reference.
     */
    private var methodChannel: MethodChannel? = null

    @Suppress("MissingPermission")
    private fun getPhoneInfo(context: Context): Map<String, Any?> {
        var mobileNumber = ""
        // Any throw here, such as a SecurityException when permission is missing, is swallowed and
        // mobileNumber keeps its initial value.
        runCatching {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            mobileNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                tm.line1Number ?: ""
            } else {
                @Suppress("DEPRECATION")
                tm.line1Number ?: ""
            }
        }

        val simCards = mutableListOf<Map<String, Any?>>()
        // A throw partway through keeps the cards already added, so the list can be partial or
        // empty.
        runCatching {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            val subscriptions: List<SubscriptionInfo> = sm.activeSubscriptionInfoList ?: emptyList()
            for (sub in subscriptions) {
                // Nullable text fields fall back to "", so the Dart side receives strings;
                // slot_index and subscription_id are ints.
                simCards += mapOf(
                    "carrier_name" to (sub.carrierName?.toString() ?: ""),
                    "country_iso" to (sub.countryIso ?: ""),
                    "display_name" to (sub.displayName?.toString() ?: ""),
                    "number" to (sub.number ?: ""),
                    "slot_index" to sub.simSlotIndex,
                    "subscription_id" to sub.subscriptionId,
                )
            }
        }

        // Example: when both blocks fail, the result is mobile_number "" and sim_cards as an empty
        // list.
        return mapOf(
            "mobile_number" to mobileNumber,
            "sim_cards" to simCards,
        )
    }

    @JvmStatic
    fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPhoneInfo" -> result.success(getPhoneInfo(context))
            else -> result.notImplemented()
        }
    }

    fun register(flutterEngine: FlutterEngine, context: Context) {
        // Uses the application context so the handler does not hold on to an Activity.
        val appContext = context.applicationContext
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).also { channel ->
            channel.setMethodCallHandler(PluginCallRouter(appContext, 2))
        }
    }

    fun unregister() {
        // Removing the handler before dropping the reference means the channel stops delivering
        // calls to the router.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }
}
