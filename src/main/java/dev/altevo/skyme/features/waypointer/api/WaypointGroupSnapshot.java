/*
 * Read-only view of one route handed out by the API. Edits to the live route after it is taken are
 * not reflected.
 */
package dev.altevo.skyme.features.waypointer.api;

import java.util.List;

/** A route as other mods see it: an immutable copy taken when asked for. */
public record WaypointGroupSnapshot(String id, String name, String zoneId, boolean enabled, RouteLoadMode loadMode,
        int currentIndex, boolean temporary, List<WaypointSnapshot> waypoints) {
    public WaypointGroupSnapshot {
        // The copy makes the list unmodifiable for the mods that receive it.
        waypoints = List.copyOf(waypoints);
    }
}
