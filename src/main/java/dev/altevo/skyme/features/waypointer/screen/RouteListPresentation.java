/*
 * Decides whether a route passes the route list's search filter by checking its name, then the
 * zone label passed in, then each waypoint's name, and it stops at the first hit.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.Locale;

/** How routes are matched against the search box of the route list. */
final class RouteListPresentation {
    private RouteListPresentation() {}

    /** Whether the lowercased search text is in the route's name, its zone label or a waypoint name. */
    static boolean groupMatchesSearch(WaypointGroup group, String search, String zoneLabel) {
        // The caller must lowercase the search text first, because only the compared names are
        // lowercased here. A null or empty search lets every route through.
        if (search == null || search.isEmpty()) return true;
        if (group.name().toLowerCase(Locale.ROOT).contains(search)) return true;
        if (zoneLabel != null && zoneLabel.toLowerCase(Locale.ROOT).contains(search)) return true;
        for (int i = 0; i < group.size(); i++) {
            if (group.get(i).name().toLowerCase(Locale.ROOT).contains(search)) return true;
        }
        return false;
    }
}
