/*
 * Hosts the Flutter UI and connects three platform channels to native VPN and control-plane code.
 * VPN calls (prepare, start, stop and status) go to BoxServiceManager. When the system VPN consent
 * dialog is needed, the pending Flutter result and config wait in fields until onActivityResult
 * answers them. A status event channel subscribes BoxServiceManager's listener while Dart listens
 * and forwards each status name on the UI thread. Control-plane requests run on background threads
 * against a ControlPlaneClient that is created in configureFlutterEngine and closed in onDestroy.
 */
package com.galvafen.galvafen

import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import com.galvafen.galvafen.vpn.BoxServiceManager
import com.galvafen.galvafen.vpn.VpnStatus
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        private const val VPN_CHANNEL = "com.galvafen.galvafen/vpn"
        private const val VPN_STATUS_CHANNEL = "com.galvafen.galvafen/vpn_status"
        private const val CONTROL_PLANE_CHANNEL = "com.galvafen.galvafen/control_plane"
        /**
         * Request code that onActivityResult matches to pick out the consent dialog's answer;
         * prepareVpn and startVpn both use it.
         */
        private const val VPN_PERMISSION_REQUEST_CODE = 1001

        /** The vpn channel's calls. */
        @JvmStatic
        fun onVpnChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = with(activity) {
            when (call.method) {
                "prepareVpn" -> prepareVpn(result)
                "startVpn" -> {
                    val config = call.argument<String>("config")
                    // A missing config is rejected before any consent check, so no dialog is shown
                    // and nothing is started.
                    if (config != null) {
                        startVpn(config, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "Config is required", null)
                    }
                }
                "stopVpn" -> stopVpn(result)
                "getStatus" -> result.success(getCurrentStatus())
                else -> result.notImplemented()
            }
        }

        /** The control_plane channel's calls. */
        @JvmStatic
        fun onControlPlaneChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleControlPlaneCall(call, result)
    }

    private var controlPlaneClient: ControlPlaneClient? = null
    private var vpnMethodChannel: MethodChannel? = null
    private var statusEventSink: EventChannel.EventSink? = null
    /**
     * Flutter result waiting on the consent dialog; onActivityResult answers and clears it.
     */
    private var pendingVpnResult: MethodChannel.Result? = null
    /**
     * Config to start once consent arrives; it stays null for prepareVpn, so a granted prepare
     * only reports true.
     */
    private var pendingConfig: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 设备信息插件
        DeviceInfoPlugin.register(flutterEngine, applicationContext)
        // 应用列表插件
        AppListPlugin.register(flutterEngine, applicationContext)
        // 电话信息插件
        PhoneInfoPlugin.register(flutterEngine, applicationContext)

        // VPN 方法通道
        vpnMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, VPN_CHANNEL)
        // The router gets this activity and an index; the control-plane channel below uses index
        // 1.
        vpnMethodChannel?.setMethodCallHandler(MainCallRouter(this, 0))

        // VPN 状态事件通道
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, VPN_STATUS_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                statusEventSink = events
                // The listener is installed only while Dart has an active subscription, and
                // removed again in onCancel.
                BoxServiceManager.setStatusListener { status -> handleStatus(status) }
            }

            override fun onCancel(arguments: Any?) {
                statusEventSink = null
                BoxServiceManager.setStatusListener(null)
            }
        })

        // Created before the control-plane channel gets its handler, so calls arriving on that
        // channel find a client.
        controlPlaneClient = ControlPlaneClient(applicationContext)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CONTROL_PLANE_CHANNEL)
            .setMethodCallHandler(MainCallRouter(this, 1))
    }

    private fun getCurrentStatus(): String = BoxServiceManager.getStatus()

    private fun prepareVpn(result: MethodChannel.Result) {
        // VpnService.prepare returns null when consent is already held; otherwise it returns the
        // system dialog intent, and the result is answered later.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            pendingVpnResult = result
            startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
        } else {
            result.success(true)
        }
    }

    private fun startVpn(config: String, result: MethodChannel.Result) {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            pendingConfig = config
            pendingVpnResult = result
            startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
        } else {
            // With consent already held, the service starts at once and true is reported right
            // away.
            BoxServiceManager.start(this, config)
            result.success(true)
        }
    }

    private fun stopVpn(result: MethodChannel.Result) {
        BoxServiceManager.stop(this)
        // Clear process network binding
        runCatching {
            // Errors here are swallowed by runCatching, so stopVpn replies true once
            // BoxServiceManager.stop returns.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.bindProcessToNetwork(null)
        }
        result.success(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // On consent, the caller gets true before the service is started with any pending
                // config.
                pendingVpnResult?.success(true)
                pendingConfig?.let {
                    BoxServiceManager.start(this, it)
                    pendingConfig = null
                }
            } else {
                pendingVpnResult?.success(false)
                // A refused start's config is dropped, so a later consent does not start it.
                pendingConfig = null
            }
            // Cleared in both branches, so a later callback cannot answer the same Flutter result
            // a second time.
            pendingVpnResult = null
        }
    }

    private fun handleStatus(status: VpnStatus) {
        // runOnUiThread moves the send to the main thread, where Flutter's EventSink must be
        // called; it sends the enum constant's name and does nothing if the sink was cancelled.
        runOnUiThread { statusEventSink?.success(status.name) }
    }

    private fun handleControlPlaneCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "request" -> {
                val url = call.argument<String>("url")
                // Defaults are GET, no headers, no body, 30000 ms connect and read timeouts, and
                // internal retry allowed.
                val method = call.argument<String>("method") ?: "GET"
                val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
                val body = call.argument<String>("body")
                val connectTimeoutMs = call.argument<Int>("connectTimeoutMs") ?: 30000
                val readTimeoutMs = call.argument<Int>("readTimeoutMs") ?: 30000
                val allowInternalRetry = call.argument<Boolean>("allowInternalRetry") ?: true
                // A blank or missing url fails synchronously, before any thread is started.
                if (url.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "url is required", null)
                    return
                }
                // Each call runs the blocking request on a fresh thread; both success and error
                // replies return to the UI thread to answer the Flutter result.
                Thread {
                    try {
                        // If onDestroy has nulled the client, the !! throws inside the try and the
                        // caller receives CONTROL_PLANE_REQUEST_FAILED.
                        val response = controlPlaneClient!!.request(url, method, headers, body, connectTimeoutMs, readTimeoutMs, allowInternalRetry)
                        runOnUiThread { result.success(response) }
                    } catch (e: Exception) {
                        // The error details carry the exception class name, its message (empty
                        // when absent) and the requested url.
                        runOnUiThread { result.error("CONTROL_PLANE_REQUEST_FAILED", e.message ?: "request failed", mapOf("type" to e.javaClass.name, "message" to (e.message ?: ""), "url" to url)) }
                    }
                }.start()
            }
            "resetOkHttpClient" -> {
                val waitValidatedTimeoutMs = call.argument<Int>("waitValidatedTimeoutMs") ?: 15000
                Thread {
                    try {
                        // Blocks this thread for up to waitValidatedTimeoutMs (default 15000,
                        // widened to Long); a missing client yields false rather than an error.
                        val ready = controlPlaneClient?.resetOkHttpClientAndWaitForValidatedPhysicalNetwork("flutter", waitValidatedTimeoutMs.toLong()) ?: false
                        runOnUiThread { result.success(ready) }
                    } catch (e: Exception) {
                        runOnUiThread { result.error("CONTROL_PLANE_RESET_FAILED", e.message ?: "reset failed", null) }
                    }
                }.start()
            }
            "isReady" -> {
                try {
                    // Unlike the other two methods, this runs on the calling thread; it returns
                    // false when no client exists.
                    result.success(controlPlaneClient?.isReady() ?: false)
                } catch (e: Exception) {
                    result.error("CONTROL_PLANE_READY_CHECK_FAILED", e.message ?: "ready check failed", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onDestroy() {
        // Detaching the VPN handler and the status listener stops them from calling into this
        // destroyed activity; the client is closed and nulled, so later control-plane calls see
        // null.
        vpnMethodChannel?.setMethodCallHandler(null)
        controlPlaneClient?.close()
        controlPlaneClient = null
        BoxServiceManager.setStatusListener(null)
        DeviceInfoPlugin.unregister()
        AppListPlugin.unregister()
        PhoneInfoPlugin.unregister()
        super.onDestroy()
    }
}
