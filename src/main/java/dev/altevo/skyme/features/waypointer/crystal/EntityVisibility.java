package dev.altevo.skyme.features.waypointer.crystal;

import java.util.function.BooleanSupplier;

/** Acceptance rules for entity waypoints. */
public final class EntityVisibility {
    public static final double MAX_DISTANCE = 48.0;
    public static final double NAME_TAG_DISTANCE = 64.0;

    private EntityVisibility() {}

    /** Accepts within the maximum distance when in sight or shown through walls. */
    public static boolean shouldAccept(double distance, boolean lineOfSight, boolean showThroughWalls) {
        // The distance is inclusive: exactly 48 blocks is accepted.
        return distance <= MAX_DISTANCE && (lineOfSight || showThroughWalls);
    }

    /** Compares a squared distance against the name tag range. */
    public static boolean nameTagInRange(double distanceSquared) {
        // Strict against 4096 (64 squared), so exactly 64 blocks is out of range.
        return distanceSquared < NAME_TAG_DISTANCE * NAME_TAG_DISTANCE;
    }

    public static boolean nameTagThroughWalls(boolean currentlyLive, boolean visuallyBlocked,
            double distanceSquared) {
        return currentlyLive && !visuallyBlocked && nameTagInRange(distanceSquared);
    }

    /** The supplier is only queried when within range and not shown through walls. */
    public static boolean shouldAccept(double distance, boolean lineOfSight,
            boolean showThroughWalls, BooleanSupplier directLineOfSight) {
        // Without lineOfSight this overload always rejects, even when showing through walls.
        if (!lineOfSight) return false;
        // Short-circuiting skips the supplier when out of range or showing through walls.
        boolean visible = distance <= MAX_DISTANCE
                && !showThroughWalls && directLineOfSight.getAsBoolean();
        return shouldAccept(distance, visible, showThroughWalls);
    }
}
