// Stand-in for Fabric API's client level events (library not available here): fired by the launcher when the client's level is set.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientLevelEvents {
    public static final Event<AfterClientLevelChange> AFTER_CLIENT_LEVEL_CHANGE = EventFactory.createArrayBacked(AfterClientLevelChange.class,
            listeners -> (client, level) -> {
                for (AfterClientLevelChange listener : listeners) listener.afterLevelChange(client, level);
            });

    private ClientLevelEvents() {
    }

    @FunctionalInterface
    public interface AfterClientLevelChange {
        void afterLevelChange(Minecraft client, ClientLevel level);
    }
}
