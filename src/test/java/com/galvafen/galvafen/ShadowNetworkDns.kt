/*
 * Once installed as a shadow, lookups made through any Network use the JVM's resolver. The
 * network's link properties and DNS servers play no part.
 */
package com.galvafen.galvafen

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** Plays the system's per-network DNS, which Robolectric lacks: it resolves as this machine does. */
@Implements(Network::class)
class ShadowNetworkDns : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
