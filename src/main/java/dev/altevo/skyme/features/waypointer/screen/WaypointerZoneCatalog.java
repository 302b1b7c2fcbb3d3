/*
 * Maps zone ids to the labels shown for them, for example in WaypointerScreen's heading, and moves
 * ordinary routes from one zone to another.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsStructure;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsStructureZones;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomCatalogEntry;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomData;

/** The zones a route can belong to, with the names shown for them. */
public final class WaypointerZoneCatalog {
    private WaypointerZoneCatalog() {}

    /** The name shown for a zone id: a dungeon room, a Crystal Hollows structure, or the zone's own name. */
    public static String displayZoneLabel(String zoneId) {
        // Checked in order: a dungeon room entry wins, then a Crystal Hollows structure shown with
        // a prefix, then the zone's own name from Zone.fromId.
        DungeonRoomCatalogEntry room = DungeonRoomData.entry(zoneId);
        if (room != null) return room.displayName();
        CrystalHollowsStructure structure = CrystalHollowsStructureZones.structureFor(zoneId);
        if (structure != null) return "Crystal Hollows: " + structure.displayName();
        return Zone.fromId(zoneId).displayName();
    }

    /**
     * Moves a route to another zone. Refused for routes the runtime makes (their zone follows
     * their source) and for dungeon room routes, whose zone is their room.
     */
    public static boolean retargetRoute(WaypointGroup group, String zoneId) {
        // Null, runtime-only, temporary and dungeon routes get false and are left unchanged.
        if (group == null || group.runtimeOnly() || group.temp() || group.routeKind() == WaypointGroup.RouteKind.DUNGEON) return false;
        // The id is canonicalised first. A route already in that zone is left alone but still
        // reports success, so true means the route ends up in that zone.
        String zone = Zone.canonicalId(zoneId);
        if (zone.equals(group.zoneId())) return true;
        group.setZoneId(zone);
        return true;
    }
}
