package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.rift.RiftApi;

import net.minecraft.world.entity.Entity;

/**
 * Glow highlight for the Rift Mountain mobs: defence blocks, Sun Gecko
 * bosses, and Wyld Woods larvas/odonata.
 */
final class RiftMountainGlow extends MobGlowAdder {

    private RiftMountainGlow() {
    }

    static void init() {
        new RiftMountainGlow();
    }

    @Override
    public int computeColour(Entity entity) {
        // The first helper that returns non-zero wins, in this order, so an entity matched by
        // several helpers gets the earliest colour.
        int colour = LivingCaveDefenseBlocks.glowColor(entity);
        if (colour == 0) {
            colour = SunGeckoHelper.glowColor(entity);
        }
        if (colour == 0) {
            colour = RiftLarva.glowColor(entity);
        }
        if (colour == 0) {
            colour = RiftOdonata.glowColor(entity);
        }
        if (colour == 0) {
            return 0;
        }
        // The alpha byte is dropped, and only RGB reaches the glow.
        int rgb = colour & 0x00ffffff;
        // Pure black would read as "no glow", so use the nearest non-zero colour.
        return rgb == 0 ? 0x00010101 : rgb;
    }

    @Override
    public boolean isEnabled() {
        return RiftApi.inRift();
    }
}
