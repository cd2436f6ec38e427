/*
 * Lists the four connection states, from DISCONNECTED through DISCONNECTING.
 */
package com.galvafen.galvafen.vpn;

public enum VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
