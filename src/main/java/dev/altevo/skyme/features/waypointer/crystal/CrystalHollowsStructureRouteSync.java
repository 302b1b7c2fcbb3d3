/*
 * Mirrors each enabled, non-empty Crystal Hollows structure route, whose waypoints are stored
 * relative to a structure, into a runtime-only group whose waypoints are converted to world
 * coordinates around the structure's resolved pivot. Group data changes, zone changes and tracker
 * detections all lead to sync. Sync compares a text signature of each source and its pivot with
 * the one last projected, and rebuilds only the routes whose signature changed. Stale and changed
 * generated groups are passed to the manager in one atomic replace call.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a generated, runtime-only group with world coordinates per relative structure route.
 */
public final class CrystalHollowsStructureRouteSync {

    public static final String GENERATED_PREFIX = "crystal_hollows:route:";

    private final ActiveGroupManager manager;
    private final CrystalHollowsTracker tracker;
    /**
     * Maps each generated group id to the signature it was last projected from. An entry marks
     * that generated group as current, and a non-empty map means generated groups may still exist
     * and need clearing.
     */
    private final Map<String, String> signatures = new HashMap<>();
    /**
     * Reentry guard: a sync call made while another is running returns at once, and the finally
     * block resets the guard even when a step throws.
     */
    private boolean syncing;

    public CrystalHollowsStructureRouteSync(ActiveGroupManager manager, CrystalHollowsTracker tracker) {
        this.manager = manager;
        this.tracker = tracker;
    }

    /**
     * Subscribes sync to data, zone and detection events, then runs it once so that routes already
     * loaded are projected without waiting for an event.
     */
    public void install() {
        manager.addDataListener(this::sync);
        manager.addZoneListener(zone -> sync());
        tracker.addDetectionListener(this::sync);
        sync();
    }

    public static String generatedId(String groupId) {
        return GENERATED_PREFIX + groupId;
    }

    /**
     * Both conditions are required. A persisted group whose id merely starts with the prefix does
     * not count, which is what lets sync refuse to overwrite it.
     */
    public static boolean isGeneratedGroup(WaypointGroup group) {
        return group != null && group.runtimeOnly() && group.id().startsWith(GENERATED_PREFIX);
    }

    public void sync() {
        if (syncing) return;
        boolean resolved = tracker.active() && tracker.lobby() != null;
        // With no resolved lobby and nothing projected before, there is nothing to add or clear.
        // If the lobby is lost while signatures remain, the loop is skipped, so every generated
        // group is collected and the map is emptied; the next unresolved call then returns here.
        if (!resolved && signatures.isEmpty()) return;
        syncing = true;
        try {
            Map<String, WaypointGroup> replacements = new LinkedHashMap<>();
            Map<String, String> nextSignatures = new HashMap<>();
            Set<String> expected = new HashSet<>();
            if (resolved) {
                for (WaypointGroup source : manager.allGroups()) {
                    if (!CrystalHollowsStructureRoutes.isStructureRoute(source)
                            || !source.enabled() || source.isEmpty()) continue;

                    CrystalHollowsPosition pivot = CrystalHollowsStructureRoutes.pivotFor(source);
                    if (pivot == null) continue;

                    String id = generatedId(source.id());
                    String signature = signature(source, pivot);
                    WaypointGroup existing = manager.get(id);
                    if (existing != null && !isGeneratedGroup(existing)) {
                        // Never overwrite a non-generated group that happens to share the id.
                        continue;
                    }
                    // Source and pivot are unchanged, so the existing generated group is kept as
                    // is and its signature carried forward, which leaves it out of the replace.
                    if (existing != null && signature.equals(signatures.get(id))) {
                        expected.add(id);
                        nextSignatures.put(id, signature);
                        continue;
                    }

                    replacements.put(id, project(source, pivot, existing));
                    nextSignatures.put(id, signature);
                }
            }

            // Collects the id of every generated group not kept unchanged: those being rebuilt,
            // and those whose source was removed, disabled or emptied or lost its pivot. All of
            // them are passed to the manager along with the new groups.
            List<String> retained = new ArrayList<>();
            for (WaypointGroup group : manager.allGroups()) {
                if (isGeneratedGroup(group) && !expected.contains(group.id())) {
                    retained.add(group.id());
                }
            }
            // Only routes projected or kept in this pass keep a signature, so a route that was
            // dropped is rebuilt from scratch if it comes back.
            signatures.clear();
            signatures.putAll(nextSignatures);
            // Skips the manager call when nothing changed.
            if (!retained.isEmpty() || !replacements.isEmpty()) {
                manager.replaceGroupsAtomically(retained, replacements.values());
            }
        } finally {
            syncing = false;
        }
    }

