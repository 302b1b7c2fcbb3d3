package dev.altevo.skyme.features.waypointer.location;

import dev.altevo.skyme.features.waypointer.core.Zone;

/**
 * Do not downgrade a specific zone (mineshaft or Catacombs floor) to a broad zone while
 * the sidebar does not resolve the specific type. Keeps the zone from going specific → broad → specific.
 */
public final class ConfirmedLayoutRetention {

    private ConfirmedLayoutRetention() {}

    /**
     * Returns previous only when a specific zone would fall to its broad form and the sidebar
     * cannot name the specific type. Null inputs pass current through.
     */
    public static Zone retain(Zone previous, Zone current, String sidebarBlob) {
        if (previous == null || current == null || previous.equals(current)) {
            return current;
        }
        String prev = previous.id();
        String next = current.id();
        // If the sidebar does resolve a type, the broad zone is accepted.
        if (Zone.isSpecificMineshaftZone(prev)
                && "mineshaft_unknown".equals(next)
                && Zone.tryResolveMineshaftTypeFromSidebarBlob(sidebarBlob) == null) {
            return previous;
        }
        if (isCatacombsFloor(prev)
                && isBroadCatacombs(next)
                && CatacombsFloorRefiner.tryResolveFromSidebarBlob(sidebarBlob) == null) {
            return previous;
        }
        return current;
    }

    private static boolean isBroadCatacombs(String id) {
        return "dungeon".equals(id) || "the_catacombs".equals(id);
    }

    static boolean isCatacombsFloor(String id) {
        return id != null && (id.startsWith("dungeon_f") || id.startsWith("dungeon_m"));
    }
}
