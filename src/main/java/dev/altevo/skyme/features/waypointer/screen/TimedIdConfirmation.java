/*
 * Holds one armed list of ids and its expiry time. Callers arm it on a first click, test matches
 * on the second, and call expire or clear to drop it.
 */
package dev.altevo.skyme.features.waypointer.screen;

import java.util.List;

/** A two-click confirmation: the first click arms a set of ids for a while, a second click within it confirms. */
final class TimedIdConfirmation {
    private List<String> armedIds = List.of();
    private long expiresAt;

    /** Arms these ids until {@code now + windowMillis}, replacing whatever was armed. */
    void arm(List<String> ids, long now, long windowMillis) {
        armedIds = List.copyOf(ids);
        expiresAt = now + windowMillis;
    }

    /** Whether exactly these ids are armed and the window is still open. */
    boolean matches(List<String> ids, long now) {
        // Order matters, because List.equals compares element by element. Armed at 1000 with a
        // 3000 window, it matches up to 3999, and expire disarms it from 4000 on.
        return !armedIds.isEmpty() && now < expiresAt && armedIds.equals(ids);
    }

    /** Disarms once the window has passed; true when that happened. */
    boolean expire(long now) {
        if (armedIds.isEmpty() || now < expiresAt) return false;
        clear();
        return true;
    }

    void clear() {
        armedIds = List.of();
        expiresAt = 0L;
    }
}
