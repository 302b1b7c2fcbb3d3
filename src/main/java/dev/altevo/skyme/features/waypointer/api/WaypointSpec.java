/*
 * Input record for one waypoint. It normalises the name and checks the radius, and a short
 * constructor covers a bare position.
 */
package dev.altevo.skyme.features.waypointer.api;

/** A waypoint to add: block position, optional name, colour (null for the default) and radius (0 for the route's). */
public record WaypointSpec(int x, int y, int z, String name, Integer color, double radius) {
    public WaypointSpec {
        name = name == null ? "" : name;
        // NaN, infinite and negative radii are rejected here, so every built spec has a radius of
        // 0 or more.
        if (!Double.isFinite(radius) || radius < 0) throw new IllegalArgumentException("radius must be 0 or more");
    }

    /**
     * Bare position: empty name, default colour (null) and the route's radius (0).
     */
    public WaypointSpec(int x, int y, int z) {
        this(x, y, z, "", null, 0);
    }
}
