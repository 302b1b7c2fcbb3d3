/*
 * Gives the tracked Trevor entity a glow colour from its current status, only while the Trevor
 * feature is active.
 */
package dev.altevo.skyme.features.misc.trevor;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;

import net.minecraft.world.entity.Entity;

public final class TrevorGlowAdder extends MobGlowAdder {

    private TrevorGlowAdder() {
    }

    static void init() {
        new TrevorGlowAdder();
    }

    @Override
    public int computeColour(Entity entity) {
        // Any other entity, or the cooldown option off, yields colour 0.
        if (!Trevor.config().cooldown || entity != TrevorFeatures.trevorEntity()) {
            return 0;
        }

        return TrevorFeatures.currentStatus().color;
    }

    @Override
    public boolean isEnabled() {
        return Trevor.isActive();
    }

}
