/*
 * Initializes the world helper features, with the shared WorldRender before the features that
 * register with it, and returns the world config section, looked up on each call rather than
 * cached.
 */
package dev.altevo.skyme.features.helpers.world;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.helpers.world.waypoint.IndividualWaypoint;
import dev.altevo.skyme.features.helpers.world.waypoint.Waypoints;
import dev.altevo.skyme.util.render.WorldRender;

public final class WorldHelpers {
    private WorldHelpers() {}

    public static void init() {
        WorldRender.init();
        Waypoints.init();
        IndividualWaypoint.init();
        ChatPositionShare.init();
        MythologicalRitual.init();
        TeleportOverlay.init();
        BuildersWandPreview.init();
    }

    public static WorldHelpersConfig config() {
        return SkyMeConfigManager.get().helpers.world;
    }
}
