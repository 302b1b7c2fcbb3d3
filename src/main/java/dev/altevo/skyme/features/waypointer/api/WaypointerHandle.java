/*
 * Lets a caller undo what it registered by closing the handle; close() is narrowed from
 * AutoCloseable so it throws no checked exception.
 */
package dev.altevo.skyme.features.waypointer.api;

/** Undoes what it was returned for (a listener, a temporary waypoint or overlay) when closed. */
public interface WaypointerHandle extends AutoCloseable {
    @Override
    void close();

    /** Whether it has not been closed yet. */
    boolean isOpen();
}
