/*
 * Tracks which grid room the player is in, building rooms by a breadth-first flood over tiles
 * joined through open boundaries and naming each by a rotation-independent block fingerprint. The
 * end-of-tick handler drives it: find the player's tile, look up or discover its room, match it
 * once its tiles are loaded, then copy the action-bar secret count into it and mark it cleared
 * when no mobs remain. Rooms are cached per tile and dropped with the chest record on world
 * change. Secret events go to SecretActions, with REPORTED_CHESTS preventing double reports.
 */
package dev.altevo.skyme.features.dungeons.secrets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeon.DungeonState;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector2i;
import org.joml.Vector2ic;
import org.jspecify.annotations.Nullable;

/**
 * Knows which dungeon room the player stands in. The Catacombs are a 6x6 grid of 32-block tiles
 * from (-200, -200); tiles with an open boundary between them form one room. A room is named from a
 * fingerprint of its blocks (solid or not, sampled over a few layers) read in each of the four
 * orientations; the smallest fingerprint fixes the orientation, so the same room reads the same in
 * any run. Fingerprints listed in {@code assets/skyme/dungeons/room_names.json} get that name, the rest
 * are named {@code room-<fingerprint>}.
 *
 * <p>Also the entry point of the secret hooks: block uses, item pickups next to the player, bat
 * deaths and chests opening all reach {@link SecretActions} from here.
 */
public final class DungeonManager {
    private static final int GRID_ORIGIN = -200;
    private static final int GRID_TILES = 6;
    /** Walking layers checked for an open boundary between two tiles. */
    private static final int OPEN_MIN_Y = 69;
    private static final int OPEN_MAX_Y = 72;
    /** More open columns than a 3-wide door means the tiles belong to one room. */
    private static final int OPEN_COLUMNS = 6;
    /** Layers and spacing of the fingerprint samples; the 3-block rim (doors) is left out. */
    private static final int[] SAMPLE_LAYERS = {66, 70, 74, 78};
    private static final int SAMPLE_STEP = 2;
    private static final int SAMPLE_RIM = 3;
    /** A tile with fewer solid samples is taken as not loaded yet. */
    private static final double MIN_SOLID_SHARE = 0.05;
    private static final double PICKUP_DISTANCE_SQR = 3.0 * 3.0;
    private static final String NAMES_PATH = "/assets/skyme/dungeons/room_names.json";

    /**
     * Each room is stored under the key of every tile it covers, so any tile of a multi-tile room
     * finds the same object.
     */
    private static final Map<Long, Room> ROOMS = new HashMap<>();
    /**
     * Positions the player has used (any block) plus chests reported open; onChestOpened skips any
     * position already here.
     */
    private static final Set<Long> REPORTED_CHESTS = new HashSet<>();
    private static final Map<String, String> NAMES = new HashMap<>();
    private static @Nullable Room currentRoom;
    /**
     * Counts in-dungeon ticks outside the boss room; drives rediscovery every 20 ticks and the mob
     * check every 10.
     */
    private static int ticks;
    private static boolean namesLoaded;

