/*
 * Finds the crafting room's holographic mobs and labels them. onTick rebuilds the list every tick
 * from invisible non-player living entities whose name contains "Holographic". onExtraction stores
 * the frame's partial tick, which onRenderWorld uses to interpolate each mob's position before
 * drawing its name and health. shouldHide hides other players while the list is not empty.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Mirrorverse crafting room: the holographic mobs (invisible mobs whose name starts with "Holographic")
 * get their name and health drawn where they stand, interpolated to the frame; other players are hidden.
 */
final class CraftRoomHolographicMob {
    private static final List<LivingEntity> mobs = new ArrayList<>();
    /**
     * onRenderWorld uses the value from the latest onExtraction call.
     */
    private static float partialTick = 0f;

    private CraftRoomHolographicMob() {
    }

    static RiftMirrorverseConfig.CraftingRoom config() {
        return RiftMirrorverse.config().craftingRoom;
    }

    static void onExtraction(LevelRenderState state, float partial) {
        partialTick = partial;
    }

    static void clear() {
        mobs.clear();
    }

    static void onTick(Minecraft minecraft) {
        // The list is cleared before the checks, so it is empty whenever the feature is off or the
        // player is outside the Mirrorverse.
        mobs.clear();
        if (!config().enabled || !RiftApi.inMirrorVerse() || minecraft.level == null) return;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && living.isInvisible()
                    && entity.getName().getString().contains("Holographic")) {
                mobs.add(living);
            }
        }
    }

    static void onRenderWorld(WorldRender render) {
        for (LivingEntity mob : mobs) {
            // The label sits half a block above the top of the mob's bounding box.
            Vec3 position = mob.getPosition(partialTick).add(0, mob.getBbHeight() + 0.5, 0);
            StringBuilder text = new StringBuilder();
            if (config().showName) text.append("§e").append(mob.getName().getString()).append(' ');
            // Health is truncated to an int, so 12.7 is shown as 12.
            if (config().showHealth) text.append("§c").append((int) mob.getHealth()).append("❤");
            // strip removes the trailing space left when only the name is enabled; nothing is
            // drawn when both options are off.
            if (!text.isEmpty()) CombatUtils.drawDynamicText(render, position, text.toString().strip(), 1.0, 0f, true);
        }
    }

    static boolean shouldHide(Entity entity) {
        // Players are hidden only while holographic mobs are listed, and the local player is never
        // hidden.
        return config().enabled && config().hidePlayers && !mobs.isEmpty() && entity instanceof Player
                && entity != Minecraft.getInstance().player;
    }
}
