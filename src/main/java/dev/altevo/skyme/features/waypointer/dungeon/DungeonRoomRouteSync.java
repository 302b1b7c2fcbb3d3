/*
 * Counts nested batches so the registered resync action runs once, when the outermost batch ends.
 * Other code can call deferred() to skip rebuilding while a batch is open.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

/**
 * Holds back the room-route projection while several routes change at once, so it is rebuilt once
 * afterwards instead of after every single change.
 */
public final class DungeonRoomRouteSync {
    private static int depth;
    private static Runnable resync = () -> {};

    private DungeonRoomRouteSync() {}

    /** Sets what rebuilds the projection. */
    static void onResync(Runnable action) {
        resync = action == null ? () -> {} : action;
    }

    /** Whether a batch is running, during which the projection waits. */
    static boolean deferred() {
        return depth > 0;
    }

    /** Runs the changes, then rebuilds the projection once. */
    public static void batched(Runnable changes) {
        depth++;
        try {
            changes.run();
        } finally {
            depth--;
            // Only the outermost batch resyncs. This sits in the finally block, so a change that
            // throws still lowers the depth and still triggers the rebuild.
            if (depth == 0) resync.run();
        }
    }
}
