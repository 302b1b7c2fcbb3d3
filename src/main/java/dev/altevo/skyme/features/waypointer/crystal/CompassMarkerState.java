/*
 * Records which waypoints the compass has marked as targets, arrived at, defocused or left behind
 * by a region exit, in four static lists shared by all callers. Package code adds a waypoint
 * through the mark methods; any caller can query membership, and version() lets a reader notice
 * that some list changed since it last looked.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.core.Waypoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class CompassMarkerState {
    /**
     * Entries are weak references, so a marked waypoint that nothing else holds can be collected;
     * its emptied reference stays in the list until the next mark on that same list.
     */
    private static final List<WeakReference<Waypoint>> arrived = new ArrayList<>();
    private static final List<WeakReference<Waypoint>> defocused = new ArrayList<>();
    private static final List<WeakReference<Waypoint>> targets = new ArrayList<>();
    private static final List<WeakReference<Waypoint>> regionExited = new ArrayList<>();
    /**
     * Grows by one for each new entry in any of the four lists; repeats and nulls leave it
     * unchanged.
     */
    private static int version;

    private CompassMarkerState() {}

    public static int version() {
        return version;
    }

    public static boolean arrived(Waypoint waypoint) {
        return contains(arrived, waypoint);
    }

    public static boolean isTarget(Waypoint waypoint) {
        return contains(targets, waypoint);
    }

    public static boolean regionExited(Waypoint waypoint) {
        return contains(regionExited, waypoint);
    }

    public static boolean navigationStopped(Waypoint waypoint) {
        return arrived(waypoint) || regionExited(waypoint) || defocused(waypoint);
    }

    public static boolean defocused(Waypoint waypoint) {
        return contains(defocused, waypoint);
    }

    static void markDefocused(Waypoint waypoint) {
        mark(defocused, waypoint);
    }

    static void markRegionExited(Waypoint waypoint) {
        mark(regionExited, waypoint);
    }

    static void markTarget(Waypoint waypoint) {
        mark(targets, waypoint);
    }

    static void markArrived(Waypoint waypoint) {
        mark(arrived, waypoint);
    }

    private static void mark(List<WeakReference<Waypoint>> list, Waypoint waypoint) {
        if (waypoint == null || contains(list, waypoint)) {
            return;
        }
        list.removeIf(reference -> reference.get() == null);
        list.add(new WeakReference<>(waypoint));
        version++;
    }

    private static boolean contains(List<WeakReference<Waypoint>> list, Waypoint waypoint) {
        if (waypoint == null || list.isEmpty()) {
            return false;
        }
        for (WeakReference<Waypoint> reference : list) {
            // Matching is by identity, so an equal but distinct Waypoint object is not found.
            if (reference.get() == waypoint) {
                return true;
            }
        }
        return false;
    }
}
