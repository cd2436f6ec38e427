// Stand-in for libbox's TunOptions (the VPN engine is not served): the MTU and addresses of a tun
// inbound, as "mtu" (9000 when absent) and the "address" list of prefixes give them.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
    }

    public int getMTU() {
        return inbound.optInt("mtu", 9000);
    }

    public RoutePrefixIterator getAddress() {
        List<RoutePrefix> prefixes = new ArrayList<>();
        JSONArray list = inbound.optJSONArray("address");
        for (int i = 0; list != null && i < list.length(); i++) {
            prefixes.add(new RoutePrefix(list.optString(i)));
        }
        return new RoutePrefixIterator(prefixes);
    }
}
