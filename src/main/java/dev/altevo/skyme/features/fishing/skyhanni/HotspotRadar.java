/*
 * Points the player to the nearest known fishing hotspot while ShFishingApi reports fishing. Each
 * world render pass does a linear search over HotspotCircles' list measured from the eye position.
 * It then draws a line there if lineToHotspot is on, and a distance label if
 * guessHotspotRadarPathFind is on.
 */
package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.HotspotCircles;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Hotspot radar: while fishing, a line from the player to the nearest known fishing hotspot and its distance. */
public final class HotspotRadar {
    private static boolean initialized = false;

    private HotspotRadar() {
    }

    static ShFishingCrimsonConfig config() {
        return SkyMeConfigManager.get().shFishingCrimson;
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        WorldRender.init();
        WorldRender.register(HotspotRadar::render);
    }

    /**
     * Keeps the closest hotspot by squared distance, keeping the earlier one on a tie; null when
     * there are no hotspots.
     */
    static @Nullable Vec3 nearest(Vec3 from) {
        Vec3 best = null;
        for (HotspotCircles.Hotspot hotspot : HotspotCircles.hotspots()) {
            if (best == null || hotspot.pos.distanceToSqr(from) < best.distanceToSqr(from)) best = hotspot.pos;
        }
        return best;
    }

    private static void render(WorldRender render) {
        if (!config().guessHotspotRadar || !ShFishingApi.isFishing()) return;
        Vec3 eye = ShRender.eyeLocation();
        Vec3 target = nearest(eye);
        // With no hotspot known nothing is drawn, even with the radar enabled.
        if (target == null) return;
        if (config().lineToHotspot) {
            render.submitLinesFromPoints(new Vec3[] {eye, target}, WorldRender.rgb(0xFF69B4), 1f, 2, false);
        }
        if (config().guessHotspotRadarPathFind) {
            // The distance is truncated to whole blocks, and the label floats 1.5 blocks above the
            // hotspot.
            ShRender.drawDynamicText(render, target.add(0, 1.5, 0), "§dHotspot §7(" + (int) eye.distanceTo(target) + "m)", 1.5);
        }
    }
}
