/*
 * Converts world positions into what a route stores. Regular routes keep world coordinates.
 * Dungeon routes ask the dungeon state tracker for the current room and store the position mapped
 * through that room's toRoom function. When the current room is not the route's room, conversion
 * yields null. The move method reports that as false, and the unavailable messages explain it to
 * the player, naming the route when it is a dungeon route.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Turns a world position into the position a route stores. Regular routes store world
 * coordinates; room routes store coordinates relative to their room, which needs the player to
 * stand in that room.
 */
public final class DungeonRoomWaypointPlacement {
    private DungeonRoomWaypointPlacement() {}

    /** The waypoint as the route stores it, or null when a room route's room is not the current room. */
    public static Waypoint toStoredWaypoint(WaypointGroup route, Waypoint world) {
        // A null route is treated like a regular one and gets the world waypoint back unchanged.
        if (route == null || route.routeKind() != WaypointGroup.RouteKind.DUNGEON) return world;
        DungeonRoom room = roomOf(route);
        if (room == null) return null;
        // toRoom maps world coordinates to room-relative ones. Only the block position is
        // replaced; the rest of the waypoint is kept.
        BlockPos relative = room.toRoom().apply(new BlockPos(world.x(), world.y(), world.z()));
        return world.withBlockPosition(relative.getX(), relative.getY(), relative.getZ());
    }

    /** Moves a stored waypoint to the block at world {@code x y z}; false when the position cannot be stored. */
    public static boolean moveWaypointToStoredPosition(WaypointGroup route, int index, int x, int y, int z) {
        if (route == null || index < 0 || index >= route.size()) return false;
        // The new world position is applied first and then converted. This is why x, y and z are
        // world coordinates even though a dungeon route ends up storing relative ones.
        Waypoint moved = toStoredWaypoint(route, route.get(index).withBlockPosition(x, y, z));
        if (moved == null) return false;
        route.set(index, moved);
        return true;
    }

    public static Component unavailableMessage() {
        return Component.translatableWithFallback("waypointer.command.error.placement",
                "That position can't be stored in this route.");
    }

    public static Component unavailableMessage(WaypointGroup route) {
        if (route == null || route.routeKind() != WaypointGroup.RouteKind.DUNGEON) return unavailableMessage();
        return Component.translatableWithFallback("waypointer.dungeon.placement.outside_room",
                "Stand in the room of %s to place its waypoints.", route.name());
    }

    /** The current room when it is the room the route belongs to. */
    private static DungeonRoom roomOf(WaypointGroup route) {
        DungeonStateTracker tracker = WaypointerClient.dungeonStateTracker();
        DungeonRoom room = tracker == null ? null : tracker.currentRoom();
        if (room == null || !room.hasRoomId()) return null;
        // For groups the projection generated, the room id is the part of the group id after
        // GENERATED_PREFIX. For every other route it is the route's zone id.
        String zone = DungeonRoomRouteProjection.isGeneratedGroup(route)
                ? route.id().substring(DungeonRoomRouteProjection.GENERATED_PREFIX.length()) : route.zoneId();
        return room.roomId().equals(zone) ? room : null;
    }
}
