/*
 * Loads dungeon settings and per-route best times from dungeon.json in the shared storage
 * directory, filling in defaults when the file or its map is absent. The whole object is written
 * back whenever a new best time is recorded.
 */
package dev.altevo.skyme.features.waypointer.dungeon.config;

import dev.altevo.skyme.features.waypointer.config.Storage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Dungeon room route settings and the best time per room route, saved in {@code dungeon.json}. */
public final class DungeonConfig {
    static final String FILE = "dungeon.json";

    private boolean enabled = true;
    private boolean roomTimes = true;
    /** Stored room route id to its fastest completion in milliseconds. */
    private Map<String, Long> bestMillis = new LinkedHashMap<>();

    public static DungeonConfig load() {
        DungeonConfig config = Storage.readJson(file(), DungeonConfig.class);
        // When readJson yields null, defaults apply: both switches on and no recorded times.
        if (config == null) config = new DungeonConfig();
        // A stored file may leave the map null. Replacing it keeps roomBestMillis and
        // recordRoomTime from dereferencing null.
        if (config.bestMillis == null) config.bestMillis = new LinkedHashMap<>();
        return config;
    }

    public void save() {
        Storage.writeJson(file(), this);
    }

    private static Path file() {
        return Storage.directory().resolve(FILE);
    }

    /** Whether room routes are shown in dungeons. */
    public boolean enabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /** Whether finishing a room route reports its time. */
    public boolean roomTimes() { return roomTimes; }
    public void setRoomTimes(boolean roomTimes) { this.roomTimes = roomTimes; }

    /** The fastest recorded time for a room route, 0 when there is none. */
    public long roomBestMillis(String routeId) {
        Long best = bestMillis.get(routeId);
        return best == null ? 0L : best;
    }

    /** Records a completion time; true (and saved) when it beats the previous best. */
    public boolean recordRoomTime(String routeId, long millis) {
        if (routeId == null || millis <= 0L) return false;
        long previous = roomBestMillis(routeId);
        // A time equal to the best is not a record. With a best of 42000 ms, 42000 is rejected,
        // while 41999 is stored and saved.
        if (previous > 0L && previous <= millis) return false;
        bestMillis.put(routeId, millis);
        save();
        return true;
    }
}