    /**
     * Builds a fresh runtime-only REGULAR group under the generated id and copies the source's
     * display and behaviour settings. Each relative waypoint is converted to world coordinates
     * around the pivot.
     */
    static WaypointGroup project(WaypointGroup source, CrystalHollowsPosition pivot, WaypointGroup existing) {
        WaypointGroup group = new WaypointGroup(generatedId(source.id()), source.name(), "crystal_hollows");
        group.setRuntimeOnly(true);
        group.setRuntimeSourceGroupId(source.id());
        group.setRouteKind(WaypointGroup.RouteKind.REGULAR);
        group.setLoadMode(source.loadMode());
        group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
        group.setDefaultRadius(source.defaultRadius());
        group.setSkipAheadEnabled(source.skipAheadEnabled());
        group.setPaint(source.paint());
        group.setPaintEnabled(source.paintEnabled());
        group.setStylePresetId(source.stylePresetId());
        group.setStyleOverride(source.styleOverride());

        List<Waypoint> waypoints = new ArrayList<>(source.size());
        for (Waypoint relative : source.waypoints()) {
            waypoints.add(CrystalHollowsStructureZones.toWorld(relative, pivot));
        }
        group.addAll(waypoints);

        // Progress survives a rebuild only when the waypoint count matches; otherwise the source's
        // index is used. The result is clamped to 0..size inclusive: a source index of 7 on a
        // 4-point route becomes 4, and -1 becomes 0.
        int restoredIndex = existing != null && existing.size() == group.size()
                ? existing.currentIndex() : source.currentIndex();
        group.setCurrentIndex(Math.max(0, Math.min(restoredIndex, group.size())));
        return group;
    }

    /**
     * Builds a change key from the pivot and every source property that project reads, then adds
     * one entry per waypoint. Style overrides contribute only the hash of their values, and the
     * paint contributes its identity hash, so a new paint object changes the key even if it looks
     * the same.
     */
    static String signature(WaypointGroup source, CrystalHollowsPosition pivot) {
        StringBuilder out = new StringBuilder(source.id())
                .append('|').append(source.name())
                .append('|').append(pivot.x()).append(',').append(pivot.y()).append(',').append(pivot.z())
                .append('|').append(source.loadMode())
                .append('|').append(source.defaultRadius())
                .append('|').append(source.skipAheadEnabled())
                .append('|').append(source.stylePresetId())
                .append('|').append(source.styleOverride().values().hashCode())
                .append('|').append(source.paintEnabled())
                .append('|').append(System.identityHashCode(source.paint()));
        for (Waypoint waypoint : source.waypoints()) {
            out.append(';').append(waypoint.preciseX()).append(',')
                    .append(waypoint.preciseY()).append(',')
                    .append(waypoint.preciseZ()).append(',')
                    .append(waypoint.name()).append(',')
                    .append(waypoint.color()).append(',')
                    .append(waypoint.flags()).append(',')
                    .append(waypoint.customRadius()).append(',')
                    .append(waypoint.styleOverride().values().hashCode());
        }
        return out.toString();
    }
}
