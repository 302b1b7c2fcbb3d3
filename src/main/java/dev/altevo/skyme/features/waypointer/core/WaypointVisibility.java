/*
 * Decides whether a waypoint's center lies close enough to the player to be hidden. Callers square
 * the radius once with squaredRadius and pass the result in, so no square root is taken.
 */
package dev.altevo.skyme.features.waypointer.core;

public final class WaypointVisibility {
    private WaypointVisibility() {
    }

    public static double squaredRadius(final double radius) {
        // NaN, infinite, zero or negative radii become 0, which isHiddenNearPlayer treats as
        // "never hide".
        if (!Double.isFinite(radius) || radius <= 0.0d) {
            return 0.0d;
        }
        return radius * radius;
    }

    public static boolean isHiddenNearPlayer(
            final Waypoint waypoint,
            final double playerX,
            final double playerY,
            final double playerZ,
            final double squaredRadius
    ) {
        if (waypoint == null || squaredRadius <= 0.0d) {
            return false;
        }
        final var deltaX = waypoint.centerX() - playerX;
        final var deltaY = waypoint.centerY() - playerY;
        final var deltaZ = waypoint.centerZ() - playerZ;
        // The bound is inclusive: an offset of (3, 4, 0) gives 25, which counts as hidden for
        // radius 5.
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= squaredRadius;
    }
}
