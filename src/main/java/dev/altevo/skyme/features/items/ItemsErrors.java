/*
 * Deduplicates error logging by the what key: the concurrent set's add returns true only for the
 * first call with a given key, so that call logs the message with its stack trace and later ones
 * are dropped.
 */
package dev.altevo.skyme.features.items;

import dev.altevo.skyme.SkyMe;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Logs each distinct error source only once. */
public final class ItemsErrors {
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private ItemsErrors() {}

    public static void log(String what, Throwable exception) {
        if (LOGGED.add(what)) {
            SkyMe.LOGGER.error("[SkyMe] {} failed (further errors are not logged)", what, exception);
        }
    }
}
