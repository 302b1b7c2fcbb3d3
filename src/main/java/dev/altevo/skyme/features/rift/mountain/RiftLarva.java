/*
 * Colours larva entities while the Larva Hook is held. onSecondPassed caches whether the held item
 * is the hook in the Rift, and glowColor combines that cache with the config and the entity's
 * name.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.rift.RiftApi;

import net.minecraft.world.entity.Entity;

/** Wyld Woods larvas glow in the configured colour while a Larva Hook is in hand. */
final class RiftLarva {
    static final String HOOK = "LARVA_HOOK";
    private static boolean hookInHand = false;

    private RiftLarva() {
    }

    static RiftMountainConfig.Highlight config() {
        return RiftMountain.config().wyldWoods.larvas;
    }

    static void onSecondPassed() {
        // Refreshed only once a second, so the glow can lag a change of held item by up to a
        // second.
        hookInHand = RiftApi.inRift() && HOOK.equals(RiftMountain.itemInHandId());
    }

    static void setHookInHandForTesting(boolean inHand) {
        hookInHand = inHand;
    }

    static int glowColor(Entity entity) {
        // Returns 0 whenever highlighting is off, the hook is not held, or the name lacks "Larva".
        if (!config().highlight || !hookInHand || !entity.getName().getString().contains("Larva")) return 0;
        return config().highlightColor;
    }
}
