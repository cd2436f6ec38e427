package com.galvafen.galvafen.vpn;

import P2.l_2;

public enum VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING;

    /**
     * Built once from values(). getEntries always returns this same instance.
     */
    private static final g2.a_2 $ENTRIES = l_2.e(values());

    public static g2.a_2 getEntries() {
        return $ENTRIES;
    }
}
