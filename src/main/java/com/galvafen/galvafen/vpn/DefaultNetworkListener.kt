/*
 * Keyed listeners and one-shot waiters share one network callback and the last network it
 * reported. update records the network under the lock, then calls the listeners and resumes the
 * waiters outside it. get suspends until update brings a non-null network.
 */
package com.galvafen.galvafen.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.galvafen.galvafen.MainApplication
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Follows the best validated non-VPN network with internet. The network callback is registered on
 * the first start and unregistered when the last key stops. Each listener hears each new network,
 * and null when it is lost.
 */
object DefaultNetworkListener {
    private val listeners = HashMap<Any, (Network?) -> Unit>()
    private val waiters = ArrayList<Continuation<Network>>()
    private var network: Network? = null

    /**
     * The network must have internet, must not be a VPN and must be validated. A VPN network, or
     * one that has not passed validation, never matches.
     */
    private val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        .build()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(network)

        // Losing some other matching network leaves the current one in place.
        override fun onLost(network: Network) {
            if (network == this@DefaultNetworkListener.network) update(null)
        }
    }

    suspend fun start(key: Any, listener: (Network?) -> Unit) {
        synchronized(this) {
            // Registers only for the first key, so one callback serves all listeners. A second
            // start with a key already in use replaces that key's listener.
            if (listeners.isEmpty()) {
                val cm = MainApplication.connectivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android S the system reports only the single best match and delivers it
                    // on the main looper. Before S, each matching network calls onAvailable and
                    // the latest one wins.
                    cm.registerBestMatchingNetworkCallback(request, callback, Handler(Looper.getMainLooper()))
                } else {
                    cm.registerNetworkCallback(request, callback)
                }
            }
            listeners[key] = listener
        }
    }

    suspend fun stop(key: Any) {
        synchronized(this) {
            // Unregisters only when a known key was removed and no keys remain. Clearing network
            // makes a later get wait for a fresh report.
            if (listeners.remove(key) != null && listeners.isEmpty()) {
                MainApplication.connectivity.unregisterNetworkCallback(callback)
                network = null
            }
        }
    }

    /** The current network, once there is one. */
    suspend fun get(): Network = suspendCancellableCoroutine { continuation ->
        synchronized(this) {
            val current = network
            if (current != null) {
                continuation.resume(current)
            } else {
                waiters.add(continuation)
                // Drops a cancelled waiter so that update no longer holds it.
                continuation.invokeOnCancellation { synchronized(this) { waiters.remove(continuation) } }
            }
        }
    }

    private fun update(newNetwork: Network?) {
        val notify: List<(Network?) -> Unit>
        val resume = ArrayList<Continuation<Network>>()
        synchronized(this) {
            network = newNetwork
            notify = listeners.values.toList()
            // A lost network notifies listeners with null but leaves the waiters waiting.
            if (newNetwork != null) {
                resume += waiters
                waiters.clear()
            }
        }
        notify.forEach { it(newNetwork) }
        if (newNetwork != null) resume.forEach { it.tryResume(newNetwork) }
    }
}
