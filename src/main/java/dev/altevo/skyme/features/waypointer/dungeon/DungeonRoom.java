/*
 * Describes the room the player is in: an id, a display name, and two block-position transforms,
 * one from room-relative to world positions and one back. hasRoomId is false for a null or empty
 * id, which the route projection treats as having no route.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;

/**
 * The dungeon room the player stands in: its id (the catalogue form of its name), its name, and
 * the transforms between room-relative and world block positions.
 */
public record DungeonRoom(String roomId, String displayName, UnaryOperator<BlockPos> toWorld, UnaryOperator<BlockPos> toRoom) {
    public boolean hasRoomId() {
        return roomId != null && !roomId.isEmpty();
    }
}
