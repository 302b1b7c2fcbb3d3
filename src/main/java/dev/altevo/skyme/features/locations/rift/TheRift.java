/*
 * Gives Blobbercysts a green glow in the Rift through MobGlowAdder's colour and enabled hooks.
 */
package dev.altevo.skyme.features.locations.rift;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.locations.LocationsFeatures;

import net.minecraft.world.entity.Entity;

/** The Rift: Blobbercysts (in the Colosseum) glow green so they are easy to find. */
public final class TheRift extends MobGlowAdder {
    private static boolean initialized = false;

    private TheRift() {
    }

    public static void init() {
        // The flag makes repeated init calls create no more than one instance.
        if (initialized) return;
        initialized = true;
        new TheRift();
    }

    @Override
    public int computeColour(Entity entity) {
        // Any entity whose name contains "Blobbercyst" gets green; every other entity gets 0.
        return entity.getName().getString().contains("Blobbercyst") ? 0x55FF55 : 0;
    }

    @Override
    public boolean isEnabled() {
        return LocationsFeatures.config().rift.blobbercystGlow && LocationsFeatures.isInTheRift();
    }
}
