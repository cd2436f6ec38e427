// Stand-in for libbox's PlatformInterface (the VPN engine is not served): what libbox asks of the
// platform side.
package io.nekohasekai.libbox;

/**
 * Libbox's interface asks far more than openTun.
 */
public interface PlatformInterface {
    /** Opens the TUN and returns its file descriptor. */
    int openTun(TunOptions options) throws Exception;
}
