/*
 * Keeps one runtime-only waypoint group that mirrors the stored route of the player's current
 * room, placed in the current zone in world coordinates. Every client tick, data change and resync
 * request runs sync. sync compares the room, the source and a signature of the source with what
 * was last projected. When they differ, it swaps the stale generated groups for a freshly
 * projected one in a single atomic replacement.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import dev.altevo.skyme.features.waypointer.config.Storage;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.core.BlockPos;

/**
 * Shows the stored route of the room the player stands in: a runtime-only copy in world
 * coordinates, in the dungeon's zone. Stored room routes keep room-relative coordinates, so one
 * route serves every rotation and position of its room.
 */
public final class DungeonRoomRouteProjection {
    /**
     * Every generated group id is this prefix followed by the room id, so at most one copy exists
     * per room id.
     */
    public static final String GENERATED_PREFIX = "dungeon:room:";

    private final ActiveGroupManager manager;
    private final DungeonStateTracker tracker;
    /**
     * Room and source id of the last projection; both are null when nothing is shown.
     */
    private String projectedRoom;
    private String projectedSource;
    /** What the shown copy was built from, so an unrelated change does not rebuild it. */
    private String projectedSignature;
    /**
     * Set while a rebuild runs, so a sync started from inside it returns at once instead of
     * recursing.
     */
    private boolean syncing;

    public DungeonRoomRouteProjection(ActiveGroupManager manager, DungeonStateTracker tracker) {
        this.manager = manager;
        this.tracker = tracker;
    }

    public static String generatedGroupId(String roomId) {
        return GENERATED_PREFIX + roomId;
    }

    public static boolean isGeneratedGroup(WaypointGroup group) {
        // Both runtimeOnly and the prefix are required, so a stored group whose id merely starts
        // with the prefix is never treated as a copy.
        return group != null && group.runtimeOnly() && group.id().startsWith(GENERATED_PREFIX);
    }

    public void install() {
        // Ticks rebuild only on a room or source change. Data changes and resync requests force a
        // signature comparison, so edits to the route show up.
        ClientTickEvents.END_CLIENT_TICK.register(client -> sync(false));
        manager.addDataListener(() -> sync(true));
        DungeonRoomRouteSync.onResync(() -> sync(true));
    }

    /** The stored route shown for a room: its first enabled dungeon route. */
    static WaypointGroup sourceFor(ActiveGroupManager manager, String roomId) {
        for (WaypointGroup group : manager.groupsForZone(roomId)) {
            // Looks in the zone named by the room id and passes over routes that are hidden,
            // empty, runtime-only or of another kind. The first match in the manager's order wins.
            if (group.routeKind() == WaypointGroup.RouteKind.DUNGEON && !group.runtimeOnly() && group.enabled() && !group.isEmpty()) {
                return group;
            }
        }
        return null;
    }

