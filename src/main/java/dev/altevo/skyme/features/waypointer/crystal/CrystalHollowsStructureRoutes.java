/*
 * Decides which stored groups count as structure routes and resolves the world pivot for their
 * structure. By default the pivot comes from the tracker's current lobby sightings and the
 * player's block position. The resolver is held in a swappable function so the pivot source can be
 * replaced and later restored.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Resolves whether one stored route is a Crystal Hollows structure route and which world pivot applies. */
public final class CrystalHollowsStructureRoutes {

    /**
     * Volatile so that a replacement set through overridePivotResolver is seen by whichever thread
     * next calls pivotFor.
     */
    private static volatile Function<CrystalHollowsStructure, CrystalHollowsPosition> pivotResolver =
            CrystalHollowsStructureRoutes::livePivot;

    private CrystalHollowsStructureRoutes() {}

    /**
     * Excludes temp groups, any route kind other than REGULAR, and runtime-only groups, so
     * generated projections are never treated as sources themselves.
     */
    public static boolean isStructureRoute(WaypointGroup group) {
        return group != null
                && !group.temp()
                && !group.runtimeOnly()
                && group.routeKind() == WaypointGroup.RouteKind.REGULAR
                && CrystalHollowsStructureZones.isStructureZone(group.zoneId());
    }

    /** Pure lookup of the route's structure, or null when the group is not a structure route. */
    public static CrystalHollowsStructure structureFor(WaypointGroup group) {
        return isStructureRoute(group) ? CrystalHollowsStructureZones.structureFor(group.zoneId()) : null;
    }

    /** Current pivot for the route's structure, or null when it cannot be resolved. */
    public static CrystalHollowsPosition pivotFor(WaypointGroup group) {
        CrystalHollowsStructure structure = structureFor(group);
        return structure == null ? null : pivotResolver.apply(structure);
    }

    static CrystalHollowsPosition livePivot(CrystalHollowsStructure structure) {
        CrystalHollowsTracker tracker = WaypointerClient.crystalHollowsTracker();
        // Any missing piece of tracker state yields null, which sync treats as a route to skip.
        if (tracker == null || !tracker.active() || tracker.lobby() == null) {
            return null;
        }
        // The player position may itself be null and is passed on unchanged.
        return CrystalHollowsStructureZones.pivot(
                tracker.lobby().sightings(), structure, playerPosition());
    }

    private static CrystalHollowsPosition playerPosition() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.player == null) return null;
            // Floors rather than truncates, so x = -0.5 maps to block -1 instead of 0.
            return new CrystalHollowsPosition(
                    (int) Math.floor(client.player.getX()),
                    (int) Math.floor(client.player.getY()),
                    (int) Math.floor(client.player.getZ()));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Replaces the pivot resolver. Pass null to restore live tracker resolution. */
    static void overridePivotResolver(
            Function<CrystalHollowsStructure, CrystalHollowsPosition> resolver) {
        pivotResolver = resolver == null ? CrystalHollowsStructureRoutes::livePivot : resolver;
    }

    public static Component unavailableMessage() {
        // The English text is used when the key has no translation.
        return Component.translatableWithFallback("waypointer.crystal.edit.requires_structure",
                "Locate this Crystal Hollows structure to use world positions. "
                        + "You can still add and edit NPC-relative coordinates in the route editor.");
    }
}
