/*
 * Registers a spawn listener that gives a mob named "Deathmite" and each of its extra entities one
 * shared glow colour. Every glow is conditioned on the deathmite itself not being invisible, so
 * its extras follow the base mob's visibility.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import net.minecraft.world.entity.LivingEntity;

/**
 * Makes deathmites and their extra entities glow while the deathmite is visible.
 */
public final class HighlightDungeonDeathmite {

    static final int COLOR = 0x14AA0000;

    private HighlightDungeonDeathmite() {}

    public static void init() {
        ShDungeonMobs.onSpawn(mob -> {
            // The option is read only at spawn, so changing it later leaves already spawned mobs
            // as they are.
            if (!ShDungeonChat.config().dungeon.highlightDeathmites) return;
            if (!mob.name.equals("Deathmite")) return;
            ShEntityGlow.setEntityColor(mob.baseEntity, COLOR, () -> !mob.isInvisible());
            for (LivingEntity extra : mob.extraEntities) {
                ShEntityGlow.setEntityColor(extra, COLOR, () -> !mob.isInvisible());
            }
        });
    }
}
