/*
 * Marks the vampire slayer's Blood Ichor and Killer Spring armour stands. onTick scans every fifth
 * tick and tags stands wearing either skull texture; a tag is kept until the entity unloads or the
 * world changes. getColor supplies the glow colour, and onRenderWorld draws beams and lines to
 * tagged live stands. onParticle keeps the latest dust particle so a line can be drawn to it for
 * one second.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.fishing.skyhanni.ShSkulls;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.rift.village.VillageUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * Vampire slayer extras in the Stillgore Château: the Blood Ichor and Killer Spring armour stands
 * (known by their skull textures from the "Skulls" repo constant) glow, get a beacon beam and a line from
 * the player, in their configured colours.
 */
public final class VampireExtras {
    static final String BLOOD_ICHOR = "BLOOD_ICHOR";
    static final String KILLER_SPRING = "KILLER_SPRING";

    /**
     * A stand is tagged once and skipped afterwards; untagged stands are checked again on every
     * scan.
     */
    private static final Map<Entity, String> tracked = new LinkedHashMap<>();
    private static Vec3 lastParticle = Vec3.ZERO;
    private static long lastParticleAt = 0;

    private VampireExtras() {
    }

    static RiftMirrorverseConfig.Vampire config() {
        return RiftMirrorverse.config().vampire;
    }

    static void onEntityUnload(Entity entity) {
        tracked.remove(entity);
    }

    static void onTick(Minecraft minecraft, int ticks) {
        // Runs only on every fifth tick.
        if (ticks % 5 != 0 || minecraft.level == null) return;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand stand) || tracked.containsKey(entity)) continue;
            if (ShSkulls.wearingSkullTexture(stand, ShSkulls.texture(BLOOD_ICHOR))) tracked.put(entity, BLOOD_ICHOR);
            else if (ShSkulls.wearingSkullTexture(stand, ShSkulls.texture(KILLER_SPRING))) tracked.put(entity, KILLER_SPRING);
        }
    }

    static void onWorldChange() {
        tracked.clear();
    }

    /** Glow colour (RGB) of a tracked stand, or 0. */
    static int getColor(Entity entity) {
        String kind = tracked.get(entity);
        if (kind == null) return 0;
        // The mask drops the alpha byte, so 0xFFAA0000 becomes 0xAA0000; 0 means no glow when
        // highlighting is off.
        if (kind.equals(BLOOD_ICHOR)) return config().bloodIchor.highlight ? config().bloodIchor.color & 0xFFFFFF : 0;
        return config().killerSpring.highlight ? config().killerSpring.color & 0xFFFFFF : 0;
    }

    static void onRenderWorld(WorldRender render) {
        if (!RiftApi.inStillgoreChateau()) return;
        Vec3 eye = ShRender.eyeLocation();
        // The particle line is drawn only within 1000 ms of the last dust particle.
        if (config().drawLine && System.currentTimeMillis() - lastParticleAt < 1000) {
            VillageUtil.draw3DLine(render, eye, lastParticle, config().lineColor, config().lineWidth, true);
        }
        for (Map.Entry<Entity, String> entry : tracked.entrySet()) {
            Entity entity = entry.getKey();
            // Dead entities stay tracked but are not drawn.
            if (!entity.isAlive()) continue;
            boolean ichor = entry.getValue().equals(BLOOD_ICHOR);
            Vec3 position = entity.position();
            // Only Blood Ichor stands get a beacon beam.
            if (ichor && config().bloodIchor.renderBeam) ShRender.beaconBeam(render, position, config().bloodIchor.color);
            boolean lines = ichor ? config().bloodIchor.showLines : config().killerSpring.showLines;
            int lineColor = ichor ? config().bloodIchor.linesColor : config().killerSpring.linesColor;
            // Lines end 1.5 blocks above the stand's feet.
            if (lines) VillageUtil.draw3DLine(render, eye, position.add(0, 1.5, 0), lineColor, config().lineWidth, true);
        }
    }

    /** The latest dust particle in the Château: drawLine draws a line to it for a second. */
    static void onParticle(ParticleType<?> type, Vec3 position) {
        if (!config().drawLine || !RiftApi.inStillgoreChateau() || type != ParticleTypes.DUST) return;
        lastParticle = position;
        lastParticleAt = System.currentTimeMillis();
    }
}
