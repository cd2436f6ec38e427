/*
 * Handles n_2 events for a single key in the registry x. ON_START installs an e_2 built from
 * contract K and callback J into the map e, then delivers any result already held for that key.
 * ON_STOP removes the entry from e, and ON_DESTROY calls f(key) on the registry. Any other event
 * is ignored.
 */
package e;

import android.os.Bundle;

import androidx.core.os.BundleCompat;
import androidx.lifecycle.n_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.u_2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class d_2 implements s_2 {
    public final h_2 x;
    public final String y;
    public final b_2 J;
    public final f.a_2 K;

    public d_2(h_2 registry, String key, b_2 callback, f.a_2 contract) {
        this.x = registry;
        this.y = key;
        this.J = callback;
        this.K = contract;
    }

    @Override
    public final void b(u_2 source, n_2 event) {
        h_2 registry = this.x;
        Map callbacks = registry.e;
        String key = this.y;
        if (n_2.ON_START == event) {
            Bundle bundle = registry.g;
            LinkedHashMap parsedResults = registry.f;
            f.a_2 contract = this.K;
            b_2 observer = this.J;
            callbacks.put(key, new e_2(contract, observer));
            if (parsedResults.containsKey(key)) {
                Object value = parsedResults.get(key);
                // The entry is removed before J is called, so each stored value reaches the
                // callback only once.
                parsedResults.remove(key);
                observer.a(value);
            }
            // Next, a parcelable a_2 saved in bundle g under the key is read, removed, and
            // converted by K.c from its x and y fields. If both a map value and a bundle entry
            // exist, J is called twice, with the map value first.
            a_2 pendingResult = BundleCompat.getParcelable(bundle, key, a_2.class);
            if (pendingResult == null) {
                return;
            }
            bundle.remove(key);
            observer.a(contract.c(pendingResult.x, pendingResult.y));
        } else {
            if (n_2.ON_STOP == event) {
                callbacks.remove(key);
                return;
            }
            if (n_2.ON_DESTROY != event) {
                return;
            }
            registry.f(key);
        }
    }
}
