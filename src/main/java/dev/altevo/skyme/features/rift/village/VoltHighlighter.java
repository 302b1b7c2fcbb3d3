/*
 * For every rendered entity in the Rift whose name contains "Volt", this draws up to three things.
 * Each is behind its own setting: a cylinder showing the lightning range, the full name as a mood
 * label, and a warning when the player is inside that range.
 */
package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Volt crux mobs ("Volt" in the name): their lightning range as a cylinder, their mood as a label, a warning when close. */
final class VoltHighlighter {
    /**
     * Used both as the cylinder radius and as the warning distance, so the two always agree.
     */
    static final float RANGE = 15f;

    private VoltHighlighter() {
    }

    static void init() {
    }

    static RiftVillageConfig.VoltCrux config() {
        return RiftVillage.config().voltCrux;
    }

    static void onRenderWorld(WorldRender render) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !RiftApi.inRift()) return;
        for (Entity entity : mc.level.entitiesForRendering()) {
            String name = entity.getName().getString();
            if (!name.contains("Volt")) continue;
            if (config().voltRange) VillageUtil.drawCylinderInWorld(render, config().voltColor, entity.position(), RANGE, 4f);
            // The label is the entity's whole name, drawn 3 blocks above its feet; the warning
            // sits half a block higher so both can show.
            if (config().voltMoodMeter) VillageUtil.drawDynamicText(render, entity.position().add(0, 3, 0), name, 1.0, true);
            if (config().voltWarning && VillageUtil.distanceToPlayer(entity.position()) < RANGE) {
                VillageUtil.drawDynamicText(render, entity.position().add(0, 3.5, 0), "§c§lVolt in range!", 1.5, true);
            }
        }
    }
}
