/*
 * Adapts the live ActiveGroupManager to the public API. Reads turn routes into immutable
 * snapshots. Writes go through the manager, and each edit fires its data-changed event. Manager
 * data and zone events are forwarded to listener lists that other mods join and leave through
 * handles. Temporary routes are added as runtime-only groups with generated ids, are never
 * editable or listed as saved, and are removed when their handle closes. Waypoint references are
 * checked against a fresh snapshot, so an edit aimed at a waypoint that has since changed is
 * refused.
 */
package dev.altevo.skyme.features.waypointer.api;

import dev.altevo.skyme.features.waypointer.codec.RouteLibraryMetadata;
import dev.altevo.skyme.features.waypointer.codec.WaypointCodec;
import dev.altevo.skyme.features.waypointer.codec.WaypointExportCodec;
import dev.altevo.skyme.features.waypointer.codec.WaypointImporter;
import dev.altevo.skyme.features.waypointer.color.RouteColorPolicy;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The {@link WaypointerApi} handed to other mods, working on the live routes. */
public final class WaypointerApiImpl implements WaypointerApi {
    /**
     * Prefix for generated ids of temporary routes; a random UUID follows it.
     */
    private static final String TEMP_PREFIX = "api:temp:";

    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    /**
     * Copy-on-write lists let a listener add or remove listeners while an event is being
     * delivered, without a ConcurrentModificationException.
     */
    private final List<Runnable> dataListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<ZoneSnapshot>> zoneListeners = new CopyOnWriteArrayList<>();

    public WaypointerApiImpl(ActiveGroupManager manager, WaypointerConfig config) {
        this.manager = manager;
        this.config = config;
        // One manager listener fans out to all registered mods, so the manager holds only this
        // single forwarding listener.
        manager.addDataListener(() -> dataListeners.forEach(Runnable::run));
        manager.addZoneListener(zone -> {
            // The snapshot is built once per zone change and shared by every listener.
            ZoneSnapshot snapshot = snapshot(zone);
            zoneListeners.forEach(listener -> listener.accept(snapshot));
        });
    }

    @Override
    public ZoneSnapshot currentZone() {
        return snapshot(manager.currentZone());
    }

    @Override
    public List<WaypointGroupSnapshot> allGroups() {
        return snapshots(manager.allGroups());
    }

    @Override
    public List<WaypointGroupSnapshot> savedRoutes() {
        // Saved routes are those that are neither temporary nor runtime-only; the other getters
        // include all of them.
        return snapshots(manager.allGroups().stream().filter(group -> !group.temp() && !group.runtimeOnly()).toList());
    }

    @Override
    public List<WaypointGroupSnapshot> activeGroups() {
        return snapshots(manager.activeGroups());
    }

    @Override
    public List<WaypointGroupSnapshot> groupsForZone(String zoneId) {
        return snapshots(manager.groupsForZone(zoneId));
    }

    @Override
    public String createRoute(RouteSpec spec) {
        // A blank or null zone falls back to the current zone, and the route takes the config's
        // current skip-ahead setting.
        WaypointGroup group = WaypointGroup.create(spec.name(), zoneOrCurrent(spec.zoneId()), config.skipAheadMechanicEnabled());
        group.setLoadMode(spec.loadMode().toCore());
        for (WaypointSpec waypoint : spec.waypoints()) group.add(waypoint(waypoint));
        manager.add(group);
        return group.id();
    }

    @Override
    public boolean removeRoute(String routeId) {
        WaypointGroup group = manager.get(routeId);
        // Runtime-only routes, such as overlays, cannot be removed here; only closing their handle
        // removes them.
        return group != null && !group.runtimeOnly() && manager.remove(routeId);
    }

    @Override
    public boolean addWaypoint(String groupId, WaypointSpec spec) {
        WaypointGroup group = editable(groupId);
        if (group == null) return false;
        group.add(waypoint(spec));
        // Only this route's change is announced, after it was appended at the end.
        manager.fireDataChangedFor(group);
        return true;
    }

    @Override
    @Deprecated
    public boolean updateWaypoint(String groupId, int index, WaypointSpec spec) {
        WaypointGroup group = editable(groupId);
        // This index form checks only the bounds, not whether the waypoint is still the one the
        // caller saw.
        if (group == null || index < 0 || index >= group.size()) return false;
        replace(group, index, spec);
        return true;
    }

