package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.graph.WalkSearch;
import dev.altevo.skyme.util.render.WorldRender;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shows a walking route to one minion on the private island. The route search is spread over
 * client ticks and restarted periodically.
 */
public final class MinionRoute {
    /** How often, in ticks, the walk search is restarted. */
    private static final int REFRESH_TICKS = 400;

    /** Search time slice per tick, the computation keeps resuming until it finishes. */
    private static final long TICK_BUDGET_NANOS = 3_000_000L;

    /** Safety cap on the nodes the walk search visits. */
    private static final int MAX_NODES = 150_000;

    /** Walk-search area around the target. */
    private static final int ISLAND_RANGE = 128;
    /**
     * Vertical search bounds relative to the target: a target at Y 70 is searched from Y 30 to Y
     * 130.
     */
    private static final int LEVELS_BELOW = 40;
    private static final int LEVELS_ABOVE = 60;

    /** Positions within this range of the target block count as arrived. */
    private static final int GOAL_RANGE = 2;

    /** An interacted minion within this squared distance of the target ends the route. */
    private static final double CLICK_RANGE_SQUARED = 2.25;

    private static final float[] COLOR = WorldRender.rgb(0x55FFFF);
    private static final float ALPHA = 0.9f;
    private static final float LINE_WIDTH = 4f;
    private static final float OUTLINE_WIDTH = 5f;

    /** Lifts the fallback walk line off the ground so it stays visible. */
    private static final double DIRECT_LINE_HEIGHT = 0.1;

    /** Position of the minion the route leads to, {@code null} when no route is active. */
    private static @Nullable Vec3 target = null;

    // --- Incremental route search, restarted periodically ----------------------------------

    private static @Nullable WalkSearch search = null;

    /** Step map of the last finished search, the per-player paths are read out of it. */
    private static @Nullable Long2LongOpenHashMap steps = null;
    /**
     * The level the step map belongs to. A different level forces a new search.
     */
    private static @Nullable ClientLevel stepsLevel = null;

    /** Ticks since the walk search was restarted. */
    private static int age = 0;

    /** Player block the current {@link #route} was computed for. */
    private static long routeFrom = Long.MIN_VALUE;
    /**
     * Fewer than two points makes render fall back to a direct line.
     */
    private static Vec3[] route = new Vec3[0];

    private MinionRoute() {
    }

