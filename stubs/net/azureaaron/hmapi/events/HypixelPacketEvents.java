// Stand-in for the Hypixel mod API (library not available here): events for packets from the Hypixel server; the launcher fires them.
package net.azureaaron.hmapi.events;

import net.azureaaron.hmapi.network.packet.s2c.HypixelS2CPacket;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class HypixelPacketEvents {
    private HypixelPacketEvents() {}

    public static final Event<HypixelPacketReceiver> LOCATION_UPDATE = create();
    public static final Event<HypixelPacketReceiver> PARTY_INFO = create();

    private static Event<HypixelPacketReceiver> create() {
        return EventFactory.createArrayBacked(HypixelPacketReceiver.class, listeners -> packet -> {
            for (HypixelPacketReceiver listener : listeners) {
                listener.onPacketReceived(packet);
            }
        });
    }

    @FunctionalInterface
    public interface HypixelPacketReceiver {
        void onPacketReceived(HypixelS2CPacket packet);
    }
}
