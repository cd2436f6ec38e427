/*
 * Networks are made by writing link properties and capabilities for a network into the shadow
 * ConnectivityManager; disconnect clears them along with the active network info. Started services
 * are taken one at a time from the application's started-service queue. Each runs through a
 * ServiceController kept per component, so a second intent reaches the same running service.
 */
package com.galvafen.galvafen

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Plays the system's part that Robolectric leaves open: networks, and the services the app starts. */
class Phone(private val app: Application) {
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val services = HashMap<ComponentName, ServiceController<out Service>>()
    /**
     * Counts up across all services, so each startCommand gets a new start id.
     */
    private var startId = 0

    /** Makes the active network a validated Wi-Fi network with internet, an interface and DNS. */
    fun connectWifi(): Network = connect(NetworkCapabilities.TRANSPORT_WIFI)

    /** Gives [network] the transport, and internet, validation, an interface and DNS. */
    fun connect(transport: Int, network: Network = cm.activeNetwork!!): Network {
        val capabilities = NetworkCapabilities.Builder()
            .addTransportType(transport)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
        // A VPN network drops NOT_VPN, which the builder starts with, so it never counts as
        // physical.
        if (transport == NetworkCapabilities.TRANSPORT_VPN) {
            capabilities.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = if (transport == NetworkCapabilities.TRANSPORT_VPN) "tun0" else "wlan0"
            addDnsServer(InetAddress.getLoopbackAddress())
        })
        shadowOf(cm).setNetworkCapabilities(network, capabilities.build())
        return network
    }

    /** Takes every network away, as when the device goes offline. */
    fun disconnect() {
        cm.activeNetwork?.let { shadowOf(cm).setNetworkCapabilities(it, null) }
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    /** Creates, as the system does, each service that the app started and hands it its intent. */
    fun runStartedServices() {
        while (true) {
            // Returns when the queue is empty. Services that a running service starts during this
            // loop are handled in the same loop.
            val intent = shadowOf(app).nextStartedService ?: return
            val component = intent.component!!
            // A service that is already running takes the new intent without being created again.
            val controller = services.getOrPut(component) {
                Robolectric.buildService(Class.forName(component.className).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            // A service that called stopSelf is destroyed and forgotten, so its next intent
            // creates a fresh instance.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                services.remove(component)
            }
        }
    }
}
