// Stand-in for Fabric API's client tick events (library not available here): the launcher fires START/END around each client tick.
// Mixins are not applied here, so a listener that reaches an un-applied static mixin accessor throws; each listener's failure is
// logged and kept from stopping the listeners after it.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(StartTick.class, listeners -> client -> {
        for (StartTick listener : listeners) isolated(() -> listener.onStartTick(client));
    });
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class, listeners -> client -> {
        for (EndTick listener : listeners) isolated(() -> listener.onEndTick(client));
    });

    private ClientTickEvents() {
    }

    /**
     * Catches a listener's RuntimeException, prints it and goes on to the next listener; Fabric
     * API's tick invokers catch nothing, so there the exception propagates and skips the later
     * listeners.
     */
    private static void isolated(Runnable listener) {
        try {
            listener.run();
        } catch (RuntimeException e) {
            System.err.println("[launcher] a tick listener failed: " + e);
        }
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
