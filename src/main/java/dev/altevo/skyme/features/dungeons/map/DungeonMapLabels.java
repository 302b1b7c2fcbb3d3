/*
 * Collects each room reported by ROOM_MATCHED once, in match order, and forgets them all on a
 * level change. Map views read a snapshot through rooms() and turn each room into text with label,
 * supplying the secret counts themselves.
 */
package dev.altevo.skyme.features.dungeons.map;

import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.secrets.Room;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;

/**
 * Labels for the rooms on a dungeon map: the room's name, the secrets found in it, both, or none,
 * for the rooms recognised so far in the run.
 */
public final class DungeonMapLabels {
    public enum RoomLabelType {
        NONE, ROOM_NAME, SECRETS_FOUND, ROOM_NAME_AND_SECRETS_FOUND
    }

    /**
     * A synchronized list; rooms() hands out copies, so callers never hold the live list.
     */
    private static final List<Room> ROOMS = Collections.synchronizedList(new ArrayList<>());

    private DungeonMapLabels() {
    }

    public static void init() {
        DungeonEvents.ROOM_MATCHED.register(room -> {
            // Duplicates are dropped by equals, so a room matched again keeps its first position.
            if (!ROOMS.contains(room)) ROOMS.add(room);
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> ROOMS.clear());
    }

    /** The rooms recognised in this run, in the order they were. */
    public static List<Room> rooms() {
        return List.copyOf(ROOMS);
    }

    /** The label of {@code room} in the given style; "" for none. */
    public static String label(Room room, RoomLabelType type, int secretsFound, int maxSecrets) {
        // A room without a name is labelled "?".
        String name = room.getName() == null ? "?" : room.getName();
        // With 3 of 7 found the secret part reads "3/7". With maxSecrets 0 or less it is empty:
        // SECRETS_FOUND then gives "" and the combined style falls back to the name alone.
        String secrets = maxSecrets > 0 ? secretsFound + "/" + maxSecrets : "";
        return switch (type) {
            case NONE -> "";
            case ROOM_NAME -> name;
            case SECRETS_FOUND -> secrets;
            case ROOM_NAME_AND_SECRETS_FOUND -> secrets.isEmpty() ? name : name + " " + secrets;
        };
    }
}
