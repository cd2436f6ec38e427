/*
 * Supplies a value on demand through invoke, where the kind set at construction selects which
 * factory call or computation runs. Nothing is cached here, so every invoke reruns the selected
 * call.
 */
package com.galvafen.galvafen;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

/**
 * Kinds 0 to 2 create system managers, 3 a random int, and anything else the shared preferences
 * API.
 */
public final class ValueSupplier implements functions.Action0 {

    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MainApplication.createNotificationManager();
            case 1:
                return MainApplication.createConnectivityManager();
            case 2:
                return MainApplication.createPowerManager();
            // The largest nextInt result, 2147418111, plus 65536 gives 2147483647
            // (Integer.MAX_VALUE), so the sum cannot overflow.
            case 3:
                // random value in [65536, 2147483648)
                return Integer.valueOf(random.RandomProvider.instance.getRandom().nextInt(2147418112) + 65536);
            default:
                return SharedPreferencesAsyncApi.Companion.k();
        }
    }
}
