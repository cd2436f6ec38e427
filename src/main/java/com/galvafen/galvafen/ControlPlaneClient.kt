package com.galvafen.galvafen

import com.galvafen.galvafen.vpn.DefaultNetworkListener
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * App-facing control-plane HTTP client.
 *
 * - Selects a validated physical network (Wi-Fi/cellular/ethernet) via DefaultNetworkListener.
 * - Binds DNS + socket to that network (works even when VPN is active).
 */
class ControlPlaneClient(private val context: Context) {

    /**
     * Written from the listener callback on another thread, hence volatile.
     */
    @Volatile
    private var defaultPhysicalNetwork: Network? = null

    @Volatile
    private var listenerStarted = false
    /**
     * An identity token, so that stop() removes the same registration that start() added.
     */
    private val listenerKey = Any()

    /**
     * Lightweight HTTP client for control-plane requests.
     * Always built to bind DNS + socket to the physical network.
     */
    @Volatile
    private var baseClient: OkHttpClient? = null
    @Volatile
    private var baseClientNetwork: Network? = null

    /**
     * Guards baseClient, baseClientNetwork and the swapping of the pool and dispatcher.
     */
    private val httpLock = Any()

    /**
     * Shared connection pool — kept instance-level (not static) so that
     * [resetHttp] can replace it per-instance.
     */
    @Volatile
    private var sharedConnectionPool = ConnectionPool(4, 2, TimeUnit.MINUTES)

    /**
     * Shared executor-backed dispatcher.
     * Instance-level to match sharedConnectionPool lifecycle.
     */
    @Volatile
    private var sharedDispatcher: Dispatcher = run {
        // A cached pool creates threads on demand and ends threads that stay idle for 60 s.
        val executor = Executors.newCachedThreadPool()
        Dispatcher(executor)
    }

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    fun close() {
        // If the listener was never started, close does nothing, including leaving HTTP resources
        // untouched.
        if (!listenerStarted) return
        runBlocking {
            runCatching {
                DefaultNetworkListener.stop(listenerKey)
            }
        }
        resetHttp(reason = "close()")
        defaultPhysicalNetwork = null
        listenerStarted = false
    }

    /**
     * May start the network listener as a side effect.
     */
    fun isReady(): Boolean = try {
        pickPhysicalNetwork()
        true
    } catch (_: IOException) {
        false
    }

    // ---------------------------------------------------------------------------
    // Public HTTP dispatch
    // ---------------------------------------------------------------------------

