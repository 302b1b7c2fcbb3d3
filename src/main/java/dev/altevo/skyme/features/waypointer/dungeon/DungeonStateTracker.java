/*
 * Adapts SkyMe's dungeon manager into a DungeonRoom carrying a normalized id and both coordinate
 * conversions. It records each matched room in the room catalogue as it is seen.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.dungeons.secrets.Room;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomCatalogEntry;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomData;
import dev.altevo.skyme.util.SkyblockState;

/** Whether the player is in a dungeon and which matched room they stand in, from SkyMe's dungeon state. */
public final class DungeonStateTracker {
    public boolean inDungeon() {
        return SkyblockState.isInDungeon();
    }

    /** The room the player is in, or null outside a dungeon or in a room not matched yet. */
    public DungeonRoom currentRoom() {
        if (!inDungeon()) return null;
        Room room = DungeonManager.getCurrentRoom();
        if (room == null || !room.isMatched() || room.getName() == null) return null;
        // Every call registers the room under its normalized id. The catalogue uses putIfAbsent,
        // so repeated calls add nothing new.
        String id = DungeonRoomCatalogEntry.normalizeId(room.getName());
        DungeonRoomData.remember(id, room.getName());
        return new DungeonRoom(id, room.getName(), room::relativeToActual, room::actualToRelative);
    }
}
