/*
 * Sets how a waypoint group is coloured, either for one group or for a whole list of imported
 * routes using the mode and default colour from the config.
 */
package dev.altevo.skyme.features.waypointer.color;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.List;

public final class RouteColorPolicy {
    private RouteColorPolicy() {}

    public static void applyImportedRouteDefaults(List<WaypointGroup> groups, WaypointerConfig config) {
        WaypointGroup.GradientMode mode = config.importedRouteColorMode();
        int color = config.importedRouteDefaultColor();
        for (WaypointGroup group : groups) {
            applyRouteColorMode(group, mode, color);
        }
    }

    /**
     * A null mode counts as STATIC, and only STATIC assigns the given colour. AUTO keeps AUTO, and
     * every other mode becomes MANUAL. In the AUTO and MANUAL cases the group's static colour
     * stays as it was.
     */
    public static void applyRouteColorMode(WaypointGroup group, WaypointGroup.GradientMode mode, int color) {
        WaypointGroup.GradientMode effective = mode == null ? WaypointGroup.GradientMode.STATIC : mode;
        if (effective == WaypointGroup.GradientMode.STATIC) {
            group.setStaticColor(color);
            group.setGradientMode(WaypointGroup.GradientMode.STATIC);
        } else if (effective == WaypointGroup.GradientMode.AUTO) {
            group.setGradientMode(WaypointGroup.GradientMode.AUTO);
        } else {
            group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
        }
    }
}
