package com.galvafen.galvafen;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

/** Supplies lazily created values, selected by {@link #kind}. */
public final class LazyValueSupplier implements o2.a_2 {
    public final int kind;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AppListPlugin.newMainHandler();
            case 1:
                return MainApplication.initLazyValue();
            case 2:
                return MainApplication.initSecondLazyValue();
            case 3:
                return MainApplication.initThirdLazyValue();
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
