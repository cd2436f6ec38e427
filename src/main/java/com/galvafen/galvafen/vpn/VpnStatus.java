package com.galvafen.galvafen.vpn;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING;

    /**
     * Built once from values(). getEntries always returns this same instance.
     */
    private static final EnumEntries<VpnStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<VpnStatus> getEntries() {
        return $ENTRIES;
    }
}
