/*
 * Serves two Kotlin callbacks from one Function1 class. The kind fixed at construction picks which
 * static handler gets the stored target and the argument.
 */
package com.galvafen.galvafen;

import android.net.Network;

import com.galvafen.galvafen.vpn.VpnStatus;

import kotlin.jvm.functions.Function1;

public final class CallbackAdapter implements Function1 {

    // 0 = network callback, otherwise VPN status callback
    public final int kind;

    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object argument) {
        // Each branch casts the target and the argument to the types its handler expects, so a
        // kind paired with the wrong objects throws ClassCastException.
        switch (this.kind) {
            case 0:
                return ControlPlaneClient$ensurePhysicalNetworkListenerStarted$1.handleCapabilitiesChanged((ControlPlaneClient) this.target, (Network) argument);
            default:
                return MainActivity$configureFlutterEngine$2.handleVpnStatus((MainActivity) this.target, (VpnStatus) argument);
        }
    }
}