    /** Rebuilds the projection when the room or its route changed (or always when {@code force}). */
    void sync(boolean force) {
        // Skipped while a rebuild is already running or while DungeonRoomRouteSync reports that
        // syncing is deferred.
        if (syncing || DungeonRoomRouteSync.deferred()) return;
        DungeonRoom room = tracker.currentRoom();
        WaypointGroup source = room == null || !room.hasRoomId() ? null : sourceFor(manager, room.roomId());
        // Without a source the room id stays null too, so a room with no route looks the same as
        // no room and clears the projection.
        String roomId = source == null ? null : room.roomId();
        String sourceId = source == null ? null : source.id();
        // The signature joins the room, the current zone, the enabled flag and the route's share
        // JSON. Any edit visible in the share form therefore makes the next forced sync rebuild.
        String signature = source == null ? null : roomId + "|" + manager.currentZone() + "|" + source.enabled() + "|"
                + Storage.routeToShareJson(source);
        boolean same = java.util.Objects.equals(roomId, projectedRoom) && java.util.Objects.equals(sourceId, projectedSource);
        // Returns early only when three things hold: room and source are unchanged, the call is
        // unforced or the signature matches, and any needed copy still exists. A copy removed
        // elsewhere is therefore rebuilt on the next tick.
        if (same && (!force || java.util.Objects.equals(signature, projectedSignature))
                && (source == null || manager.get(generatedGroupId(roomId)) != null)) return;
        syncing = true;
        try {
            List<String> stale = new ArrayList<>();
            for (WaypointGroup group : manager.allGroups()) {
                // Every generated group for another room is marked for removal, or all of them
                // when nothing should be shown.
                if (isGeneratedGroup(group) && (roomId == null || !group.id().equals(generatedGroupId(roomId)))) stale.add(group.id());
            }
            List<WaypointGroup> fresh = new ArrayList<>();
            // With no current zone nothing new is built, though stale copies are still removed.
            if (source != null && manager.currentZone() != null) {
                WaypointGroup existing = manager.get(generatedGroupId(roomId));
                // The current copy is replaced rather than edited in place, but it is handed to
                // project so its progress can carry over.
                if (existing != null && isGeneratedGroup(existing)) stale.add(existing.id());
                else existing = null;
                fresh.add(project(source, room, manager.currentZone().id(), existing));
            }
            // Recorded even when no zone allowed a copy. The existence check in the early return
            // then retries the build on later ticks.
            projectedRoom = roomId;
            projectedSource = sourceId;
            projectedSignature = signature;
            if (!stale.isEmpty() || !fresh.isEmpty()) manager.replaceGroupsAtomically(stale, fresh);
        } finally {
            syncing = false;
        }
    }

    static WaypointGroup project(WaypointGroup source, DungeonRoom room, String zoneId, WaypointGroup existing) {
        // The copy takes the source's name but is placed in the given zone, marked runtime-only
        // and linked back through the source id. isGeneratedGroup and durableEditTarget rely on
        // these marks.
        WaypointGroup group = new WaypointGroup(generatedGroupId(room.roomId()), source.name(), zoneId);
        group.setRuntimeOnly(true);
        group.setRuntimeSourceGroupId(source.id());
        group.setRouteKind(WaypointGroup.RouteKind.DUNGEON);
        group.setLoadMode(source.loadMode());
        group.setDefaultRadius(source.defaultRadius());
        group.setSkipAheadEnabled(source.skipAheadEnabled());
        group.setShowAllWaypoints(source.showAllWaypoints());
        group.setStylePresetId(source.stylePresetId());
        group.setStyleOverride(source.styleOverride());
        group.setStaticColor(source.staticColor());
        group.setGradientStartColor(source.gradientStartColor());
        group.setGradientEndColor(source.gradientEndColor());
        group.setPaint(source.paint());
        group.setPaintEnabled(source.paintEnabled());
        List<Waypoint> points = new ArrayList<>(source.size());
        for (Waypoint relative : source.waypoints()) {
            // Only whole-block positions go through the room transform. For example, relative x 3
            // with precise x 56 (3 * 16 + 8), mapped to world x 103, gives 103 * 16 + 56 - 48 =
            // 1656: world block 103 plus the same 8 sixteenths.
            BlockPos world = room.toWorld().apply(new BlockPos(relative.x(), relative.y(), relative.z()));
            // Keeps the offset inside the block, so a precise point stays precise.
            points.add(relative.withPreciseSixteenths(
                    world.getX() * 16 + relative.preciseX() - relative.x() * 16,
                    world.getY() * 16 + relative.preciseY() - relative.y() * 16,
                    world.getZ() * 16 + relative.preciseZ() - relative.z() * 16));
        }
        group.addAll(points);
        group.setManualColorSnapshot(source.manualColorSnapshot());
        group.setGradientMode(source.gradientMode());
        // Progress made on the shown copy survives a rebuild of the same route.
        WaypointGroup progress = existing != null && existing.size() == source.size()
                && source.id().equals(existing.runtimeSourceGroupId()) ? existing : source;
        group.setCurrentIndex(progress.currentIndex());
        // Reached flags are copied index by index, which holds because either choice has the same
        // length as the source.
        for (int i = 0; i < progress.size(); i++) if (progress.isStaticWaypointReached(i)) group.markStaticWaypointReached(i);
        return group;
    }
}
