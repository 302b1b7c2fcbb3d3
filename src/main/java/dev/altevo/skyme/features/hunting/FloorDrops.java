/*
 * Makes every dropped item entity glow in the configured colour while the floor-drop highlight is
 * on and the player is in Galatea or the Safari. init creates at most one instance, guarded by a
 * flag, and keeps no reference to it.
 */
package dev.altevo.skyme.features.hunting;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.foraging.ForagingUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

/** Items lying on the floor in Galatea and the Safari glow in the configured colour. */
final class FloorDrops extends MobGlowAdder {
    private static boolean initialized = false;

    private FloorDrops() {
    }

    static void init() {
        if (initialized) return;
        initialized = true;
        new FloorDrops();
    }

    @Override
    public int computeColour(Entity entity) {
        return entity instanceof ItemEntity ? ForagingUtil.hunting().floorDrops.floorDropHighlightColor : 0;
    }

    @Override
    public boolean isEnabled() {
        return ForagingUtil.hunting().floorDrops.highlightFloorDrops && (ForagingUtil.isInGalatea() || ForagingUtil.isInSafari());
    }
}