    /** Registers the tick worker, the renderer, and the click detection for the minion GUI. */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(MinionRoute::tick);
        WorldRender.register(MinionRoute::render);
        // Right-clicking the minion entity itself ends the route like opening its GUI does.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Handled only on the client side. PASS leaves the interaction itself untouched.
            if (level.isClientSide()) arrivedIfMinionAt(entity.position());
            return InteractionResult.PASS;
        });
        MinionFeatures.onMinionOpen((data, location) -> {
            Vec3 click = MinionFeatures.openMinion();
            // A null position means the opened minion cannot be matched, so the route stays.
            if (click != null) arrivedIfMinionAt(click);
        });
    }

    /** Ends the route when the interacted minion is at the target. */
    private static void arrivedIfMinionAt(Vec3 click) {
        if (target == null) return;
        // Compared squared: 2.25 is 1.5 blocks.
        if (click.distanceToSqr(target) < CLICK_RANGE_SQUARED) clear();
    }

    /** Starts a route to the minion at {@code location}. */
    static void start(String location) {
        Vec3 parsed = MinionFeatures.parseLocation(location);
        // Parsing happens before clear, so an unparsable key leaves any current route running.
        if (parsed == null) return; // Unparsable keys. They do nothing.
        clear();
        target = parsed;
        Map<String, MinionStorage.MinionData> minions = MinionFeatures.minions();
        // The minions map can be null. The name then falls back to "Minion".
        MinionStorage.MinionData data = minions == null ? null : minions.get(location);
        MutableComponent name = Component.translatable("skyme.misc.minions.fuel.routeStarted",
                data == null ? "Minion" : MinionFuel.minionName(data));
        SkyMe.message(name.withStyle(ChatFormatting.AQUA).append(" ").append(Component.translatable("skyme.misc.minions.fuel.cancel")
                        .withStyle(style -> style.withColor(ChatFormatting.RED)
                                .withClickEvent(new ClickEvent.RunCommand("/skyme minionFuel cancel"))
                                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.misc.minions.fuel.cancel.hover"))))));
    }

    /** Stops the active route with a message, does nothing without one. */
    static void cancel() {
        if (target == null) return;
        clear();
        SkyMe.message(Component.translatable("skyme.misc.minions.fuel.routeCancelled").withStyle(ChatFormatting.GRAY));
    }

    /** Drops the route together with all search state. */
    private static void clear() {
        target = null;
        search = null;
        steps = null;
        stepsLevel = null;
        age = 0;
        routeFrom = Long.MIN_VALUE;
        route = new Vec3[0];
    }

    /** Builds one step map for the whole island around the goal and slices paths from it. */
    private static void tick(Minecraft minecraft) {
        Vec3 goal = target;
        if (goal == null || minecraft.player == null || minecraft.level == null
                || !MinionFeatures.isOnPrivateIsland()) return;
        // age only advances while a route is active on the private island. 400 ticks is 20 seconds
        // at 20 ticks per second.
        if (stepsLevel != minecraft.level || ++age >= REFRESH_TICKS) {
            // On a periodic refresh the old step map keeps serving paths until the new search
            // finishes.
            if (stepsLevel != minecraft.level) steps = null; // The step map is level-specific.
            stepsLevel = minecraft.level;
            age = 0;
            search = search(minecraft.level, goal);
        }
        if (search != null) {
            // At most about 3 ms of search per tick. An unfinished search continues on the next
            // tick.
            search.runFor(TICK_BUDGET_NANOS);
            if (search.finished()) {
                steps = search.steps();
                search = null;
                routeFrom = Long.MIN_VALUE; // Re-slice against the new step map.
            }
        }
        if (steps == null) return;
        BlockPos start = minecraft.player.blockPosition();
        // Paths are only re-sliced when the player changes block or a new step map arrives.
        if (start.asLong() == routeFrom) return;
        routeFrom = start.asLong();
        route = WalkSearch.toPoints(minecraft.level, WalkSearch.path(steps, start));
    }

    /** The walk search toward the positions around the target block. */
    private static WalkSearch search(BlockGetter blocks, Vec3 goal) {
        BlockPos center = BlockPos.containing(goal);
        // The search covers a square of 257 × 257 columns centred on the target.
        WalkSearch.Area area = (x, z) -> Math.abs(x - center.getX()) <= ISLAND_RANGE
                && Math.abs(z - center.getZ()) <= ISLAND_RANGE;
        WalkSearch search = new WalkSearch(blocks, area, center.getY() - LEVELS_BELOW,
                center.getY() + LEVELS_ABOVE, MAX_NODES);
        // Any position in the 5 × 5 × 5 cube around the target block is a goal.
        search.addGoals(center.getX() - GOAL_RANGE, center.getY() - GOAL_RANGE, center.getZ() - GOAL_RANGE,
                center.getX() + GOAL_RANGE, center.getY() + GOAL_RANGE, center.getZ() + GOAL_RANGE);
        return search;
    }

    /** Outlines the target block and draws the walking route. */
    private static void render(WorldRender render) {
        Vec3 goal = target;
        Minecraft minecraft = Minecraft.getInstance();
        if (goal == null || minecraft.player == null || !MinionFeatures.isOnPrivateIsland()) return;
        render.submitOutlinedBox(BlockPos.containing(goal), COLOR, OUTLINE_WIDTH, true);
        if (route.length >= 2)
            render.submitLinesFromPoints(route, COLOR, ALPHA, LINE_WIDTH, false);
        else { // No route found; draw a direct line instead
            Vec3 eye = minecraft.player.position().add(0, DIRECT_LINE_HEIGHT, 0);
            render.submitLinesFromPoints(new Vec3[]{eye, goal.add(0, DIRECT_LINE_HEIGHT, 0)}, COLOR, ALPHA, LINE_WIDTH, true);
        }
    }

    // --- Testing hooks ----------------------------------------------------------------------

    public static boolean activeForTesting() {
        return target != null;
    }

    public static void startForTesting(String location) {
        start(location);
    }

    public static void clickedAtForTesting(Vec3 minionPosition) {
        arrivedIfMinionAt(minionPosition);
    }

    public static void cancelForTesting() {
        cancel();
    }

    /** The route from {@code from} to the {@code clicked} block as a testable list. */
    public static List<BlockPos> routeForTesting(BlockGetter blocks, Vec3 clicked, BlockPos from) {
        // Runs synchronously to completion with no tick budget.
        WalkSearch search = search(blocks, clicked);
        search.runAll();
        return WalkSearch.path(search.steps(), from);
    }
}
