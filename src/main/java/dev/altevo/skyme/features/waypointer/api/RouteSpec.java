/*
 * Describes a saved route to create. The compact constructor requires a name, falls back to
 * SEQUENCE mode and treats a null waypoint list as empty.
 */
package dev.altevo.skyme.features.waypointer.api;

import java.util.List;
import java.util.Objects;

/** A route to create; a null zone means the current zone. */
public record RouteSpec(String name, String zoneId, RouteLoadMode loadMode, List<WaypointSpec> waypoints) {
    public RouteSpec {
        name = Objects.requireNonNull(name, "name");
        loadMode = loadMode == null ? RouteLoadMode.SEQUENCE : loadMode;
        // Unlike the overlay spec, a null list is accepted here and becomes an empty route.
        waypoints = waypoints == null ? List.of() : List.copyOf(waypoints);
    }
}
