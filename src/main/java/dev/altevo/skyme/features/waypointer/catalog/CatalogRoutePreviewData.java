/*
 * Flattens catalogue routes into immutable per-route point lists for a preview, and stops taking
 * points once 2,000 have been taken across all routes together.
 */
package dev.altevo.skyme.features.waypointer.catalog;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.ArrayList;
import java.util.List;

/** The shape of a catalogue route for its preview, cut to {@link #MAX_POINTS} points. */
public record CatalogRoutePreviewData(List<Group> groups, boolean truncated) {
    public static final int MAX_POINTS = 2_000;

    public record Point(int x, int y, int z, int rgb, boolean subwaypoint) {}

    public record Group(boolean dungeon, List<Point> points) {
        public Group {
            // The copy keeps the preview from changing after it is built; List.copyOf also refuses
            // null points.
            points = List.copyOf(points);
        }
    }

    public CatalogRoutePreviewData {
        groups = List.copyOf(groups);
    }

    public static CatalogRoutePreviewData of(List<WaypointGroup> routes) {
        List<Group> groups = new ArrayList<>();
        int total = 0;
        boolean truncated = false;
        for (WaypointGroup route : routes) {
            List<Point> points = new ArrayList<>();
            for (int i = 0; i < route.size(); i++) {
                // total counts over every route. With routes of 1,500 and 800 points, the first
                // keeps 1,500, the second 500, and truncated becomes true; any later route still
                // gets a group, but an empty one.
                if (total++ >= MAX_POINTS) {
                    truncated = true;
                    break;
                }
                points.add(new Point(route.get(i).x(), route.get(i).y(), route.get(i).z(), route.colorAt(i), route.isSubwaypoint(i)));
            }
            groups.add(new Group(route.routeKind() == WaypointGroup.RouteKind.DUNGEON, points));
        }
        return new CatalogRoutePreviewData(groups, truncated);
    }
}
