/*
 * Commands reach BoxVpnService only as intents, so start and stop return before the service acts.
 * The service reports back through updateStatus, which records the status before calling the
 * listener.
 */
package com.galvafen.galvafen.vpn

import android.content.Context
import android.content.Intent

/**
 * Starts and stops [BoxVpnService], and holds the VPN status that the service reports. The one
 * status listener hears each change.
 */
object BoxServiceManager {
    @Volatile
    private var status = VpnStatus.DISCONNECTED

    @Volatile
    private var statusListener: ((VpnStatus) -> Unit)? = null

    /**
     * Uses startForegroundService, so the service must call startForeground soon after starting.
     * BoxVpnService does that before it starts libbox.
     */
    fun start(context: Context, config: String) {
        context.startForegroundService(
            Intent(context, BoxVpnService::class.java).putExtra(BoxVpnService.EXTRA_CONFIG, config)
        )
    }

    fun stop(context: Context) {
        context.startService(Intent(context, BoxVpnService::class.java).setAction(BoxVpnService.ACTION_STOP))
    }

    fun getStatus(): String = status.name

    fun setStatusListener(listener: ((VpnStatus) -> Unit)?) {
        statusListener = listener
    }

    internal fun updateStatus(newStatus: VpnStatus) {
        status = newStatus
        statusListener?.invoke(newStatus)
    }
}
