// Stand-in for the Hypixel mod API (library not available here): there is no server to talk to; it keeps what was asked so the launcher can answer.
package net.azureaaron.hmapi.network;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

public final class HypixelNetworking {
    private HypixelNetworking() {}

    /** Event packet ids registered for, with their versions. */
    public static final Object2IntMap<String> REGISTERED_EVENTS = new Object2IntOpenHashMap<>();
    /** Versions of the party info requests sent, oldest first. */
    public static final List<Integer> PARTY_INFO_REQUESTS = new ArrayList<>();

    public static void registerToEvents(Object2IntMap<String> events) {
        REGISTERED_EVENTS.putAll(events);
    }

    public static void sendPartyInfoC2SPacket(int version) {
        PARTY_INFO_REQUESTS.add(version);
    }
}
