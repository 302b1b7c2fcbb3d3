/*
 * Times how long the player takes to finish the generated waypoint route of the dungeon room they
 * are in, and shows that time in the action bar. On each client tick, onTick finds the generated
 * group for the current room and passes its completion flag to Clock. When Clock returns a
 * duration, the config records it and the message compares it with the earlier best. Clock state
 * is wiped whenever the feature is off or the player is not in a dungeon, so partial runs never
 * carry over.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.dungeon.config.DungeonConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Tracks generated room-route completion time and reports it in the action bar. */
public final class DungeonRoomTimer {
    private final ActiveGroupManager manager;
    private final DungeonStateTracker tracker;
    private final DungeonConfig config;
    private final Clock clock = new Clock();

    public DungeonRoomTimer(ActiveGroupManager manager, DungeonStateTracker tracker, DungeonConfig config) {
        this.manager = manager;
        this.tracker = tracker;
        this.config = config;
    }

    public void install() {
        // Until this is called, nothing is timed.
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(Minecraft minecraft) {
        if (config == null || !config.enabled() || !tracker.inDungeon()) {
            clock.clear();
            return;
        }
        DungeonRoom room = tracker.currentRoom();
        // An unknown room returns without clearing, so a brief loss of room detection keeps an
        // in-progress start time.
        if (room == null || !room.hasRoomId()) {
            return;
        }
        WaypointGroup group = manager.get(DungeonRoomRouteProjection.generatedGroupId(room.roomId()));
        // Routes showing all waypoints are not timed, and their clock entries stay as they were.
        if (!DungeonRoomRouteProjection.isGeneratedGroup(group) || group.showAllWaypoints()) {
            return;
        }
        String sourceGroupId = group.runtimeSourceGroupId();
        // The token pairs the generated id with its source id, so a different source route for the
        // same room is timed separately.
        long observed = clock.observe(group.id() + "|" + sourceGroupId, group.isComplete(), System.currentTimeMillis());
        // Completions are still consumed by the clock when roomTimes is off, so enabling it later
        // will not report an old finish.
        if (observed <= 0L || !config.roomTimes()) {
            return;
        }
        // The best time is read before recording, because afterwards it could already be the new
        // time.
        long previous = config.roomBestMillis(sourceGroupId);
        boolean fastest = config.recordRoomTime(sourceGroupId, observed);
        MinecraftCompat.setOverlayMessage(minecraft, message(room.displayName(), observed, previous, fastest), false);
    }

    /** Produces the compact action-bar status for a completed generated room. */
    static Component message(String roomName, long observedMillis, long previousMillis, boolean recorded) {
        String current = seconds(observedMillis);
        // A missing or zero best means there is nothing to compare, so only the room and its time
        // are shown.
        if (previousMillis <= 0L) {
            return Component.translatableWithFallback(
                    "waypointer.dungeon.room_time",
                    "%s %s",
                    roomName,
                    current);
        }
        if (recorded) {
            return Component.translatableWithFallback(
                    "waypointer.dungeon.room_time.new_best",
                    "%s %s, new best",
                    roomName,
                    current);
        }
        return Component.translatableWithFallback(
                "waypointer.dungeon.room_time.best",
                "%s %s, best %s",
                roomName,
                current,
                seconds(previousMillis));
    }

    /** Seconds with one decimal place keep action-bar feedback compact and locale-stable. */
    static String seconds(long millis) {
        // Locale.ROOT keeps a dot separator; 12345 ms becomes "12.3s".
        return String.format(Locale.ROOT, "%.1fs", millis / 1000.0d);
    }

    /** Starts on arrival and completes when the route reports itself complete. */
    static final class Clock {
        private final Map<String, Long> startedAt = new HashMap<>();
        private final Set<String> finished = new HashSet<>();

        /** Records the first completion for a route while letting re-entry start a fresh run. */
        long observe(String token, boolean complete, long now) {
            if (complete) {
                // Repeated complete ticks return 0, so each run reports once.
                if (!finished.add(token))
                    return 0L;
                Long started = startedAt.remove(token);
                // A route already complete when first seen has no start and yields 0. A
                // same-millisecond finish is raised to 1 so it still counts as positive.
                return started == null ? 0L : Math.max(1L, now - started);
            }
            // A finished route turning incomplete again clears its mark, so putIfAbsent starts a
            // fresh run now. Otherwise the first arrival time is kept across ticks.
            if (finished.remove(token))
                startedAt.remove(token);
            startedAt.putIfAbsent(token, now);
            return 0L;
        }

        /** Forgets in-flight and completed state when the dungeon is no longer active. */
        void clear() {
            startedAt.clear();
            finished.clear();
        }
    }
}
