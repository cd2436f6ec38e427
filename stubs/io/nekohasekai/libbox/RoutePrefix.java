// Stand-in for libbox's RoutePrefix (the VPN engine is not served): an address and its prefix
// length, read from "address/length".
package io.nekohasekai.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        address = cidr.substring(0, slash);
        prefix = Integer.parseInt(cidr.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
