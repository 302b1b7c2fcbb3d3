/*
 * Read-only view of one waypoint in the API. The name is normalised so it is never null.
 */
package dev.altevo.skyme.features.waypointer.api;

/** One waypoint as other mods see it; {@code radius} 0 means the route's radius. */
public record WaypointSnapshot(int x, int y, int z, String name, int color, double radius, boolean disabled,
        boolean subwaypoint) {
    public WaypointSnapshot {
        // A null name becomes "", so readers need no null check.
        name = name == null ? "" : name;
    }
}
