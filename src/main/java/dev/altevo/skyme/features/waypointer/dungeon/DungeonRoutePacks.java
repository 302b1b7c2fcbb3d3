/*
 * Groups stored waypoint groups into packs keyed by route pack id, collects dungeon routes with no
 * pack under one unlabeled key, and enables, disables or removes a whole pack through an
 * ActiveGroupManager. list builds the Pack records that activate, hide and delete then take. Those
 * three make their changes inside DungeonRoomRouteSync.batched and then call fireDataChanged,
 * activate and hide only when something changed. A room route is any group of kind DUNGEON, and a
 * Pack reports its state by counting the distinct rooms that have an enabled route.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RoutePack;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRouteImporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers that group stored dungeon routes into packs by their route pack. Dungeon routes
 * without a pack are collected in a single unlabeled bucket.
 */
public final class DungeonRoutePacks {

    public static final String UNLABELED_KEY = "";

    public enum State { ACTIVE, PARTLY_ACTIVE, HIDDEN }

    /**
     * Routes hold the List.copyOf snapshot made by list, but enabled flags live on the groups
     * themselves, so state and counts can change after the record is built.
     */
    public record Pack(String key, String name, List<WaypointGroup> routes) {

        /** True for the bucket of dungeon routes that belong to no pack. */
        public boolean unlabeled() {
            return UNLABELED_KEY.equals(this.key);
        }

        /**
         * Counts distinct zone ids of room routes, so routes A and B in zone r1 plus C in r2 give
         * 2.
         */
        public int roomCount() {
            return this.roomIds(false).size();
        }

        public int activeRoomCount() {
            return this.roomIds(true).size();
        }

        /**
         * An empty pack is HIDDEN because noneMatch holds on no routes. Example: two rooms where
         * only one has an enabled route gives 1 against 2, so the pack is PARTLY_ACTIVE even if
         * every non-room route is enabled.
         */
        public State state() {
            if (this.routes.stream().noneMatch(WaypointGroup::enabled)) return State.HIDDEN;
            var unitsActive = this.activeRoomCount() == this.roomCount()
                && this.routes.stream().filter(group -> !isRoomRoute(group)).allMatch(WaypointGroup::enabled);
            return unitsActive ? State.ACTIVE : State.PARTLY_ACTIVE;
        }

        /**
         * Uses a set so several routes for one room count once.
         */
        private Set<String> roomIds(boolean activeOnly) {
            var result = new LinkedHashSet<String>();
            for (var group : this.routes) {
                if (isRoomRoute(group) && (!activeOnly || group.enabled())) result.add(group.zoneId());
            }
            return result;
        }
    }

    private DungeonRoutePacks() {}

    /** Creates a fresh pack named after the import format and today's date. */
    public static RoutePack importedPack(DungeonRouteImporter.Format format) {
        // A null format falls back to the WAYPOINTER label.
        var format$ = switch (format == null ? DungeonRouteImporter.Format.WAYPOINTER : format) {
            case WAYPOINTER -> "Waypointer";
            case SECRET_ROUTES -> "SecretRoutes";
            case ODIN_PACK -> "Odin";
        };
        return importedPack(format$);
    }

