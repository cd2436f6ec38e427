/*
 * Packs the arguments for one of two deferred tasks into three generic fields. The constructor
 * that is used fixes state, and state decides the casts applied in run. State 0 hands a Context, a
 * flag and a Flutter result to AppListPlugin.fetchInstalledApps. State 1 works on an n0_2 using an
 * i_2 completer and an enable flag, and either sends an exception to the completer or applies the
 * flag.
 */
package com.galvafen.galvafen;

import O.i_2;

import V0.x;

import android.content.Context;

import androidx.lifecycle.D_2;

import io.flutter.plugin.common.MethodChannel;

import s.n0_2;

/** Runnable that either loads the installed app list or applies a torch state change, selected by {@link #state}. */
public final class DispatchRunnable implements Runnable {
    public final int state;
    public final Object first;
    public final boolean second;
    public final Object third;

    @Override
    public final void run() {
        switch (this.state) {
            case 0:
                AppListPlugin.fetchInstalledApps((Context) this.first, this.second, (MethodChannel.Result) this.third);
                return;
            default:
                n0_2 torchControl = (n0_2) this.first;
                i_2 completer = (i_2) this.third;
                D_2 torchState = torchControl.b;
                boolean enabled = this.second;
                // When c is false, the code skips to the IllegalStateException branch below and
                // leaves the n0_2 fields and b untouched.
                if (torchControl.c) {
                    // When c is true but e is false, b is set to 0 before the completer gets an x
                    // error. A null completer just skips the error.
                    if (!torchControl.e) {
                        n0_2.a(torchState, 0);
                        if (completer != null) {
                            completer.b(new x("Camera is not active."));
                            return;
                        }
                        return;
                    }
                    // The flag is stored in g, passed to a.c, and published to b as 1 for true or
                    // 0 for false.
                    torchControl.g = enabled;
                    torchControl.a.c(enabled);
                    n0_2.a(torchState, Integer.valueOf(enabled ? 1 : 0));
                    // Any earlier completer held in f receives an x error before the new one
                    // replaces it. This leaves at most one completer pending in f.
                    i_2 previousCompleter = torchControl.f;
                    if (previousCompleter != null) {
                        previousCompleter.b(new x("There is a new enableTorch being set"));
                    }
                    torchControl.f = completer;
                    return;
                }
                if (completer != null) {
                    completer.b(new IllegalStateException("No flash unit"));
                    return;
                }
                return;
        }
    }

    /**
     * This constructor fixes state 1 and the Context constructor below fixes state 0, so state is
     * never set directly by callers.
     */
    public DispatchRunnable(n0_2 torchControl, i_2 completer, boolean enabled) {
        this.state = 1;
        this.first = torchControl;
        this.third = completer;
        this.second = enabled;
    }

    public DispatchRunnable(Context context, boolean flag, MethodChannel.Result result) {
        this.state = 0;
        this.first = context;
        this.second = flag;
        this.third = result;
    }
}
