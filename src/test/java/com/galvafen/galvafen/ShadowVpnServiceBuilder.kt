/*
 * Once installed as a shadow, establish always succeeds with a fresh temp file opened read-write.
 * It keeps that file in tun so tests can check it was closed, and the Resetter clears it between
 * tests.
 */
package com.galvafen.galvafen

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

/**
 * Plays the system's part of VpnService.Builder, which Robolectric lacks: numeric addresses are
 * parsed on the JVM, and establish gives a temp file as the TUN.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        /** The last TUN that establish gave. */
        @JvmStatic
        var tun: ParcelFileDescriptor? = null

        @Resetter
        @JvmStatic
        fun reset() {
            tun = null
        }
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
            .also { tun = it }
}