    public static RoutePack importedPack(String sourceName) {
        // Uses Locale.ROOT so the month abbreviation does not follow the system locale, and the
        // pattern has no year.
        var imported = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.ROOT));
        // getString resolves the translated name at once, with the source and date filled into the
        // key's arguments.
        return RoutePack.fresh(net.minecraft.network.chat.Component.translatable("waypointer.dungeon.packs.imported_name", sourceName, imported).getString());
    }

    /** Groups stored routes by pack; labeled packs come in reverse order of first appearance, the unlabeled bucket last. */
    public static List<Pack> list(Iterable<WaypointGroup> groups) {
        var byPack = new LinkedHashMap<String, List<WaypointGroup>>();
        var nameByPack = new LinkedHashMap<String, String>();
        if (groups != null) for (var group : groups) {
            if (!stored(group)) continue;
            var pack = group.routePack();
            // Groups without a pack are kept only if they are dungeon routes; other unpacked
            // groups are dropped.
            if (pack == null && group.routeKind() != WaypointGroup.RouteKind.DUNGEON) continue;
            var key = pack == null ? UNLABELED_KEY : pack.id();
            byPack.computeIfAbsent(key, ignored -> new ArrayList<>()).add(group);
            // If groups sharing a pack id carry different names, the first one seen wins.
            if (pack != null) nameByPack.putIfAbsent(key, pack.name());
        }
        var result = new ArrayList<Pack>();
        // Labeled packs are prepended, so the last one seen comes first; the unlabeled bucket
        // is a single pseudo-pack shown last.
        for (var entry : byPack.entrySet()) {
            if (UNLABELED_KEY.equals(entry.getKey())) continue;
            // Example: packs first seen in order P1, P2, P3 end up as P3, P2, P1.
            result.addFirst(new Pack(entry.getKey(), nameByPack.getOrDefault(entry.getKey(), ""), List.copyOf(entry.getValue())));
        }
        var unlabeled = byPack.get(UNLABELED_KEY);
        if (unlabeled != null) result.add(new Pack(UNLABELED_KEY, "", List.copyOf(unlabeled)));
        return result;
    }

    /**
     * Enables the pack's non-room routes and one route per room (preferring an already enabled one),
     * disables the pack's other room routes and enabled step routes of other groups in the same zones.
     */
    public static int activate(ActiveGroupManager manager, Pack pack) {
        if (manager == null || pack == null) return 0;
        // Lets the later pass tell the pack's own groups apart from other groups.
        var packIds = ids(pack);
        var dungeonZoneIds = new HashSet<String>();
        var roomIds = new HashSet<String>();
        var enabled = new java.util.ArrayList<WaypointGroup>();

        for (var group : pack.routes()) {
            if (isRoomRoute(group)) {
                // Only the first route per room is handled; later routes for the same zone skip
                // the step-zone check below as well.
                if (!roomIds.add(group.zoneId())) continue;
                // Picks the first already enabled route for the room in pack order, else this
                // route. Example: A disabled and B enabled in zone r1 picks B; both disabled picks
                // A.
                enabled.add(pack.routes().stream()
                    .filter(candidate -> candidate.enabled() && group.zoneId().equals(candidate.zoneId()))
                    .findFirst()
                    .orElse(group));
            } else {
                enabled.add(group);
            }
            // Other groups that use dungeon steps in these zones are disabled below.
            if (group.usesDungeonSteps()) dungeonZoneIds.add(group.zoneId());
        }
        var enabledIds = new HashSet<String>();
        for (var group : enabled) enabledIds.add(group.id());

        // A one-element array lets the lambda update the count.
        var changed = new int[]{0};
        DungeonRoomRouteSync.batched(() -> {
            for (var group : manager.allGroups()) {
                if (!stored(group) || !group.enabled()) continue;
                // Another group's step route in a zone this pack uses for steps would overlap it.
                var conflictingStep = !packIds.contains(group.id()) && group.usesDungeonSteps() && dungeonZoneIds.contains(group.zoneId());
                // A pack room route that was not chosen for its room is switched off, leaving one
                // enabled route per room.
                var unreviewedRoom = packIds.contains(group.id()) && !enabledIds.contains(group.id()) && isRoomRoute(group);
                if (conflictingStep || unreviewedRoom) { group.setEnabled(false); changed[0]++; }
            }
            // Enabling runs after disabling so a chosen route is never left off. The returned
            // count covers both passes.
            for (var group : enabled) {
                if (!group.enabled()) { group.setEnabled(true); changed[0]++; }
            }
        });
        if (changed[0] > 0) manager.fireDataChanged();
        return changed[0];
    }

    /** Disables every route of the pack. */
    public static int hide(ActiveGroupManager manager, Pack pack) {
        if (manager == null || pack == null) return 0;
        var changed = new int[]{0};
        DungeonRoomRouteSync.batched(() -> {
            for (var group : pack.routes()) {
                // Unlike activate, this does not require the group to be stored.
                if (group.enabled()) { group.setEnabled(false); changed[0]++; }
            }
        });
        if (changed[0] > 0) manager.fireDataChanged();
        return changed[0];
    }

    /** Removes every route of the pack from the manager. */
    public static int delete(ActiveGroupManager manager, Pack pack) {
        // An empty pack returns 0 without firing a change.
        if (manager == null || pack == null || pack.routes().isEmpty()) return 0;
        var ids = new java.util.ArrayList<>(ids(pack));
        DungeonRoomRouteSync.batched(() -> manager.removeAll(ids));
        manager.fireDataChanged();
        // Reports the number of distinct ids passed to removeAll.
        return ids.size();
    }

    static boolean isRoomRoute(WaypointGroup group) {
        return group.routeKind() == WaypointGroup.RouteKind.DUNGEON;
    }

    /**
     * Leaves out null, temporary, runtime-only and empty groups.
     */
    private static boolean stored(WaypointGroup group) {
        return group != null && !group.temp() && !group.runtimeOnly() && !group.isEmpty();
    }

    private static Set<String> ids(Pack pack) {
        var result = new HashSet<String>();
        for (var group : pack.routes()) result.add(group.id());
        return result;
    }
}
