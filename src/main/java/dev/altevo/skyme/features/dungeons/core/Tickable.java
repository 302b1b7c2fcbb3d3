package dev.altevo.skyme.features.dungeons.core;

import net.minecraft.client.Minecraft;

/** A feature that needs a steady repeating cadence. Per-tick work that only reacts to something
 * (a spawn, a death) is event-driven instead — register a listener to the matching
 * {@link DungeonsWorldEvents} hook. */
public interface Tickable {
    /** @param minecraft the client instance. */
    void tick(Minecraft minecraft);
}
