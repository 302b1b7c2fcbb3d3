/*
 * Keeps the in-memory set of routes and route folders, the player's current zone, and the route
 * that new points are recorded into. Routes live in one insertion-ordered map whose order is the
 * display order, and folder membership is held twice: in each RouteFolder's id list and in the
 * folderOfGroup index, which every folder method updates together. Mutating route methods end in
 * fireDataChanged, which batch can defer so that several edits produce one data event. Target
 * lookups combine the pinned recordingTarget, the per-zone lastEdited map and the route order.
 * setCurrentZone drops a pin that belongs to another zone.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds every route and folder, the zone the player is in, and which route new waypoints go to.
 * Changes are announced to data listeners (which save and re-project), zone changes to zone
 * listeners.
 */
public final class ActiveGroupManager {
    /**
     * Iteration order is the display order; re-putting an existing id keeps its slot, so only
     * moveGroupBy reorders routes, by rebuilding the map.
     */
    private final Map<String, WaypointGroup> groups = new LinkedHashMap<>();
    private final List<RouteFolder> folders = new ArrayList<>();
    /** Route id to the id of the folder holding it. */
    private final Map<String, String> folderOfGroup = new HashMap<>();
    /** Zone id to the id of the route edited last there. */
    private final Map<String, String> lastEdited = new HashMap<>();
    /**
     * Copy-on-write lists let a listener register or unregister another listener during a
     * notification without a ConcurrentModificationException; the running loop keeps the old
     * snapshot.
     */
    private final List<Runnable> dataListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<WaypointGroup>> groupListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Zone>> zoneListeners = new CopyOnWriteArrayList<>();
    /**
     * Null while no zone is known; every zone-scoped query then returns an empty list or null.
     */
    private Zone currentZone;
    /**
     * The route the player pinned; forget and setCurrentZone clear it, and targetRoute checks
     * again that it is still held and enabled.
     */
    private WaypointGroup recordingTarget;
    /** Nesting depth of {@link #batch}; change events wait until the outermost batch ends. */
    private int batchDepth;
    /**
     * Set when fireDataChanged is called inside a batch, so the outermost batch knows whether it
     * must fire once on exit.
     */
    private boolean changedInBatch;

    // ---- zone

    public Zone currentZone() {
        return currentZone;
    }

    /** Enters a zone (null when none is known) and tells the zone listeners when it changed. */
    public void setCurrentZone(Zone zone) {
        // Setting the same zone again (by equals) does nothing, so zone listeners only hear about
        // real changes.
        if (java.util.Objects.equals(zone, currentZone)) return;
        currentZone = zone;
        // A pinned target from another zone does not follow the player.
        if (recordingTarget != null && (zone == null || !zone.id().equals(recordingTarget.zoneId()))) {
            recordingTarget = null;
        }
        // Listeners receive null when the player leaves every known zone.
        for (Consumer<Zone> listener : zoneListeners) listener.accept(zone);
    }

    public void addZoneListener(Consumer<Zone> listener) {
        zoneListeners.add(listener);
    }

    // ---- routes

    public List<WaypointGroup> allGroups() {
        return List.copyOf(groups.values());
    }

    public WaypointGroup get(String id) {
        // The null guard lets a missing lookup result be passed straight in, as lastEditedRoute
        // does with an absent lastEdited entry.
        return id == null ? null : groups.get(id);
    }

    public List<WaypointGroup> groupsForZone(String zoneId) {
        // The argument goes through Zone.canonicalId before the exact equals test against each
        // route's zoneId; the result keeps the global route order.
        String zone = Zone.canonicalId(zoneId);
        List<WaypointGroup> result = new ArrayList<>();
        for (WaypointGroup group : groups.values()) if (group.zoneId().equals(zone)) result.add(group);
        return List.copyOf(result);
    }

    /**
     * Shown routes of the current zone. A completed dungeon-room route drops out until it is
     * rewound (see {@link #completedDungeonRoomGroupsInCurrentZone()}).
     */
    public List<WaypointGroup> activeGroups() {
        if (currentZone == null) return List.of();
        List<WaypointGroup> result = new ArrayList<>();
        for (WaypointGroup group : groupsForZone(currentZone.id())) {
            // Disabled routes and completed dungeon routes are left out; completed dungeon routes
            // are listed by the next method instead.
            if (group.enabled() && !(group.routeKind() == WaypointGroup.RouteKind.DUNGEON && group.isComplete())) {
                result.add(group);
            }
        }
        return List.copyOf(result);
    }

