/*
 * Marks a fixed drop spot on the Rift mountaintop with a white waypoint and a "Drop" label while
 * the player is inside a set box. Each tick updates the in-area flag, and rendering reads it.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EnigmaRoseFlowerpot {

    static final AABB AREA = new AABB(25f, 165f, 90f, 52f, 185f, 120f);
    /**
     * At y 161 this point lies below the box's lowest y of 165, so the marker sits outside the
     * area that shows it.
     */
    static final Vec3 DROP_LOCATION = new Vec3(40f, 161f, 116f);

    private static final int WHITE = 0xffffff;

    private static boolean inArea = false;

    private EnigmaRoseFlowerpot() {}

    static void onTick() {
        if (!isEnabled()) {
            return;
        }

        // While disabled the flag keeps its old value, but rendering checks isEnabled first, so a
        // stale value is never drawn.
        inArea = AREA.contains(RiftMountain.playerLocation());
    }

    static void onRenderWorld(WorldRender render) {
        if (!isEnabled() || !inArea) {
            return;
        }

        RiftMountain.drawWaypointFilled(render, DROP_LOCATION, WHITE, false, true);
        RiftMountain.drawDynamicText(render, DROP_LOCATION, "Drop", 1.5, true);
    }

    private static boolean isEnabled() {
        return RiftApi.inRift() && RiftMountain.config().mountaintop.enigmaRoseFlowerpot;
    }

    static boolean inAreaForTesting() {
        return inArea;
    }
}
