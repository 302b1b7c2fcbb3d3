/*
 * Each client tick first refreshes the door to highlight, then keeps a WalkSearch aimed at the
 * current room's door. The search restarts on a new door or room, or every REFRESH_TICKS for the
 * same target. It advances under a per-tick time budget and keeps its finished steps map. The
 * route is traced from that map at the player's block, and render draws both the highlight and the
 * route from the shared static state. While a route set by showForTesting is shown, the tick
 * leaves the route alone.
 */
package dev.altevo.skyme.features.dungeons.secrets;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.graph.WalkSearch;
import dev.altevo.skyme.util.render.WorldRender;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2ic;
import org.jspecify.annotations.Nullable;

/**
 * Draws a walking route from the player to the door that still has to be opened in the current room. The search runs under a
 * time budget each tick, and the route is traced again only when the player moves to another block. The door itself is
 * highlighted in the configured style.
 */
public final class DoorRoute {
    private static final int REFRESH_TICKS = 100;

    /**
     * 1.5 ms of search work per tick.
     */
    private static final long TICK_BUDGET_NANOS = 1_500_000L;
    private static final int MAX_NODES = 60_000;
    /**
     * Vertical search window measured from the door's floor: 25 levels below to 30 above.
     */
    private static final int LEVELS_BELOW = 25;
    private static final int LEVELS_ABOVE = 30;

    /**
     * Each room segment counts as a 32-block square starting at its corner and widened by 2 blocks
     * on every side. Example: a segment at x = 0 accepts block x from -2 up to 33.
     */
    private static final int ROOM_MARGIN = 2;
    private static final int ROOM_SIZE = 32;

    private static final float[] COLOR = WorldRender.rgb(0x55FF55);
    private static final float ALPHA = 0.9F;
    private static final float LINE_WIDTH = 4.0F;

    private static @Nullable WalkSearch search;
    /**
     * steps is the last finished search result for stepsDoor and stepsRoom. age counts the ticks
     * since the search for that target last started.
     */
    private static @Nullable Long2LongOpenHashMap steps;
    private static @Nullable AABB stepsDoor;
    private static @Nullable Room stepsRoom;
    private static int age;

    /**
     * Packed block position the route was last traced from. Long.MIN_VALUE forces a retrace on the
     * next tick.
     */
    private static long routeFrom = Long.MIN_VALUE;
    private static Vec3[] route = new Vec3[0];
    private static @Nullable AABB highlighted;

    private static boolean shownForTesting;

