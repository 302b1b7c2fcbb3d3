/*
 * Times how long the mushroom the player is looking at has stayed brown, while the Agaricus Cap is
 * worn or held in the Dreadfarm. onTick samples the targeted block and updates the shared
 * location, start time and ready flag. onRenderWorld reads those fields to draw the label. reset
 * clears the location, so nothing is drawn until a brown mushroom is targeted again.
 */
package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Agaricus Cap (Dreadfarm): while the targeted mushroom is brown it is not ready; the time it has been
 * brown is shown above it, and "Ready" once it turns red.
 */
final class RiftAgaricusCap {
    private static @Nullable Vec3 location = null;
    private static long brownSince = 0;
    private static boolean ready = false;

    private RiftAgaricusCap() {
    }

    static void onTick() {
        if (!RiftVillage.config().agaricusCap || !RiftApi.inRift() || !RiftApi.inDreadfarm()) return;
        if (!"AGARICUS_CAP".equals(VillageUtil.helmetInternalName()) && !"AGARICUS_CAP".equals(VillageUtil.itemInHandId())) return;
        Vec3 target = VillageUtil.targetedBlock();
        if (target == null) return;
        String block = BuiltInRegistries.BLOCK.getKey(VillageUtil.blockStateAt(target).getBlock()).getPath();
        if (block.equals("brown_mushroom")) {
            // The timer restarts for a new mushroom, or when a mushroom that was red turns brown
            // again; looking back at the same brown mushroom keeps its running time.
            if (location == null || !location.equals(target) || ready) {
                location = target;
                brownSince = System.currentTimeMillis();
            }
            ready = false;
        } else if (block.equals("red_mushroom") && target.equals(location)) {
            ready = true;
        }
    }

    static void reset() {
        location = null;
        ready = false;
    }

    static void onRenderWorld(WorldRender render) {
        if (location == null || !RiftVillage.config().agaricusCap) return;
        // Whole seconds by integer division, so 4,500 ms of brown shows "4s".
        String text = ready ? "§aReady" : "§c" + (System.currentTimeMillis() - brownSince) / 1000 + "s";
        VillageUtil.drawDynamicText(render, location.add(0.5, 1.5, 0.5), text, 1.5, true);
    }
}
