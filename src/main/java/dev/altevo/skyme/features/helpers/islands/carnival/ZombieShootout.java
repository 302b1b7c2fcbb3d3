/*
 * points reads each zombie's helmet name and is the only source of a zombie's worth. It is used
 * both by render here and by CarnivalGlowAdder. render runs in the world render pass and works
 * only while active is true, which needs the helper option and being in the Carnival.
 */
package dev.altevo.skyme.features.helpers.islands.carnival;

import dev.altevo.skyme.features.helpers.islands.IslandHelpers;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Carnival Zombie Shootout: each zombie's worth (by its helmet) is drawn over it, so the best targets stand out. */
public final class ZombieShootout {
    private ZombieShootout() {
    }

    public static void init() {
        WorldRender.register(ZombieShootout::render);
    }

    /** Points by helmet: diamond 120, gold 60, iron 30, leather 10; 0 for anything else. */
    static int points(LivingEntity zombie) {
        String helmet = zombie.getItemBySlot(EquipmentSlot.HEAD).getHoverName().getString();
        // Checks run in order and the first word found wins, so a helmet name containing both
        // "Diamond" and "Gold" counts 120.
        if (helmet.contains("Diamond")) return 120;
        if (helmet.contains("Gold")) return 60;
        if (helmet.contains("Iron")) return 30;
        if (helmet.contains("Leather")) return 10;
        return 0;
    }

    static boolean active() {
        return IslandHelpers.config().carnival.zombieShootoutHelper && ChivalrousCarnival.inCarnival();
    }

    private static void render(WorldRender render) {
        var level = Minecraft.getInstance().level;
        if (!active() || level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || !entity.getName().getString().contains("Zombie")) continue;
            int points = points(living);
            // Zombies worth 0 get no label. The label sits 0.6 blocks above the top of the hitbox,
            // e.g. 2.55 above the feet of a 1.95-tall zombie.
            if (points > 0) render.submitText(net.minecraft.network.chat.Component.literal("§e+" + points),
                    entity.position().add(0, entity.getBbHeight() + 0.6, 0), true);
        }
    }
}