    @Override
    public boolean updateWaypoint(WaypointReference reference, WaypointSpec spec) {
        // A null result covers an unknown or runtime-only route, an index out of range, and a
        // waypoint that changed since the caller's snapshot.
        WaypointGroup group = referenced(reference);
        if (group == null) return false;
        replace(group, reference.index(), spec);
        return true;
    }

    @Override
    public boolean removeWaypoint(WaypointReference reference) {
        WaypointGroup group = referenced(reference);
        if (group == null) return false;
        group.remove(reference.index());
        manager.fireDataChangedFor(group);
        return true;
    }

    @Override
    @Deprecated
    public WaypointGroupSnapshot addTempWaypoint(WaypointSpec spec) {
        // Only a snapshot is returned, so the caller gets no handle with which to remove this
        // temporary route.
        WaypointGroup group = temporary("Temporary waypoint", null, RouteLoadMode.STATIC, List.of(spec));
        return snapshot(group);
    }

    @Override
    public WaypointerHandle showTempWaypoint(WaypointSpec spec) {
        return handleFor(temporary("Temporary waypoint", null, RouteLoadMode.STATIC, List.of(spec)));
    }

    @Override
    public WaypointerHandle showRouteOverlay(RouteOverlaySpec spec) {
        return handleFor(temporary(spec.name(), spec.zoneId(), spec.loadMode(), spec.waypoints()));
    }

    @Override
    public ImportSummary importRoutes(String data, ImportOptions options) {
        // A null options argument means the defaults: keep the imported zones and enable the
        // routes.
        ImportOptions safe = options == null ? ImportOptions.defaults() : options;
        WaypointImporter.ImportResult result = WaypointImporter.decode(data);
        List<WaypointGroup> groups = new ArrayList<>(result.groups());
        // Routes from a format other than Waypointer's own get colour defaults applied from the
        // config.
        if (result.source() != WaypointImporter.Source.WAYPOINTER) RouteColorPolicy.applyImportedRouteDefaults(groups, config);
        List<String> ids = new ArrayList<>();
        // The adds, the folder creation and one explicit data-changed event run as a single batch.
        manager.batch(() -> {
            for (WaypointGroup group : groups) {
                // A given zone replaces each route's own; enabled is always forced to the option's
                // value.
                if (safe.zoneId() != null) group.setZoneId(safe.zoneId());
                group.setEnabled(safe.enabled());
                manager.add(group);
                ids.add(group.id());
            }
            result.metadata().createFolders(manager, groups);
            manager.fireDataChanged();
        });
        // The summary reports the group count, the decoder's waypoint count and the ids in import
        // order.
        return new ImportSummary(ImportSource.from(result.source()), result.label(), groups.size(), result.waypointCount(), ids);
    }

    @Override
    public String exportRoutes(List<String> groupIds, ExportOptions options) {
        ExportOptions safe = options == null ? ExportOptions.defaults() : options;
        List<WaypointGroup> groups = new ArrayList<>();
        for (String id : groupIds) {
            WaypointGroup group = manager.get(id);
            // Any unknown id aborts the whole export before anything is encoded.
            if (group == null) throw new IllegalArgumentException("unknown route " + id);
            groups.add(group);
        }
        WaypointCodec.Options codecOptions = WaypointCodec.Options.builder()
                .includeNames(safe.includeNames()).includeColors(safe.includeColors()).includeZone(safe.includeZone())
                .includeRadii(safe.includeRadii()).includeWaypointFlags(safe.includeWaypointFlags())
                .includeGroupMeta(safe.includeGroupMeta()).label(safe.label()).build();
        return WaypointExportCodec.encode(WaypointExportCodec.Target.WAYPOINTER, groups, codecOptions, config,
                RouteLibraryMetadata.of(manager, groups));
    }

    @Override
    public WaypointerHandle onDataChanged(Runnable listener) {
        Objects.requireNonNull(listener, "listener");
        dataListeners.add(listener);
        return handle(() -> dataListeners.remove(listener));
    }

    @Override
    public WaypointerHandle onZoneChanged(Consumer<ZoneSnapshot> listener) {
        Objects.requireNonNull(listener, "listener");
        zoneListeners.add(listener);
        return handle(() -> zoneListeners.remove(listener));
    }

    // ---- helpers

    private String zoneOrCurrent(String zoneId) {
        if (zoneId != null && !zoneId.isBlank()) return Zone.canonicalId(zoneId);
        // With no current zone known, the route goes into Zone.UNKNOWN.
        return manager.currentZone() == null ? Zone.UNKNOWN.id() : manager.currentZone().id();
    }

