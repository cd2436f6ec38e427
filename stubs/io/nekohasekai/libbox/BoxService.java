// Stand-in for libbox's BoxService (the VPN engine is not served): start asks the platform to open
// the TUN for each tun inbound of the config. It forwards no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService {
    private final JSONObject config;
    private final PlatformInterface platformInterface;

    BoxService(JSONObject config, PlatformInterface platformInterface) {
        this.config = config;
        this.platformInterface = platformInterface;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                // The returned descriptor is dropped, where libbox reads packets from it.
                platformInterface.openTun(new TunOptions(inbound));
            }
        }
    }

    /**
     * Empty here; libbox's close stops the running service.
     */
    public void close() {
    }
}
