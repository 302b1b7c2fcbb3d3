package dev.altevo.skyme.features.dungeon;

import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.world.phys.AABB;

/**
 * Tracks whether the player is in a dungeon and its boss room: floor number from the sidebar,
 * and boss-room containment from position.
 */
public final class DungeonState {
    // Minecraft-local axis-aligned bounds, index 0 = floor 1 ... index 6 = floor 7.
    private static final AABB[] BOSS_ROOM_BOUNDS = {
            new AABB(-14.0, 55.0, 49.0, -72.0, 146.0, -40.0),
            new AABB(-40.0, 99.0, -40.0, 24.0, 54.0, 59.0),
            new AABB(-40.0, 118.0, -40.0, 42.0, 64.0, 37.0),
            new AABB(-40.0, 112.0, -40.0, 50.0, 53.0, 47.0),
            new AABB(-40.0, 112.0, -8.0, 50.0, 53.0, 118.0),
            new AABB(-40.0, 51.0, -8.0, 22.0, 110.0, 134.0),
            new AABB(-8.0, 0.0, -8.0, 134.0, 254.0, 147.0)
    };

    /**
     * 0 means not yet read and makes the tick rescan the sidebar, -1 means a Catacombs line had no
     * floor digit, and 1-7 is the floor; only reset() puts it back to 0.
     */
    private static int floor = 0;
    /**
     * Volatile so readers of isInBoss() on other threads see the latest value; the tick handler is
     * the only writer besides reset().
     */
    private static volatile boolean inBoss = false;
    private static boolean wasInDungeon = false;

    private DungeonState() {}

    /** Registers the reset triggers and the per-tick floor/boss-room probe. */
    public static void init() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> reset());

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Forget dungeon state on leaving, even if no level change fired.
            boolean inDungeon = SkyblockState.isInDungeon();
            // Acts on the transition only, so leaving a dungeon resets once instead of every tick.
            if (inDungeon != wasInDungeon) {
                wasInDungeon = inDungeon;
                if (!inDungeon) reset();
            }
            if (!inDungeon) return;

            // Floor from the sidebar, until known. A line without a floor number before the
            // closing parenthesis (e.g. "The Catacombs (Entrance)") gives -1, so the room check below no-ops.
            if (floor == 0) {
                for (String line : SkyblockState.scoreboard()) {
                    int idx = line.indexOf("The Catacombs (");
                    // Lines mentioning Queue are skipped so they cannot set the floor.
                    if (idx < 0 || line.contains("Queue")) continue;
                    String suffix = line.substring(idx + "The Catacombs (".length());
                    int close = suffix.indexOf(')');
                    // Reads the single character before ')': "The Catacombs (F4)" gives close = 2
                    // and '4', so floor 4. close > 0 keeps charAt(close - 1) in bounds.
                    floor = close > 0 && Character.isDigit(suffix.charAt(close - 1))
                            ? suffix.charAt(close - 1) - '0'
                            : -1;
                    // Only the first matching line counts, and a -1 result also stops later scans
                    // until reset.
                    break;
                }
            }
            // Containment: bounds test against the current floor's boss room.
            if (client.player != null) {
                // The range check guards the array index, so 0 and -1 always mean not in the boss
                // room.
                boolean inRoom = floor >= 1 && floor <= 7
                        && BOSS_ROOM_BOUNDS[floor - 1].contains(
                                client.player.getX(), client.player.getY(), client.player.getZ());
                if (inRoom != inBoss) inBoss = inRoom;
            }
        });
    }

    /**
     * wasInDungeon is left alone so the tick's transition check stays correct after a join or
     * level change.
     */
    private static void reset() {
        floor = 0;
        inBoss = false;
    }

    /** True while the player is inside the current dungeon floor's boss-room volume. */
    public static boolean isInBoss() {
        return inBoss;
    }

    /** The dungeon floor number 1-7, 0 while not yet known, or -1 when the sidebar shows no floor number. */
    public static int floor() {
        return floor;
    }
}
