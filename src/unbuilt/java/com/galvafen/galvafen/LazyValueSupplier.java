/*
 * Builds one value on demand, chosen by the integer kind fixed at construction: a main-thread
 * Handler, a system service looked up from the application, a random integer, or the result of a
 * shared-preferences helper.
 */
package com.galvafen.galvafen;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

/** Supplies lazily created values, selected by {@link #kind}. */
public final class LazyValueSupplier implements o2.a_2 {
    public final int kind;

    @Override
    public final Object invoke() {
        // Nothing is cached here, so each call builds a new Handler or random number, or repeats
        // the lookup.
        switch (this.kind) {
            case 0:
                // The Handler is bound to the main looper, so work posted to it runs on the main
                // thread.
                return new Handler(Looper.getMainLooper());
            case 1:
                return MainApplication.Companion.getApplication().getSystemService(NotificationManager.class);
            case 2:
                return MainApplication.Companion.getApplication().getSystemService(ConnectivityManager.class);
            case 3:
                return MainApplication.Companion.getApplication().getSystemService(PowerManager.class);
            case 4:
                // Random value in the range [65536, 2147483648).
                return Integer.valueOf(s2.d_2.x.a().nextInt(2147418112) + 65536);
            // Any kind other than 0 to 4, including negative values, lands here.
            default:
                return SharedPreferencesAsyncApi.Companion.k();
        }
    }

    public LazyValueSupplier(int kind) {
        this.kind = kind;
    }
}
