/*
 * The world render pass outlines every rendered entity whose name contains "Fish". It does this
 * only while the Catch a Fish option is on and the player is in a Hub area named with "Carnival".
 * inCarnival is shared with ZombieShootout, which gates its own helper on it.
 */
package dev.altevo.skyme.features.helpers.islands.carnival;

import dev.altevo.skyme.features.helpers.islands.IslandHelpers;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Carnival "Catch a Fish": the fish swimming in the pool (entities named "Fish") are boxed so they are easy to hook. */
public final class ChivalrousCarnival {
    private ChivalrousCarnival() {
    }

    public static void init() {
        WorldRender.register(ChivalrousCarnival::render);
    }

    static boolean inCarnival() {
        return IslandHelpers.isInHub() && IslandHelpers.getAreaName().contains("Carnival");
    }

    private static void render(WorldRender render) {
        var level = Minecraft.getInstance().level;
        // Returns early when the option is off, outside the Carnival, or when no world is loaded.
        if (!IslandHelpers.config().carnival.catchAFishHelper || !inCarnival() || level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (!entity.getName().getString().contains("Fish")) continue;
            // Grows the hitbox by 0.1 on every side, so the outline sits just outside the fish
            // rather than on its faces.
            AABB box = entity.getBoundingBox().inflate(0.1);
            render.submitOutlinedBox(box, WorldRender.rgb(0x55FFFF), 1f, false);
        }
    }
}
