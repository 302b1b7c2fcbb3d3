/*
 * Describes a temporary overlay route. The compact constructor requires a name, falls back to
 * SEQUENCE mode and copies the waypoint list.
 */
package dev.altevo.skyme.features.waypointer.api;

import java.util.List;
import java.util.Objects;

/** A route shown only until its handle closes, never saved; a null zone means the current zone. */
public record RouteOverlaySpec(String name, String zoneId, RouteLoadMode loadMode, List<WaypointSpec> waypoints) {
    public RouteOverlaySpec {
        name = Objects.requireNonNull(name, "name");
        loadMode = loadMode == null ? RouteLoadMode.SEQUENCE : loadMode;
        // List.copyOf gives an unmodifiable copy and throws on a null list or null elements; a
        // later change to the caller's list is not seen.
        waypoints = List.copyOf(waypoints);
    }
}