    /**
     * Execute a control-plane HTTP request using the physical network.
     *
     * All request fields are supplied by the caller.
     * Headers are added as-is — no default injection here.
     *
     * Returns a map with keys: [statusCode] (int), [headers] (Map<String,String>),
     * [body] (String?), [elapsedMs] (long).
     *
     * Throws [IOException] on transport failure or if no validated physical
     * network is available.
     */
    fun request(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        retryOnTimeout: Boolean = true,
    ): Map<String, Any?> {
        val network = pickPhysicalNetwork()
        val startedAt = System.currentTimeMillis()
        val client = getBaseClient(network)
        val builder = Request.Builder()

        // Normalize WS/WSS URL
        val httpUrl = when {
            url.startsWith("ws:",  ignoreCase = true) -> "http:" + url.substring(3)
            url.startsWith("wss:", ignoreCase = true) -> "https:" + url.substring(4)
            else -> url
        }
        builder.url(httpUrl.toHttpUrl())
        for ((k, v) in headers) builder.header(k, v)

        val upperMethod = method.uppercase()
        val request = when (upperMethod) {
            "GET" -> builder.method("GET", null).build()
            "HEAD" -> builder.method("HEAD", null).build()
            "DELETE" -> builder.delete().build()
            "PUT", "POST", "PATCH" -> {
                // Only the exact spellings "Content-Type" and "content-type" are looked up. Any
                // other casing falls back to application/json.
                val contentType = headers["Content-Type"]
                    ?: headers["content-type"]
                    ?: "application/json"
                // This is null when the header value cannot be parsed, and the body is then sent
                // with no media type.
                val mediaType = contentType.toMediaTypeOrNull()
                // OkHttp rejects a null body for PUT, POST and PATCH, so a missing body is sent as
                // an empty one.
                builder.method(upperMethod, (body ?: "").toRequestBody(mediaType)).build()
            }
            else -> builder.method(upperMethod, null).build()
        }

        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Logs the caller's original URL, before any ws/wss rewrite.
            Log.d("ControlPlane", "Using physical network=${describeNetwork(cm, network)} for url=$url")
            val callClient = buildCallClient(client, connectTimeoutMs, readTimeoutMs)
            return executeWith(request, startedAt, url, callClient, "physical")
        } catch (e: java.net.SocketTimeoutException) {
            val elapsed = System.currentTimeMillis() - startedAt
            Log.w("ControlPlane", "Timeout in ${elapsed}ms for url=$url", e)

            runCatching {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val active = cm.activeNetwork
                val linkProps = active?.let { cm.getLinkProperties(it) }
                Log.d("NetworkCheck", "Default Network: ${cm.activeNetwork}, iface=${linkProps?.interfaceName}")
            }

            // With retries off, the socket timeout is rethrown wrapped in an IOException, which
            // matches the documented contract.
            if (!retryOnTimeout) {
                throw IOException("timeout", e)
            }

            // Drops idle pooled connections so the retry opens a new socket rather than reusing
            // one from before the timeout.
            runCatching { client.connectionPool.evictAll() }
            try {
                val callClient = buildCallClient(client, connectTimeoutMs, readTimeoutMs)
                // The retry keeps the original startedAt, so elapsedMs covers both attempts.
                return executeWith(request, startedAt, url, callClient, "physical-retry")
            } catch (retry: java.net.SocketTimeoutException) {
                throw IOException("timeout", retry)
            }
        }
    }

    // ---------------------------------------------------------------------------
    // HTTP client construction
    // ---------------------------------------------------------------------------

    /**
     * Build a per-call [OkHttpClient] with its own connect/read/write/call timeouts.
     *
     * Reuses [baseClient]'s connection pool, dispatcher, DNS, and socket factory
     * so the OkHttp connection pool is shared across control-plane calls.
     */
    private fun buildCallClient(base: OkHttpClient, connectTimeoutMs: Int, readTimeoutMs: Int): OkHttpClient {
        val builder = base.newBuilder()
        builder.connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        builder.readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        // The write timeout reuses the connect timeout.
        builder.writeTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        // The whole call may take connect plus read time, e.g. 5000 + 10000 = 15000 ms. In OkHttp,
        // 0 means no limit.
        builder.callTimeout((connectTimeoutMs + readTimeoutMs).toLong(), TimeUnit.MILLISECONDS)
        return builder.build()
    }

    // ---------------------------------------------------------------------------
    // Call execution
    // ---------------------------------------------------------------------------

    private fun executeWith(
        request: Request,
        startedAt: Long,
        urlForLog: String,
        client: OkHttpClient,
        tag: String,
    ): Map<String, Any?> {
        // Blocks the calling thread until the response headers arrive or a timeout fires.
        val response = client.newCall(request).execute()

        return response.use {
            val headersMap = HashMap<String, String>()
            // Header names that differ only in case collapse into one key, which keeps the casing
            // of its first occurrence. response.header returns the last value, so a repeated
            // header keeps only its last value.
            for (name in response.headers.names()) {
                headersMap[name] = response.header(name) ?: ""
            }

            // The body is read inside use() because the response is closed when the block ends.
            val body: String? = response.body?.string()

            val elapsed = System.currentTimeMillis() - startedAt
            Log.d("ControlPlane", "[$tag] Response ${response.code} in ${elapsed}ms for url=$urlForLog")

            hashMapOf<String, Any?>(
                "statusCode" to response.code,
                "headers" to headersMap,
                "body" to body,
                "elapsedMs" to elapsed,
            )
        }
    }

    // ---------------------------------------------------------------------------
    // Network binding helpers
    // ---------------------------------------------------------------------------

    private fun getBaseClient(network: Network): OkHttpClient {
        synchronized(httpLock) {
            // The client is reused only while the picked Network is the same one it was built for.
            // A network change rebuilds it.
            if (baseClient != null && baseClientNetwork == network) {
                return baseClient!!
            }
            baseClient?.let { old ->
                runCatching { old.connectionPool?.evictAll() }
                runCatching { old.dispatcher?.executorService?.shutdown() }
            }
            baseClient = OkHttpClient.Builder().apply {
                retryOnConnectionFailure(true)

                // Calls are limited to HTTP/1.1.
                protocols(listOf(Protocol.HTTP_1_1))

                // Shared connection pool — stored as instance field so resetHttp
                // can drain it and shut down the dispatcher's executor
                connectionPool(sharedConnectionPool)

                // Shared executor-backed dispatcher
                dispatcher(sharedDispatcher)

                // DNS is resolved through the chosen Network, and the socket factory below binds
                // sockets to it. Together they keep traffic off an active VPN.
                dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        network.getAllByName(hostname).asList()
                })

                socketFactory(network.socketFactory)
            }.build()
            baseClientNetwork = network
            return baseClient!!
        }
    }

    /**
     * Validate that a [Network] has the characteristics we expect from a
     * usable physical network (not VPN, must be internet-capable, validated,
     * not suspended on API 28+, has DNS + non-blank interface name).
     */
    private fun isValidatedPhysicalNetwork(cm: ConnectivityManager, network: Network): Boolean {
        // Null capabilities means the network is gone, so it is treated as unusable.
        val nc = cm.getNetworkCapabilities(network) ?: return false
        val hasInternet = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val isVpn = nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        val usableTransport = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        // NOT_SUSPENDED exists only from API 28, and older versions count as not suspended.
        val notSuspended = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        } else true

        val lp = cm.getLinkProperties(network) ?: return false
        val iface = lp.interfaceName
        val hasIface = iface != null && iface.isNotBlank()
        val hasDns = lp.dnsServers.isNotEmpty()

        return hasInternet && validated && !isVpn && usableTransport &&
            notSuspended && hasIface && hasDns
    }

    /**
     * Pick a validated physical network: the cached listener network, then the
     * listener's current network, then the active network. Throws [IOException]
     * if none of them is validated.
     */
    @Throws(IOException::class)
    private fun pickPhysicalNetwork(): Network {
        ensurePhysicalNetworkListenerStarted()

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // 1) Cached from DefaultNetworkListener
        val cached = defaultPhysicalNetwork
        // The cached network is revalidated on every call because it can lose validation or
        // disappear after the listener stored it.
        if (cached != null) {
            if (isValidatedPhysicalNetwork(cm, cached)) return cached
            Log.w("ControlPlane", "Discarding stale network=${describeNetwork(cm, cached)}")
        }

        // 2) Ask DefaultNetworkListener
        val viaListener = runBlocking {
            // Waits at most 250 ms for the listener. A timeout or an exception yields null and
            // falls through to the active network.
            withTimeoutOrNull(250L) {
                runCatching { DefaultNetworkListener.get() }.getOrNull()
            }
        }
        if (viaListener != null && isValidatedPhysicalNetwork(cm, viaListener)) {
            defaultPhysicalNetwork = viaListener
            return viaListener
        }

        // 3) Fallback: active network
        val active = cm.activeNetwork
        if (active != null && isValidatedPhysicalNetwork(cm, active)) {
            defaultPhysicalNetwork = active
            return active
        }

        // isReady turns this into false, while request propagates it to the caller.
        throw IOException("No validated physical network available")
    }

    /**
     * Synchronized so that concurrent first calls start the listener only once. The flag is set
     * only after start returns.
     */
    @Synchronized
    private fun ensurePhysicalNetworkListenerStarted() {
        if (listenerStarted) return
        runBlocking {
            DefaultNetworkListener.start(listenerKey) { nw ->
                defaultPhysicalNetwork = nw
            }
        }
        listenerStarted = true
    }

    private fun describeNetwork(cm: ConnectivityManager, network: Network): String {
        val caps = cm.getNetworkCapabilities(network) ?: return "$network(caps=null)"
        val transports = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cell")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("eth")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        }.joinToString("+")
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        return "$network($transports, validated=$validated, internet=$internet)"
    }

    // ---------------------------------------------------------------------------
    // Teardown
    // ---------------------------------------------------------------------------

    /**
     * Tear down all HTTP resources:
     *   - Drains the current client's connection pool and shuts down its dispatcher executor
     *   - Creates a fresh connection pool + dispatcher so future calls recover
     */
    fun resetHttp(reason: String = "reset") {
        synchronized(httpLock) {
            // Close existing connections gracefully
            runCatching {
                baseClient?.connectionPool?.evictAll()
            }
            runCatching {
                baseClient?.dispatcher?.executorService?.shutdown()
            }
            baseClient = null
            baseClientNetwork = null
            defaultPhysicalNetwork = null

            // Create a fresh pool for the next request cycle
            sharedConnectionPool = ConnectionPool(4, 2, TimeUnit.MINUTES)
            sharedDispatcher = run {
                val executor = Executors.newCachedThreadPool()
                Dispatcher(executor)
            }

            Log.d("ControlPlane", "resetHttp done, reason=$reason")
        }
    }

    /**
     * Evict pooled connections and cancel the calls of the current client.
     */
    fun resetOkHttpClient(reason: String = "reset-okhttp") {
        synchronized(httpLock) {
            baseClient?.let { old ->
                runCatching { old.connectionPool?.evictAll() }
                // Cancels both in-flight and queued calls on the dispatcher. Unlike resetHttp, the
                // client and its network binding are kept.
                runCatching { old.dispatcher?.cancelAll() }
            }
            Log.d("ControlPlane", "resetOkHttpClient done, reason=$reason")
        }
    }

    /**
     * Wait until a validated physical network is available, resetting the
     * client if the network differs from the one the base client was bound to.
     */
    fun resetOkHttpClientAndWaitForValidatedPhysicalNetwork(
        reason: String = "reset-okhttp",
        timeoutMs: Long = 15_000L,
        pollIntervalMs: Long = 50L,
    ): Boolean {
        // Captured before polling. If no client has been built yet, before is null and the result
        // is never counted as a change.
        val before = baseClientNetwork
        val startedAt = System.currentTimeMillis()
        val deadline = startedAt + timeoutMs

        while (System.currentTimeMillis() < deadline) {
            val net = try {
                pickPhysicalNetwork()
            } catch (_: Throwable) {
                null
            }

            if (net != null) {
                val changed = before != null && before != net
                if (changed) resetOkHttpClient(reason)
                Log.d(
                    "ControlPlane",
                    "Validated physical network ready, reason=$reason, waited=${System.currentTimeMillis() - startedAt}ms, changed=$changed",
                )
                return true
            }

            try {
                Thread.sleep(pollIntervalMs)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt()
                return false
            }
        }

        Log.w("ControlPlane", "Timeout waiting for validated physical network after resetOkHttpClient (${timeoutMs}ms), reason=$reason")
        return false
    }
}
