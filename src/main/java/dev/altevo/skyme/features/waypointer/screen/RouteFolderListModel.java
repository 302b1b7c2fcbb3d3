/*
 * Builds the routes browser's view of one zone: the manager's groups for the zone are cut down to
 * regular, non-temporary routes, then grouped under the zone's folders in the order the manager
 * returns them, with the leftovers collected as unfiled. build takes an optional search query that
 * hides non-matching groups and folders. orderedRoutes calls build with an empty query and
 * flattens the result into one immutable list, with folder contents first and unfiled routes last.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RouteFolder;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Pure folder/group organization model for the Waypoint Routes browser. */
public final class RouteFolderListModel {
  /**
   * searchReveal is true for every kept section whenever the trimmed query is non-empty, and false
   * otherwise.
   */
  record FolderSection(RouteFolder folder, List<WaypointGroup> groups, boolean searchReveal) {}

  record Snapshot(List<FolderSection> folders, List<WaypointGroup> unfiled) {}

  private RouteFolderListModel() {}

  public static List<WaypointGroup> orderedRoutes(ActiveGroupManager manager, String zoneId) {
    Snapshot snapshot = build(manager, zoneId, "");
    List<WaypointGroup> ordered = new ArrayList<>();
    for (FolderSection folder : snapshot.folders()) {
      ordered.addAll(folder.groups());
    }
    ordered.addAll(snapshot.unfiled());
    return List.copyOf(ordered);
  }

  static Snapshot build(ActiveGroupManager manager, String zoneId, String query) {
    String search = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    List<WaypointGroup> candidates = new ArrayList<>();
    for (WaypointGroup group : manager.groupsForZone(zoneId)) {
      RouteFolder folder = manager.folderForGroup(group.id());
      // A runtime-only group survives only if its folder is also runtime-only, so a runtime-only
      // group with no folder is dropped.
      boolean runtimeMatch =
          !group.runtimeOnly() || (folder != null && folder.runtimeOnly());
      if (group.temp() || !runtimeMatch || group.routeKind() != WaypointGroup.RouteKind.REGULAR) {
        continue;
      }
      candidates.add(group);
    }
    Set<String> placed = new HashSet<>();
    List<FolderSection> folders = new ArrayList<>();
    for (RouteFolder folder : manager.foldersForZone(zoneId)) {
      // The folder name is matched only when there is search text. A name match shows every group
      // in the folder without testing each group.
      boolean folderMatches =
          !search.isEmpty() && folder.name().toLowerCase(Locale.ROOT).contains(search);
      List<WaypointGroup> visible = new ArrayList<>();
      for (WaypointGroup group : candidates) {
        // Membership is read through folderIdForGroup, not the folder object fetched above. A
        // group whose id equals no listed folder ends up unfiled.
        if (!folder.id().equals(manager.folderIdForGroup(group.id()))) {
          continue;
        }
        // The group is marked placed before the search test, so a filed group that fails the
        // search is hidden rather than falling through to unfiled.
        placed.add(group.id());
        if (!search.isEmpty()
            && !folderMatches
            && !RouteListPresentation.groupMatchesSearch(
                group, search, WaypointerZoneCatalog.displayZoneLabel(group.zoneId()))) {
          continue;
        }
        visible.add(group);
      }
      // Folders are dropped only while searching. With no query, empty folders are still kept as
      // sections.
      if (!search.isEmpty() && !folderMatches && visible.isEmpty()) {
        continue;
      }
      folders.add(new FolderSection(folder, List.copyOf(visible), !search.isEmpty()));
    }
    List<WaypointGroup> unfiled = new ArrayList<>();
    for (WaypointGroup group : candidates) {
      if (placed.contains(group.id())) {
        continue;
      }
      if (!search.isEmpty()
          && !RouteListPresentation.groupMatchesSearch(
              group, search, WaypointerZoneCatalog.displayZoneLabel(group.zoneId()))) {
        continue;
      }
      unfiled.add(group);
    }
    return new Snapshot(List.copyOf(folders), List.copyOf(unfiled));
  }
}