    private Waypoint waypoint(WaypointSpec spec) {
        // The name is sanitised by the codec's label rule, and a null colour takes the config's
        // default waypoint colour.
        return new Waypoint(spec.x(), spec.y(), spec.z(), WaypointCodec.Options.sanitizeLabel(spec.name()),
                spec.color() == null ? config.defaultWaypointColor() : spec.color(), 0, spec.radius());
    }

    private void replace(WaypointGroup group, int index, WaypointSpec spec) {
        Waypoint old = group.get(index);
        // Flags and the style override are not in WaypointSpec, so they are carried over from the
        // old waypoint instead of being reset.
        Waypoint updated = waypoint(spec).withFlags(old.flags()).withStyleOverride(old.styleOverride());
        group.set(index, updated);
        manager.fireDataChangedFor(group);
    }

    /** A stored route other mods may edit, or null. */
    private WaypointGroup editable(String groupId) {
        WaypointGroup group = manager.get(groupId);
        // Runtime-only routes count as missing, which keeps every API edit away from temporary
        // overlays.
        return group == null || group.runtimeOnly() ? null : group;
    }

    /** The route a reference names, when its waypoint still matches what the caller saw. */
    private WaypointGroup referenced(WaypointReference reference) {
        WaypointGroup group = editable(reference.groupId());
        if (group == null || reference.index() >= group.size()) return null;
        // Optimistic check. Suppose a caller saw waypoint 3, and another edit then removed
        // waypoint 1. Index 3 now holds a different waypoint, so the snapshots differ and the edit
        // is refused.
        return snapshot(group.get(reference.index()), group.isSubwaypoint(reference.index())).equals(reference.expected()) ? group : null;
    }

    private WaypointGroup temporary(String name, String zoneId, RouteLoadMode mode, List<WaypointSpec> waypoints) {
        // The random UUID keeps every temporary id distinct, so closing one handle removes only
        // its own route.
        WaypointGroup group = new WaypointGroup(TEMP_PREFIX + UUID.randomUUID(), name, zoneOrCurrent(zoneId));
        group.setTemp(true);
        // Both flags together keep the route out of savedRoutes and out of every edit path.
        group.setRuntimeOnly(true);
        group.setLoadMode(mode.toCore());
        for (WaypointSpec spec : waypoints) group.add(waypoint(spec));
        manager.add(group);
        return group;
    }

    private WaypointerHandle handleFor(WaypointGroup group) {
        // Closing the handle removes the route by id.
        return handle(() -> manager.remove(group.id()));
    }

    private static WaypointerHandle handle(Runnable onClose) {
        return new WaypointerHandle() {
            // The flag makes close() idempotent: only the first call runs onClose, and later calls
            // do nothing.
            private boolean open = true;

            @Override
            public void close() {
                if (!open) return;
                open = false;
                onClose.run();
            }

            @Override
            public boolean isOpen() {
                return open;
            }
        };
    }

    private static ZoneSnapshot snapshot(Zone zone) {
        // A null zone gives a null snapshot, both for currentZone() and for zone listeners.
        return zone == null ? null : new ZoneSnapshot(zone.id(), zone.displayName());
    }

    private static List<WaypointGroupSnapshot> snapshots(List<WaypointGroup> groups) {
        return groups.stream().map(WaypointerApiImpl::snapshot).toList();
    }

    private static WaypointGroupSnapshot snapshot(WaypointGroup group) {
        List<WaypointSnapshot> waypoints = new ArrayList<>(group.size());
        // Whether a waypoint is a subwaypoint is asked of the route, by index, not of the
        // waypoint.
        for (int i = 0; i < group.size(); i++) waypoints.add(snapshot(group.get(i), group.isSubwaypoint(i)));
        return new WaypointGroupSnapshot(group.id(), group.name(), group.zoneId(), group.enabled(),
                RouteLoadMode.fromCore(group.loadMode()), group.currentIndex(), group.temp(), waypoints);
    }

    private static WaypointSnapshot snapshot(Waypoint waypoint, boolean subwaypoint) {
        return new WaypointSnapshot(waypoint.x(), waypoint.y(), waypoint.z(), waypoint.name(), waypoint.color(),
                waypoint.customRadius(), waypoint.isDisabled(), subwaypoint);
    }
}