    private DoorRoute() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(DoorRoute::tick);
        WorldRender.register(DoorRoute::render);
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().dungeonsExtra.doorHighlight.doorRoute;
    }

    private static void tick(final Minecraft minecraft) {
        // Computed before the testing check and without regard to the route option, so the
        // highlight follows only its own settings.
        highlighted = SkyMeConfigManager.get().dungeonsExtra.doorHighlight.enableDoorHighlight && DungeonsUtil.isInDungeons()
                ? DungeonManager.doorToOpen() : null;
        if (shownForTesting) {
            return;
        }
        if (!enabled() || minecraft.player == null || minecraft.level == null || !DungeonsUtil.isInDungeons()) {
            clear();
            return;
        }
        final AABB door = DungeonManager.doorToOpen();
        final Room room = DungeonManager.getCurrentRoom();
        if (door == null || room == null || !touches(door, room.getSegments())) {
            clear();
            return;
        }

        // The room is compared by identity and the door by value.
        final boolean sameTarget = door.equals(stepsDoor) && room == stepsRoom;
        // restart the search on a new target, or periodically for the same one
        if (!sameTarget || ++age >= REFRESH_TICKS) {
            if (!sameTarget) {
                clear();
            }
            stepsDoor = door;
            stepsRoom = room;
            age = 0;
            search = search(minecraft.level, door, room.getSegments());
        }

        if (search != null) {
            search.runFor(TICK_BUDGET_NANOS);
            if (search.finished()) {
                steps = search.steps();
                search = null;
                // Forces a retrace from the new steps even if the player has not moved.
                routeFrom = Long.MIN_VALUE;
            }
        }

        if (steps == null) {
            return;
        }
        final BlockPos at = minecraft.player.blockPosition();
        if (at.asLong() == routeFrom) {
            return;
        }
        routeFrom = at.asLong();
        route = WalkSearch.toPoints(minecraft.level, WalkSearch.path(steps, at));
    }

    private static void clear() {
        search = null;
        steps = null;
        stepsDoor = null;
        stepsRoom = null;
        age = 0;
        routeFrom = Long.MIN_VALUE;
        route = new Vec3[0];
    }

    private static void render(final WorldRender render) {
        if (highlighted != null) {
            final DungeonsExtraConfig.DoorHighlightType type = SkyMeConfigManager.get().dungeonsExtra.doorHighlight.doorHighlightType;
            // OUTLINE draws only the outline, HIGHLIGHT only the fill, and any other type draws
            // both.
            if (type != DungeonsExtraConfig.DoorHighlightType.OUTLINE) render.submitFilledBox(highlighted, COLOR, 0.3F, true);
            if (type != DungeonsExtraConfig.DoorHighlightType.HIGHLIGHT) render.submitOutlinedBox(highlighted, COLOR, 1.0F, LINE_WIDTH, true);
        }
        // A line needs at least two points.
        if (route.length >= 2) {
            render.submitLinesFromPoints(route, COLOR, ALPHA, LINE_WIDTH, false);
        }
    }

    /**
     * True when the door box overlaps any segment's widened square. Because the comparisons are
     * strict, a box that only meets the square at an edge does not count.
     */
    private static boolean touches(final AABB door, final Collection<Vector2ic> segments) {
        for (final Vector2ic tile : segments) {
            if (door.maxX > tile.x() - ROOM_MARGIN && door.minX < tile.x() + ROOM_SIZE + ROOM_MARGIN
                && door.maxZ > tile.y() - ROOM_MARGIN && door.minZ < tile.y() + ROOM_SIZE + ROOM_MARGIN) {
                return true;
            }
        }
        return false;
    }

    private static WalkSearch search(final BlockGetter level, final AABB door, final Collection<Vector2ic> segments) {
        // Copied so that the area lambda, which the search keeps using on later ticks, is
        // unaffected by later changes to the caller's collection.
        final List<Vector2ic> copy = List.copyOf(segments);
        final WalkSearch.Area area = (bx, bz) -> {
            for (final Vector2ic tile : copy) {
                if (bx >= tile.x() - ROOM_MARGIN && bx < tile.x() + ROOM_SIZE + ROOM_MARGIN
                    && bz >= tile.y() - ROOM_MARGIN && bz < tile.y() + ROOM_SIZE + ROOM_MARGIN) {
                    return true;
                }
            }
            return false;
        };
        // The door's floor height, truncated to an int. It anchors both the vertical window and
        // the goal box.
        final int bones = (int) door.minY;
        final WalkSearch search = new WalkSearch(level, area, bones - LEVELS_BELOW, bones + LEVELS_ABOVE, MAX_NODES);
        // The goal box starts one block before the door's low x and z corner and spans from one
        // below to two above its floor. Example: a door from x 10.0 to 13.0 gives goals from x 9
        // to 13.
        search.addGoals(
            (int) Math.floor(door.minX) - 1, bones - 1, (int) Math.floor(door.minZ) - 1,
            (int) Math.ceil(door.maxX), bones + 2, (int) Math.ceil(door.maxZ)
        );
        return search;
    }

    /**
     * Runs the same search as the live route to completion, then traces the path from the given start.
     */
    public static List<BlockPos> routeForTesting(final BlockGetter level, final AABB door, final Collection<Vector2ic> segments, final BlockPos start) {
        // Runs to completion on the calling thread, without the per-tick budget.
        final WalkSearch search = search(level, door, segments);
        search.runAll();
        return WalkSearch.path(search.steps(), start);
    }

    /**
     * Shows or clears a fixed route directly, independent of the tick pipeline.
     */
    public static void showForTesting(final @Nullable BlockGetter level, final @Nullable List<BlockPos> path) {
        // A null path clears the route and returns control to the tick. A null level with a path
        // still holds the tick off but shows nothing.
        shownForTesting = path != null;
        route = path == null || level == null ? new Vec3[0] : WalkSearch.toPoints(level, path);
    }
}
