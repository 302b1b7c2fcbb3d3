package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.core.Waypoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stable Waypointer ids for one-world-position area Crystal Hollows landmarks. */
public final class CrystalHollowsStructureZones {
    /** Prefix reserved for these landmark zones. */
    public static final String ZONE_PREFIX = "crystal_hollows_structure_";
    /** Zone metadata for one supported structure. */
    public record Definition(String zoneId, String displayName) {}
    /**
     * Built once when the class loads, and only from supported structures, so unsupported ids
     * never resolve.
     */
    private static final Map<String, CrystalHollowsStructure> BY_ZONE = byZone();

    private CrystalHollowsStructureZones() {}

    private static Map<String, CrystalHollowsStructure> byZone() {
        Map<String, CrystalHollowsStructure> result = new LinkedHashMap<>();
        for (CrystalHollowsStructure structure : CrystalHollowsStructure.values()) {
            // If two supported structures shared an id, the later enum constant would replace the
            // earlier one.
            if (supports(structure)) result.put(zoneId(structure), structure);
        }
        // Map.copyOf gives an immutable map without the insertion order; this map serves only
        // lookups.
        return Map.copyOf(result);
    }

    /** @return whether the structure can be represented by one Waypointer zone and region. */
    public static boolean supports(CrystalHollowsStructure structure) {
        // Null is unsupported. FIXED kinds, WISHING_TARGET and multi-instance structures are
        // excluded.
        return structure != null
                && structure.kind() != CrystalHollowsStructure.Kind.FIXED
                && structure != CrystalHollowsStructure.WISHING_TARGET
                && !structure.multiInstance();
    }

    /** @return all supported structure landmark zones in stable enum order. */
    public static List<Definition> definitions() {
        List<Definition> result = new ArrayList<>();
        for (CrystalHollowsStructure structure : CrystalHollowsStructure.values()) {
            if (supports(structure)) {
                result.add(new Definition(zoneId(structure), displayName(structure)));
            }
        }
        return List.copyOf(result);
    }

    /** @return the zone id for the structure. */
    public static String zoneId(CrystalHollowsStructure structure) {
        // Throws NullPointerException for a null structure.
        return ZONE_PREFIX + structure.id();
    }

    /** @return readable label for the structure. */
    public static String displayName(CrystalHollowsStructure structure) {
        return structure.displayName();
    }

    /** @return the structure behind a Waypointer zone id, or {@code null}. */
    public static CrystalHollowsStructure structureFor(String zoneId) {
        // The null check is needed because a Map.copyOf map throws on get(null).
        return zoneId == null ? null : BY_ZONE.get(zoneId);
    }

    /** @return whether the id belongs to this supported set. */
    public static boolean isStructureZone(String zoneId) {
        return structureFor(zoneId) != null;
    }

    /** @return whether a sighting is precise enough for a user-facing CHWP pivot. */
    public static boolean exactLocation(StructureSighting sighting) {
        // Only ENTITY and MANUAL count. SHARED_REMOTE stays inexact even with ENTITY evidence.
        return sighting != null && (sighting.confidence() == SightingConfidence.ENTITY
                || sighting.confidence() == SightingConfidence.MANUAL);
    }

    /** @return the nearest exact matching pivot, with stable ordering for ties. */
    public static CrystalHollowsPosition pivot(
            Collection<StructureSighting> sightings, CrystalHollowsStructure structure,
            CrystalHollowsPosition reference) {
        if (sightings == null || structure == null) return null;
        CrystalHollowsPosition best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (StructureSighting sighting : sightings) {
            if (sighting.structure() != structure || !exactLocation(sighting)) continue;
            CrystalHollowsPosition pivot = sighting.position();
            // Without a reference, the first matching sighting in iteration order wins.
            if (reference == null) return pivot;
            double distance = pivot.distanceSquared(reference);
            // Strict less-than keeps the earlier sighting on equal distances, so ties follow
            // collection order.
            if (distance < bestDistance) {
                best = pivot;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** @return a world waypoint moved into structure-local coordinates. */
    public static Waypoint toStructureLocal(Waypoint waypoint, CrystalHollowsPosition pivot) {
        // Waypoint coordinates are sixteenths of a block and the pivot is in blocks. Pivot x 10
        // and precise x 200 give local x 40, which is 2.5 blocks.
        int[] precise = toStructureLocalPrecise(
                waypoint.preciseX(), waypoint.preciseY(), waypoint.preciseZ(), pivot);
        return waypoint.withPreciseSixteenths(precise[0], precise[1], precise[2]);
    }

    /** @return a structure-local waypoint translated to its current runtime position. */
    public static Waypoint toWorld(Waypoint waypoint, CrystalHollowsPosition pivot) {
        // This is the inverse of toStructureLocalPrecise, so a round trip returns the same
        // sixteenths.
        return waypoint.withPreciseSixteenths(
                waypoint.preciseX() + pivot.x() * 16,
                waypoint.preciseY() + pivot.y() * 16,
                waypoint.preciseZ() + pivot.z() * 16);
    }

    /** @return sixteenth-block coordinates translated into structure-local space. */
    public static int[] toStructureLocalPrecise(int x, int y, int z, CrystalHollowsPosition pivot) {
        // Returns {x, y, z}.
        return new int[] {
            x - pivot.x() * 16,
            y - pivot.y() * 16,
            z - pivot.z() * 16
        };
    }
}