    public List<WaypointGroup> completedDungeonRoomGroupsInCurrentZone() {
        if (currentZone == null) return List.of();
        List<WaypointGroup> result = new ArrayList<>();
        for (WaypointGroup group : groupsForZone(currentZone.id())) {
            if (group.enabled() && group.routeKind() == WaypointGroup.RouteKind.DUNGEON && group.isComplete()) {
                result.add(group);
            }
        }
        return List.copyOf(result);
    }

    /** Adds a route (replacing one with the same id) and announces the change. */
    public void add(WaypointGroup group) {
        // A route with an existing id replaces the old object but keeps its old position in the
        // order.
        groups.put(group.id(), group);
        fireDataChanged();
    }

    /** Adds routes loaded from storage without announcing anything. */
    public void load(Collection<WaypointGroup> loaded, Collection<RouteFolder> loadedFolders, Map<String, String> membership) {
        // Replaces everything that is held and fires no event. Membership is taken from each
        // folder's own list first, and then the membership map is applied on top, so its entries
        // override the folder lists in folderOfGroup.
        groups.clear();
        folders.clear();
        folderOfGroup.clear();
        for (WaypointGroup group : loaded) groups.put(group.id(), group);
        folders.addAll(loadedFolders);
        for (RouteFolder folder : loadedFolders) {
            for (String groupId : folder.groups()) folderOfGroup.put(groupId, folder.id());
        }
        if (membership != null) folderOfGroup.putAll(membership);
    }

    public boolean remove(String id) {
        WaypointGroup removed = groups.remove(id);
        // An unknown id fires no event.
        if (removed == null) return false;
        forget(removed);
        fireDataChanged();
        return true;
    }

    public int removeAll(Collection<String> ids) {
        int removed = 0;
        // A duplicate id removes nothing the second time, so it is not counted twice, and the
        // single event fires only if at least one route was removed.
        for (String id : ids) {
            WaypointGroup group = groups.remove(id);
            if (group != null) {
                forget(group);
                removed++;
            }
        }
        if (removed > 0) fireDataChanged();
        return removed;
    }

    /** Removes and adds routes in one step, with a single change event. */
    public void replaceGroupsAtomically(List<String> removeIds, Collection<WaypointGroup> additions) {
        // The event fires even when nothing matched. A removed id that is added again goes to the
        // end of the order: removing "a" from [a, b] and adding a new "a" gives [b, a].
        for (String id : removeIds) {
            WaypointGroup group = groups.remove(id);
            if (group != null) forget(group);
        }
        for (WaypointGroup group : additions) groups.put(group.id(), group);
        fireDataChanged();
    }

    /**
     * Clears every reference to a removed route: the pin, any zone's last-edited entry naming it,
     * and its folder membership in both the index and the folder's own list.
     */
    private void forget(WaypointGroup group) {
        if (recordingTarget == group) recordingTarget = null;
        lastEdited.values().removeIf(group.id()::equals);
        String folderId = folderOfGroup.remove(group.id());
        RouteFolder folder = folder(folderId);
        if (folder != null) folder.removeGroup(group.id());
    }

    /** Moves a route up (negative) or down among the routes of its zone. */
    public boolean moveGroupBy(String id, int delta) {
        WaypointGroup group = groups.get(id);
        // Only the sign of delta counts, so a route moves one step whatever the size of delta.
        if (group == null || delta == 0) return false;
        List<WaypointGroup> zone = new ArrayList<>(groupsForZone(group.zoneId()));
        int from = zone.indexOf(group);
        int to = from + Integer.signum(delta);
        // A step past either end of the zone's list is refused.
        if (to < 0 || to >= zone.size()) return false;
        WaypointGroup other = zone.get(to);
        // The two neighbours swap places in the global order even when routes of other zones lie
        // between them. For [A(z1), B(z2), C(z1)], moving C by -1 swaps global positions 2 and 0,
        // giving [C, B, A].
        List<WaypointGroup> order = new ArrayList<>(groups.values());
        int a = order.indexOf(group);
        int b = order.indexOf(other);
        order.set(a, other);
        order.set(b, group);
        // A LinkedHashMap cannot be reordered in place, so it is cleared and refilled in the new
        // order.
        groups.clear();
        for (WaypointGroup each : order) groups.put(each.id(), each);
        return true;
    }

