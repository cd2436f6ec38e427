// Stand-in for libbox's RoutePrefixIterator (the VPN engine is not served).
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class RoutePrefixIterator {
    private final Iterator<RoutePrefix> iterator;

    RoutePrefixIterator(List<RoutePrefix> prefixes) {
        iterator = prefixes.iterator();
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public RoutePrefix next() {
        return iterator.next();
    }
}
