package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.SkyMe;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * The "Client Visuals" modules, split across one renderer or intercept per module. {@link #init}
 * wires them: the vanilla-renderer hooks and a client tick driving zoom, toggle movement, the
 * time-offset accrual and the death waypoints.
 */
public final class ClientVisuals {
    private ClientVisuals() {}

    public static void init() {
        Zoom.init();
        ToggleMovement.init();
        Hitboxes.init();
        BlockOutline.init();
        TntCountdown.init();
        DeathWaypoints.init();
        StepRings.init();
        WindowStart.init();
        // Runs once at the end of every client tick, after the per-module hooks above are
        // registered.
        ClientTickEvents.END_CLIENT_TICK.register(ClientVisuals::tick);
    }

    private static void tick(Minecraft minecraft) {
        // One try covers all four modules. An exception skips the remaining modules for that tick
        // and is logged rather than reaching the client loop.
        try {
            Zoom.tick(minecraft);
            ToggleMovement.tick(minecraft);
            ClientTime.tick(minecraft);
            DeathWaypoints.tick(minecraft);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Client visuals tick failed", exception);
        }
    }
}