    private DungeonManager() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> DungeonsUtil.safe("dungeon rooms", () -> tick(client)));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> reset());
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Only the client-side call is forwarded, and PASS lets the use itself go ahead; the
            // position is recorded after the report so a later chest-open event for it is not
            // reported again.
            if (level.isClientSide()) {
                DungeonsUtil.safe("secret block use", () -> {
                    SecretActions.onUseBlock(level, hitResult.getBlockPos());
                    REPORTED_CHESTS.add(hitResult.getBlockPos().asLong());
                });
            }
            return InteractionResult.PASS;
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> DungeonsUtil.safe("dungeon entity removed", () -> onEntityUnload(entity)));
    }

    private static void reset() {
        ROOMS.clear();
        REPORTED_CHESTS.clear();
        currentRoom = null;
    }

    /** The room the player stands in, or null outside the room grid (or outside a dungeon). */
    public static @Nullable Room getCurrentRoom() {
        return currentRoom;
    }

    /** Whether the player is in the floor's boss room. */
    public static boolean isInBoss() {
        return DungeonState.isInBoss();
    }

    /**
     * The wither door (coal blocks) or blood door (red terracotta) on the current room's edge that is
     * still shut, as the box of its blocks; null when none is found.
     */
    public static @Nullable AABB doorToOpen() {
        Minecraft client = Minecraft.getInstance();
        Room room = currentRoom;
        if (room == null || client.level == null) return null;
        for (Vector2ic tile : room.getSegments()) {
            int x0 = tile.x();
            int z0 = tile.y();
            // The door slots sit in the middle of each of the tile's four edges, in the gap row.
            int[][] slots = {
                    {x0 + 14, z0 - 1, 3, 1}, {x0 + 14, z0 + Room.TILE_BLOCKS, 3, 1},
                    {x0 - 1, z0 + 14, 1, 3}, {x0 + Room.TILE_BLOCKS, z0 + 14, 1, 3}
            };
            // Tiles are tried in segment order and each tile's edges north, south, west, east; the
            // first slot holding door blocks wins.
            for (int[] slot : slots) {
                AABB door = doorAt(client.level, slot[0], slot[1], slot[2], slot[3]);
                if (door != null) return door;
            }
        }
        return null;
    }

    private static @Nullable AABB doorAt(Level level, int x, int z, int sizeX, int sizeZ) {
        AABB box = null;
        // The search widens the slot by one block each side and spans y 68 to 73, one past the
        // walking layers; every coal or red terracotta block found is merged into one box, so a
        // partly opened door gives the box of what is left.
        for (int dx = -1; dx <= sizeX; dx++) {
            for (int dz = -1; dz <= sizeZ; dz++) {
                for (int y = OPEN_MIN_Y - 1; y <= OPEN_MAX_Y + 1; y++) {
                    BlockPos pos = new BlockPos(x + dx, y, z + dz);
                    BlockState state = level.getBlockState(pos);
                    if (state.is(Blocks.COAL_BLOCK) || state.is(Blocks.RED_TERRACOTTA)) {
                        AABB block = new AABB(pos);
                        box = box == null ? block : box.minmax(block);
                    }
                }
            }
        }
        return box;
    }

    /** A chest was opened (by anyone): reported once as a chest secret, unless the player's own click already was. */
    public static void onChestOpened(BlockPos pos) {
        // active() is checked first, so a chest opened while inactive is not recorded and can
        // still be reported later; add returning false means the position was already reported.
        if (!SecretActions.active() || !REPORTED_CHESTS.add(pos.asLong())) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        SecretActions.BlockType type = level.getBlockState(pos).is(Blocks.TRAPPED_CHEST)
                ? SecretActions.BlockType.TRAPPED_CHEST : SecretActions.BlockType.CHEST;
        // immutable() keeps the stored position from changing if the caller passed a mutable one
        // that it reuses.
        SecretActions.blockClicked(pos.immutable(), type);
    }

    /** A bat died: a bat secret. */
    public static void onBatRemoved(AmbientCreature bat) {
        // Bats are excluded from the death check in onEntityUnload, so this is their only route to
        // ENTITY_DEATH and it fires once.
        SecretActions.onBatDeath(bat);
        DungeonsWorldEvents.ENTITY_DEATH.invoker().onEntityDeath(bat);
    }

    private static void onEntityUnload(Entity entity) {
        Player player = Minecraft.getInstance().player;
        // An unloading item within 3 blocks (compared as 9 squared) is taken as a pickup.
        if (entity instanceof ItemEntity item && player != null && item.distanceToSqr(player) <= PICKUP_DISTANCE_SQR) {
            // An item vanishing right next to the player is one the player picked up.
            SecretActions.onItemPickup(item);
        } else if (entity instanceof LivingEntity living && !(entity instanceof AmbientCreature) && living.isDeadOrDying()) {
            // Other living entities count as deaths only if they unload while dead or dying, not
            // when they merely leave render range.
            DungeonsWorldEvents.ENTITY_DEATH.invoker().onEntityDeath(entity);
        }
    }

    private static void tick(Minecraft client) {
        // Outside a dungeon or in the boss room no room is tracked, but ROOMS is kept until the
        // world changes.
        if (client.player == null || client.level == null || !DungeonsUtil.isInDungeons() || isInBoss()) {
            currentRoom = null;
            return;
        }
        ticks++;
        Vector2i tile = tileOf(client.player.getX(), client.player.getZ());
        if (tile == null) {
            currentRoom = null;
            return;
        }
        Room room = ROOMS.get(key(tile));
        // Unknown tiles are discovered at once; an unmatched room is rediscovered every 20 ticks
        // so tiles that load later can join it.
        if (room == null || (!room.isMatched() && ticks % 20 == 0)) {
            room = discover(client.level, tile);
        }
        if (room != currentRoom) currentRoom = room;
        if (room == null) return;
        // ROOM_MATCHED fires on the tick the match succeeds, once per Room object; until then the
        // secret count and clear state are left alone and matching is retried each tick.
        if (!room.isMatched()) {
            if (tryMatch(client.level, room)) DungeonEvents.ROOM_MATCHED.invoker().onRoomMatched(room);
            else return;
        }
        // The action-bar secret count is the current room's.
        int secrets = SbaDungeonManager.getSecrets();
        int max = SbaDungeonManager.getMaxSecrets();
        // A negative count or a zero maximum means no count was read, and the room keeps its last
        // values.
        if (secrets >= 0 && max > 0) room.setSecrets(secrets, max);
        // Only an uncleared room moves to WHITE_CHECKED; the scan runs every 10th tick to bound
        // its cost.
        if (room.clearState == Room.ClearState.UNCLEARED && ticks % 10 == 0 && noMobsLeft(client.level, room)) {
            room.clearState = Room.ClearState.WHITE_CHECKED;
        }
    }

    /** Whether no living mob (players, stands and bats aside) is left inside the room. */
    private static boolean noMobsLeft(ClientLevel level, Room room) {
        AABB bounds = room.bounds(0, 256);
        // Only rendered entities are scanned, so a mob out of render range is not seen.
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && !(entity instanceof ArmorStand)
                    && !(entity instanceof AmbientCreature) && living.isAlive() && bounds.contains(entity.position())) {
                return false;
            }
        }
        return true;
    }

    private static @Nullable Vector2i tileOf(double x, double z) {
        // Math.floor before the int cast rounds negative coordinates down and floorDiv keeps that:
        // with 32-block tiles, x = -170 gives 30 / 32 = 0, the tile at -200, while x = -201 gives
        // -1 and so null.
        int i = Math.floorDiv((int) Math.floor(x) - GRID_ORIGIN, Room.TILE_SIZE);
        int j = Math.floorDiv((int) Math.floor(z) - GRID_ORIGIN, Room.TILE_SIZE);
        if (i < 0 || j < 0 || i >= GRID_TILES || j >= GRID_TILES) return null;
        // Returns the tile's corner block coordinates, not its index; the vector's x is the
        // corner's x and its y the corner's z.
        return new Vector2i(GRID_ORIGIN + i * Room.TILE_SIZE, GRID_ORIGIN + j * Room.TILE_SIZE);
    }

    private static long key(Vector2ic tile) {
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x, so each tile gets a distinct key.
        return ((long) tile.x() << 32) ^ (tile.y() & 0xFFFFFFFFL);
    }

    /** Joins the tiles reachable through open boundaries into one room and files it under each tile. */
    private static @Nullable Room discover(Level level, Vector2i start) {
        // A start tile that reads as unloaded gives no room, so tick leaves currentRoom null and
        // tries again next tick.
        if (!loaded(level, start)) return null;
        List<Vector2ic> tiles = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Vector2i> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(key(start));
        while (!queue.isEmpty()) {
            Vector2i tile = queue.poll();
            tiles.add(tile);
            int[][] steps = {{Room.TILE_SIZE, 0}, {-Room.TILE_SIZE, 0}, {0, Room.TILE_SIZE}, {0, -Room.TILE_SIZE}};
            for (int[] step : steps) {
                Vector2i next = new Vector2i(tile.x() + step[0], tile.y() + step[1]);
                // A neighbour is marked seen before it is tested, so one rejected as unloaded or
                // closed is not tried again from another tile in this pass.
                if (tileOf(next.x(), next.y()) == null || !seen.add(key(next))) continue;
                if (loaded(level, next) && open(level, tile, next)) queue.add(next);
            }
        }
        Room old = ROOMS.get(key(start));
        // A matched room is kept unless the new flood found more tiles, so a neighbour that
        // briefly reads unloaded does not lose the name; otherwise a fresh unmatched Room replaces
        // the entries of every tile found.
        if (old != null && old.isMatched() && old.getSegments().size() >= tiles.size()) return old;
        Room room = new Room(tiles);
        for (Vector2ic tile : tiles) ROOMS.put(key(tile), room);
        return room;
    }

    /** Whether the boundary row between two neighbouring tiles has more open columns than a door. */
    private static boolean open(Level level, Vector2ic a, Vector2ic b) {
        // The vector's y is the z coordinate: tiles with equal z sit side by side along x, and the
        // boundary is the column just before the larger corner.
        boolean alongZ = a.y() == b.y();
        int gap = alongZ ? Math.max(a.x(), b.x()) - 1 : Math.max(a.y(), b.y()) - 1;
        int from = alongZ ? a.y() : a.x();
        int openColumns = 0;
        for (int along = from; along < from + Room.TILE_BLOCKS; along++) {
            int free = 0;
            // A column is open when two vertically adjacent air blocks occur between y 69 and 72,
            // the space a player needs; a solid block resets the run.
            for (int y = OPEN_MIN_Y; y <= OPEN_MAX_Y; y++) {
                BlockPos pos = alongZ ? new BlockPos(gap, y, along) : new BlockPos(along, y, gap);
                free = level.getBlockState(pos).isAir() ? free + 1 : 0;
                if (free >= 2) break;
            }
            if (free >= 2) openColumns++;
        }
        // A 3-wide door opens about 3 columns, under the limit; 7 or more open columns mean the
        // tiles share one room.
        return openColumns > OPEN_COLUMNS;
    }

    /** Whether the tile's blocks are there to read (an unloaded chunk reads as all air). */
    private static boolean loaded(Level level, Vector2ic tile) {
        int solid = 0, total = 0;
        // Samples every 4th block on both axes inside the 3-block rim on the four sample layers;
        // at 5%, a tile with 200 samples needs 10 solid ones.
        for (int x = SAMPLE_RIM; x < Room.TILE_BLOCKS - SAMPLE_RIM; x += SAMPLE_STEP * 2) {
            for (int z = SAMPLE_RIM; z < Room.TILE_BLOCKS - SAMPLE_RIM; z += SAMPLE_STEP * 2) {
                for (int y : SAMPLE_LAYERS) {
                    total++;
                    if (!level.getBlockState(new BlockPos(tile.x() + x, y, tile.y() + z)).isAir()) solid++;
                }
            }
        }
        return total > 0 && solid >= total * MIN_SOLID_SHARE;
    }

    /** Reads the room in all four orientations and names it after the smallest fingerprint. */
    private static boolean tryMatch(Level level, Room room) {
        for (Vector2ic tile : room.getSegments()) {
            // Every tile must be loaded before any orientation is read; a false return makes tick
            // retry on the next tick.
            if (!loaded(level, tile)) return false;
        }
        long best = -1L; // the largest unsigned value
        int bestRotation = 0;
        for (int rotation = 0; rotation < 4; rotation++) {
            long print = fingerprint(level, room, rotation);
            // Unsigned comparison treats the hash as a 64-bit unsigned value; on a tie the earlier
            // rotation is kept, so the choice is deterministic.
            if (Long.compareUnsigned(print, best) < 0) {
                best = print;
                bestRotation = rotation;
            }
        }
        // Zero-padded to 16 hex digits so the key lines up with the names file.
        String hex = String.format("%016x", best);
        room.match(names().getOrDefault(hex, "room-" + hex), bestRotation);
        return true;
    }

    /** FNV-1a over the solid/air samples of the room, walked in its relative frame under {@code rotation}. */
    static long fingerprint(Level level, Room room, int rotation) {
        int[] size = room.relativeSize(rotation);
        // The FNV-1a 64-bit offset basis; the rotated width and depth are mixed in first, so
        // differently shaped rooms differ even with matching samples.
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, size[0]);
        hash = mix(hash, size[1]);
        // Samples every 2nd block inside the 3-block rim, x then z then the four layers; this
        // order must stay fixed or every stored fingerprint changes.
        for (int x = SAMPLE_RIM; x < size[0] - SAMPLE_RIM; x += SAMPLE_STEP) {
            for (int z = SAMPLE_RIM; z < size[1] - SAMPLE_RIM; z += SAMPLE_STEP) {
                int[] column = room.actualColumn(x, z, rotation);
                for (int y : SAMPLE_LAYERS) {
                    boolean solid = !level.getBlockState(new BlockPos(column[0], y, column[1])).isAir();
                    hash = mix(hash, solid ? 1 : 0);
                }
            }
        }
        return hash;
    }

    private static long mix(long hash, int value) {
        // The FNV-1a 64-bit prime; each value is mixed in as one whole int rather than byte by
        // byte.
        return (hash ^ value) * 0x100000001b3L;
    }

    /** Fingerprint (16 hex digits) to room name, read once from the bundled list. */
    private static Map<String, String> names() {
        if (!namesLoaded) {
            // The flag is set before reading, so a missing or unreadable file is tried only once
            // and every room then takes the room-<fingerprint> name.
            namesLoaded = true;
            try (InputStream in = DungeonManager.class.getResourceAsStream(NAMES_PATH)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) NAMES.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not read the dungeon room names", e);
            }
        }
        return NAMES;
    }
}