    // ---- targeting

    public WaypointGroup recordingTarget() {
        return recordingTarget;
    }

    /** Pins a route as the target; a route that is not held here or is in another zone is refused. */
    public void setRecordingTarget(WaypointGroup group) {
        if (group == null) {
            recordingTarget = null;
            return;
        }
        // The check compares identity, so the object passed in must be the instance held under its
        // id and not just an equal copy. A refusal leaves the old pin in place and gives no
        // signal.
        if (groups.get(group.id()) != group || currentZone == null || !currentZone.id().equals(group.zoneId())) return;
        recordingTarget = group;
    }

    public WaypointGroup lastEditedRoute(String zoneId) {
        // lastEdited is keyed by canonical zone id. A route that was removed or disabled since it
        // was noted yields null.
        WaypointGroup group = get(lastEdited.get(Zone.canonicalId(zoneId)));
        return group != null && group.enabled() ? group : null;
    }

    public void noteRouteEdited(WaypointGroup group) {
        // Temporary and runtime-only routes never become a zone's last-edited route.
        if (group == null || group.temp() || group.runtimeOnly()) return;
        lastEdited.put(group.zoneId(), group.id());
    }

    /** The pinned target, else the zone's last-edited route, else its first shown regular route. */
    public WaypointGroup targetRoute() {
        if (currentZone == null) return null;
        // A pin counts only while the same instance is still held and enabled; otherwise the
        // lookup falls through to the last-edited route.
        if (recordingTarget != null && groups.get(recordingTarget.id()) == recordingTarget && recordingTarget.enabled()) {
            return recordingTarget;
        }
        WaypointGroup edited = lastEditedRoute(currentZone.id());
        if (edited != null) return edited;
        // The fallback is the first route in display order that is enabled, not temporary and not
        // runtime-only.
        for (WaypointGroup group : groupsForZone(currentZone.id())) {
            if (group.enabled() && !group.temp() && !group.runtimeOnly()) return group;
        }
        return null;
    }

    /** The target route, creating a new one in the current zone when there is none. */
    public WaypointGroup getOrCreateActiveGroup(boolean skipAhead) {
        WaypointGroup target = targetRoute();
        if (target != null) return target;
        // targetRoute returns null when no zone is known, so the new route is then created under
        // Zone.UNKNOWN.
        Zone zone = currentZone == null ? Zone.UNKNOWN : currentZone;
        // The name counts the zone's existing routes, so a zone with two routes gets "Route 3".
        int number = groupsForZone(zone.id()).size() + 1;
        WaypointGroup group = WaypointGroup.create("Route " + number, zone.id(), skipAhead);
        // No data event fires here. Noting the route makes it the zone's last-edited route, so
        // later targetRoute calls find it while it stays enabled.
        groups.put(group.id(), group);
        noteRouteEdited(group);
        return group;
    }

    // ---- folders

    public List<RouteFolder> folders() {
        return List.copyOf(folders);
    }

    public List<RouteFolder> foldersForZone(String zoneId) {
        String zone = Zone.canonicalId(zoneId);
        // The filter uses the same canonical-id comparison as groupsForZone and returns an
        // unmodifiable list.
        return folders.stream().filter(folder -> folder.zoneId().equals(zone)).toList();
    }

    public RouteFolder folderForGroup(String groupId) {
        return folder(folderOfGroup.get(groupId));
    }

    public String folderIdForGroup(String groupId) {
        return folderOfGroup.get(groupId);
    }

    private RouteFolder folder(String id) {
        // Lookup is a linear scan of the folder list, and a null id finds nothing.
        if (id == null) return null;
        for (RouteFolder folder : folders) if (folder.id().equals(id)) return folder;
        return null;
    }

