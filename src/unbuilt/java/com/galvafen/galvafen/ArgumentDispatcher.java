/*
 * Turns two different single-argument callbacks into one Function1. Kind 0 casts the target to
 * ControlPlaneClient and the argument to Network. Any other kind casts them to MainActivity and
 * VpnStatus. The callee's return value is passed back unchanged.
 */
package com.galvafen.galvafen;

import android.net.Network;

import com.galvafen.galvafen.vpn.VpnStatus;

import kotlin.jvm.functions.Function1;

/** Forwards a single argument to a network or VPN status callback, selected by {@link #kind}. */
public final class ArgumentDispatcher implements Function1 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke(Object argument) {
        switch (this.kind) {
            case 0:
                return ControlPlaneClient$ensurePhysicalNetworkListenerStarted$1.onNetworkChanged((ControlPlaneClient) this.target, (Network) argument);
            // Kind must match the target and argument types, or the cast throws ClassCastException
            // when invoke runs.
            default:
                return MainActivity$configureFlutterEngine$2.onVpnStatusChanged((MainActivity) this.target, (VpnStatus) argument);
        }
    }

    public ArgumentDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
