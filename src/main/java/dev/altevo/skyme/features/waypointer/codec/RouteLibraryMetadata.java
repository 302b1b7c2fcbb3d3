/*
 * Carries, beside a shared route list, a pack per route position and the folders as lists of
 * positions. of() reads both off the manager at export, and validateForGroups() checks a decoded
 * library before it is used. On import, applyTo() sets the packs, and createFolders() rebuilds the
 * folders after the routes have been added to the manager. Positions tie everything together, so
 * the route list must keep its exported order.
 */
package dev.altevo.skyme.features.waypointer.codec;

import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.RouteFolder;
import dev.altevo.skyme.features.waypointer.core.RoutePack;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a shared library carries besides its routes: the pack of each route (by position, null for
 * none) and the folders, whose members are route positions.
 */
public final class RouteLibraryMetadata {
    /** A shared folder; {@code memberOrdinals} are positions in the shared route list. */
    public record FolderDefinition(String name, int color, boolean collapsed, List<Integer> memberOrdinals) {
        public FolderDefinition {
            name = name == null ? "" : name.strip();
            // A blank name strips to empty, which validateForGroups() rejects. The colour keeps
            // only its low 24 bits, so 0xFF336699 becomes 0x336699.
            color &= 0xFFFFFF;
            // List.copyOf rejects nulls, so a null member list or a null entry throws here.
            memberOrdinals = List.copyOf(memberOrdinals);
        }
    }

    /**
     * Shared by every share that has no metadata; both of its lists are immutable.
     */
    private static final RouteLibraryMetadata EMPTY = new RouteLibraryMetadata(List.of(), List.of());

    private final List<RoutePack> packs;
    private final List<FolderDefinition> folders;

    public RouteLibraryMetadata(List<RoutePack> packs, List<FolderDefinition> folders) {
        // Packs may hold nulls for routes that have no pack, which List.copyOf would reject, so a
        // copied ArrayList is wrapped instead.
        this.packs = packs == null ? List.of() : java.util.Collections.unmodifiableList(new ArrayList<>(packs));
        this.folders = folders == null ? List.of() : List.copyOf(folders);
    }

    public static RouteLibraryMetadata empty() {
        return EMPTY;
    }

    /** The folders (and packs) the manager holds for these routes, by their position in the list. */
    public static RouteLibraryMetadata of(ActiveGroupManager manager, List<WaypointGroup> groups) {
        List<RoutePack> packs = new ArrayList<>();
        // There is one entry per route, nulls included, so index i always matches groups.get(i).
        for (WaypointGroup group : groups) packs.add(group.routePack());
        List<FolderDefinition> folders = new ArrayList<>();
        for (RouteFolder folder : manager.folders()) {
            List<Integer> members = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                // With routes [A, B, C] and a folder holding B and C, memberOrdinals becomes [1,
                // 2]; folders holding none of these routes are left out.
                if (folder.id().equals(manager.folderIdForGroup(groups.get(i).id()))) members.add(i);
            }
            if (!members.isEmpty()) folders.add(new FolderDefinition(folder.name(), folder.color(), folder.collapsed(), members));
        }
        return new RouteLibraryMetadata(packs, folders);
    }

    public List<FolderDefinition> folders() {
        return folders;
    }

    public List<RoutePack> packs() {
        return packs;
    }

    /** Gives each route the pack recorded for its position. */
    public void applyTo(List<WaypointGroup> groups) {
        // Stops at the shorter of the two lists; a null entry leaves that route's pack unchanged.
        for (int i = 0; i < groups.size() && i < packs.size(); i++) {
            if (packs.get(i) != null) groups.get(i).setRoutePack(packs.get(i));
        }
    }

    /** Checks the folders against the routes: named, members in range, no route in two folders. */
    public void validateForGroups(List<WaypointGroup> groups) {
        // Holds every position seen so far, so a second folder naming the same route fails.
        Set<Integer> filed = new HashSet<>();
        for (FolderDefinition folder : folders) {
            if (folder.name().isEmpty()) throw new IllegalArgumentException("a shared folder has no name");
            for (int ordinal : folder.memberOrdinals()) {
                // With three routes, ordinal 3 or -1 is rejected.
                if (ordinal < 0 || ordinal >= groups.size()) throw new IllegalArgumentException("a shared folder names a missing route");
                if (!filed.add(ordinal)) throw new IllegalArgumentException("a shared route is in two folders");
            }
        }
    }

    /** Files the imported routes (already added to the manager) into new folders of their zone. */
    public void createFolders(ActiveGroupManager manager, List<WaypointGroup> groups) {
        for (FolderDefinition definition : folders) {
            List<String> ids = new ArrayList<>();
            for (int ordinal : definition.memberOrdinals()) {
                // Out-of-range positions are skipped, and a folder left with no routes is not
                // created.
                if (ordinal >= 0 && ordinal < groups.size()) ids.add(groups.get(ordinal).id());
            }
            if (ids.isEmpty()) continue;
            // The zone, and the zone in which the name must be unique, both come from the folder's
            // first member route.
            RouteFolder folder = manager.createFolder(uniqueName(manager, definition.name(), groups.get(definition.memberOrdinals().getFirst()).zoneId()),
                    groups.get(definition.memberOrdinals().getFirst()).zoneId(), ids);
            // If the manager returns no folder, the colour and collapsed state are not applied.
            if (folder != null) {
                manager.setFolderColor(folder.id(), definition.color());
                folder.setCollapsed(definition.collapsed());
            }
        }
    }

    private static String uniqueName(ActiveGroupManager manager, String name, String zoneId) {
        String candidate = name;
        // Tries the name, then "name (2)", "name (3)" and so on, until no folder in the zone has
        // it, ignoring case. With "Mines" and "mines (2)" taken, the result is "Mines (3)".
        for (int n = 2; taken(manager, candidate, zoneId); n++) candidate = name + " (" + n + ")";
        return candidate;
    }

    private static boolean taken(ActiveGroupManager manager, String name, String zoneId) {
        return manager.foldersForZone(zoneId).stream().anyMatch(folder -> folder.name().equalsIgnoreCase(name));
    }
}
