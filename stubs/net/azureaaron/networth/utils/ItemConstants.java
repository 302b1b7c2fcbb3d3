// Stand-in for the networth library (library not available here): reforge ids mapped to their reforge stone item ids (none known here).
package net.azureaaron.networth.utils;

import java.util.Map;

public final class ItemConstants {
    private ItemConstants() {}

    public static final Map<String, String> REFORGES = Map.of();
}
