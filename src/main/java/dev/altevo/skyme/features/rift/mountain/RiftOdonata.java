/*
 * Colours odonata entities while the empty Odonata bottle is held. onSecondPassed caches whether
 * the held item is that bottle in the Rift, and glowColor combines that cache with the config and
 * the entity's name.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.rift.RiftApi;

import net.minecraft.world.entity.Entity;

/** Wyld Woods odonatas glow in the configured colour while an empty Odonata bottle is in hand. */
final class RiftOdonata {
    static final String BOTTLE = "EMPTY_ODONATA_BOTTLE";
    private static boolean bottleInHand = false;

    private RiftOdonata() {
    }

    static RiftMountainConfig.Highlight config() {
        return RiftMountain.config().wyldWoods.odonata;
    }

    static void onSecondPassed() {
        // Refreshed only once a second, so the glow can lag a change of held item by up to a
        // second.
        bottleInHand = RiftApi.inRift() && BOTTLE.equals(RiftMountain.itemInHandId());
    }

    static void setBottleInHandForTesting(boolean inHand) {
        bottleInHand = inHand;
    }

    static int glowColor(Entity entity) {
        // Returns 0 whenever highlighting is off, the bottle is not held, or the name lacks
        // "Odonata".
        if (!config().highlight || !bottleInHand || !entity.getName().getString().contains("Odonata")) return 0;
        return config().highlightColor;
    }
}
