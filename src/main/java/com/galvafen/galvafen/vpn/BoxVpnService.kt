/*
 * Every start intent closes any libbox and TUN left from before, then builds a new libbox service
 * from the config. Libbox calls back through PlatformInterface into openTun to get the TUN's
 * descriptor. Stop intents and revokes both go through shutdown. Reported statuses run CONNECTING
 * then CONNECTED on success, or CONNECTING then DISCONNECTED when libbox throws.
 */
package com.galvafen.galvafen.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.galvafen.galvafen.MainApplication
import com.galvafen.galvafen.R
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.io.IOException

/**
 * Runs libbox with the config that [BoxServiceManager] hands it, in the foreground, and opens the
 * TUN when libbox asks. Each status change goes to [BoxServiceManager].
 */
class BoxVpnService : VpnService(), PlatformInterface {
    companion object {
        const val EXTRA_CONFIG = "config"
        const val ACTION_STOP = "com.galvafen.galvafen.vpn.STOP"
        private const val NOTIFICATION_CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
    }

    private var boxService: BoxService? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reports DISCONNECTING before shutdown, so listeners see DISCONNECTING and then
        // DISCONNECTED.
        if (intent?.action == ACTION_STOP) {
            BoxServiceManager.updateStatus(VpnStatus.DISCONNECTING)
            shutdown()
            return START_NOT_STICKY
        }
        // An intent without a config string is ignored: no status is reported, the service does
        // not go to the foreground and libbox is not started.
        val config = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_NOT_STICKY
        startForeground(NOTIFICATION_ID, notification())
        // Ensures only one libbox and one TUN are held at a time.
        closeBox()
        BoxServiceManager.updateStatus(VpnStatus.CONNECTING)
        try {
            boxService = Libbox.newService(config, this).also { it.start() }
            BoxServiceManager.updateStatus(VpnStatus.CONNECTED)
        } catch (e: Exception) {
            Log.e("BoxVpnService", "libbox failed to start", e)
            // Any exception from newService or start lands here. Shutdown then reports
            // DISCONNECTED with no DISCONNECTING before it.
            shutdown()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        BoxServiceManager.updateStatus(VpnStatus.DISCONNECTING)
        shutdown()
    }

    override fun openTun(options: TunOptions): Int {
        val builder = Builder().setMtu(options.mtu)
        val addresses = options.address
        while (addresses.hasNext()) {
            val prefix = addresses.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        // establish gives null when the VPN consent is not held.
        val fd = builder.establish() ?: throw IOException("VPN consent is not held")
        // Kept so that closeBox can close it, since libbox is given only the raw descriptor
        // number.
        tun = fd
        return fd.fd
    }

    private fun notification(): Notification {
        MainApplication.notification.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle("VPN")
            .setOngoing(true)
            .build()
    }

    private fun closeBox() {
        runCatching { boxService?.close() }
        boxService = null
        // Each close is caught on its own, so a box close that fails still lets the TUN close.
        runCatching { tun?.close() }
        tun = null
    }

    /** Closes libbox and the TUN, reports DISCONNECTED and stops the service. */
    private fun shutdown() {
        closeBox()
        BoxServiceManager.updateStatus(VpnStatus.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