    /** Creates a folder; refused (null) for a blank name or a name already used in that zone. */
    public RouteFolder createFolder(String name, String zoneId, List<String> groupIds) {
        String clean = name == null ? "" : name.strip();
        if (clean.isEmpty()) return null;
        for (RouteFolder folder : foldersForZone(zoneId)) {
            // Names are compared without regard to case after stripping, so "Mining " is refused
            // when "mining" already exists in that zone.
            if (folder.name().equalsIgnoreCase(clean)) return null;
        }
        RouteFolder folder = new RouteFolder(UUID.randomUUID().toString(), clean, zoneId, 0xFFFFFF, List.of());
        folders.add(folder);
        // Ids that assignGroupToFolder refuses, such as unknown routes or routes of another zone,
        // are skipped silently.
        for (String groupId : groupIds) assignGroupToFolder(groupId, folder.id());
        return folder;
    }

    public boolean renameFolder(String folderId, String name) {
        RouteFolder folder = folder(folderId);
        String clean = name == null ? "" : name.strip();
        if (folder == null || clean.isEmpty()) return false;
        // The folder itself is excluded from the check, so a rename that only changes letter case
        // is allowed.
        for (RouteFolder other : foldersForZone(folder.zoneId())) {
            if (other != folder && other.name().equalsIgnoreCase(clean)) return false;
        }
        // A renamed copy takes the folder's place, so a caller holding the folder still reads its old name.
        RouteFolder renamed = new RouteFolder(folder.id(), clean, folder.zoneId(), folder.color(), folder.groups());
        renamed.setCollapsed(folder.collapsed());
        renamed.setRuntimeOnly(folder.runtimeOnly());
        folders.set(folders.indexOf(folder), renamed);
        return true;
    }

    public boolean setFolderColor(String folderId, int rgb) {
        RouteFolder folder = folder(folderId);
        if (folder == null) return false;
        // setColor keeps only the low 24 bits of rgb.
        folder.setColor(rgb);
        return true;
    }

    /** Deletes a folder; its routes stay, unfiled. */
    public boolean deleteFolder(String folderId) {
        RouteFolder folder = folder(folderId);
        if (folder == null) return false;
        folders.remove(folder);
        // Removing by value drops every index entry that pointed at the deleted folder.
        folderOfGroup.values().removeIf(folderId::equals);
        return true;
    }

    /** Files a route in a folder of the same zone, moving it out of any other folder. */
    public boolean assignGroupToFolder(String groupId, String folderId) {
        WaypointGroup group = get(groupId);
        RouteFolder folder = folder(folderId);
        // A route can only be filed in a folder of its own zone, compared by the folder's
        // canonical zone id.
        if (group == null || folder == null || !folder.zoneId().equals(group.zoneId())) return false;
        RouteFolder previous = folderForGroup(groupId);
        // Removing the route from its previous folder's list keeps each route in at most one
        // folder.
        if (previous != null) previous.removeGroup(groupId);
        folder.addGroup(groupId);
        folderOfGroup.put(groupId, folderId);
        return true;
    }

    public boolean removeGroupFromFolder(String groupId) {
        String folderId = folderOfGroup.remove(groupId);
        RouteFolder folder = folder(folderId);
        if (folder != null) folder.removeGroup(groupId);
        // Returns true only if the route was filed in a folder.
        return folderId != null;
    }

    // ---- change events

    public void addDataListener(Runnable listener) {
        dataListeners.add(listener);
    }

    /** Called with the route when only that route changed. */
    public void addGroupListener(Consumer<WaypointGroup> listener) {
        groupListeners.add(listener);
    }

    public void fireDataChanged() {
        // Inside a batch the event is only recorded; batch fires it once when the outermost batch
        // ends.
        if (batchDepth > 0) {
            changedInBatch = true;
            return;
        }
        for (Runnable listener : dataListeners) listener.run();
    }

    public void fireDataChangedFor(WaypointGroup group) {
        if (group != null) {
            // Group listeners are called at once, even inside a batch; only the data listeners are
            // deferred.
            for (Consumer<WaypointGroup> listener : groupListeners) listener.accept(group);
        }
        fireDataChanged();
    }

    /** Runs several changes with one change event at the end. */
    public void batch(Runnable changes) {
        // Batches nest. For batch(() -> batch(edit)), the inner exit leaves depth at 1 and fires
        // nothing, and the outer exit fires one event.
        batchDepth++;
        try {
            changes.run();
        } finally {
            batchDepth--;
            if (batchDepth == 0 && changedInBatch) {
                changedInBatch = false;
                fireDataChanged();
            }
        }
    }
}
