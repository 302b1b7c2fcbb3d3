/*
 * Keeps the current island's graph and at most one active route, driven by the end-of-tick
 * callback. Each tick it refreshes the player position, reloads the graph when the island changes
 * (ending any route), updates the nearest enabled node, ticks the feedback and multi-target code,
 * then updates the route. A route is rebuilt when it is marked stale, when none exists yet, or
 * when the nearest node changes. It is drawn from the world render hook. Disabling nodes changes
 * the loaded graph's own nodes, so the change lasts until enableAllNodes or the next graph load.
 */
package dev.altevo.skyme.util.graph;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.itemlist.data.Islands;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The graph of the island the player is on (from the repo's island_graphs/&lt;ISLAND&gt; file) and
 * the one route shown on it: each tick the route runs from the graph node nearest the player to
 * the node nearest the goal, is drawn by a {@link PathRenderer}, reported through
 * {@link NavigationFeedback}, and ends when the player reaches the goal or its condition fails.
 */
public final class IslandGraphs {
    private static final String GRAPH_FOLDER = "island_graphs/";
    /** The player counts as arrived this close to the goal. */
    private static final double REACHED_DISTANCE = 3.0;

    private static boolean initialized = false;

    /**
     * The island a graph was last requested for; it starts empty, so the first tick on an island
     * triggers a load.
     */
    private static String loadedIsland = "";
    private static @Nullable Graph currentGraph = null;
    /**
     * The nearest enabled node to the player, recomputed each tick and at route start; the route
     * is rebuilt when it changes.
     */
    private static @Nullable GraphNode closest = null;
    /**
     * Set by disableNodes; cleared whenever a graph is loaded or every node is enabled again.
     */
    private static @Nullable String disabledReason = null;

    // The route, while one is shown.
    private static @Nullable Vec3 goal = null;
    /**
     * The node the caller targeted, or null for a plain location. Rerouting starts from it afresh
     * on every rebuild.
     */
    private static @Nullable GraphNode goalNode = null;
    private static String label = "";
    private static int color = -1;
    private static Runnable onFound = () -> {};
    /**
     * Polled on every route update; when it returns false the route ends silently.
     */
    private static BooleanSupplier condition = () -> true;
    private static boolean allowRerouting = false;
    private static @Nullable PathRenderer renderer = null;
    /**
     * The node the current renderer's route starts from, compared by identity on each update.
     */
    private static @Nullable GraphNode routeStart = null;
    /**
     * The end node last routed to; with rerouting, the goal position moves only when this changes.
     */
    private static @Nullable GraphNode routeEnd = null;
    /**
     * Forces a rebuild on the next route update; set by graph loads, new routes and
     * refreshNavigation.
     */
    private static boolean stale = false;
    /**
     * The remaining distance at a route's first update, used as the base for the percentage; zero
     * means it has not been measured yet.
     */
    private static double startDistance = 0;

    private IslandGraphs() {
    }

    /** Idempotent: every feature that routes calls it. */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NavigationFeedback.init();
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
        // A graph fetched in the background after the island was entered is picked up here.
        MiscRepo.onReload(() -> {
            if (!loadedIsland.isEmpty()) {
                loadGraph(loadedIsland);
            }
        });
        WorldRender.init();
        WorldRender.register(IslandGraphs::render);
    }

    /** The island type (as in the graph file names, e.g. "DWARVEN_MINES") for a location mode; "" when unknown. */
    public static String islandForMode(String mode) {
        Islands.Island island = Islands.byMode(mode);
        return island == null ? "" : island.type();
    }

    /** The island type the player is on now; "" off SkyBlock or on an unknown island. */
    public static String currentIsland() {
        return SkyblockState.isOnSkyblock() ? islandForMode(SkyblockState.mode()) : "";
    }

    /** The island whose graph is loaded; "" when none is. */
    public static String loadedGraphIsland() {
        // Checks the graph rather than the requested island, so an island whose graph failed to
        // load or is not on disk reports "".
        return currentGraph == null ? "" : loadedIsland;
    }

    public static @Nullable Graph currentIslandGraph() {
        return currentGraph;
    }

    /** The enabled node nearest the player, as of the last tick. */
    public static @Nullable GraphNode closestNode() {
        return closest;
    }

    static void onTick() {
        // Read first, so the nearest node and the route below use this tick's position.
        GraphUtils.updatePlayerPosition();
        String island = currentIsland();
        if (!island.equals(loadedIsland)) {
            // Leaving the island ends every route on it.
            stopNavigation();
            NavigateAllApi.onIslandLeave();
            loadedIsland = island;
            // Loading for "" only clears the graph, which is how leaving SkyBlock drops it.
            loadGraph(island);
        }
        // Computed before updateRoute, which compares it with routeStart to decide whether to
        // rebuild.
        closest = GraphUtils.nearestNodeOnCurrentIsland();
        NavigationFeedback.onTick();
        NavigateAllApi.onTick();
        if (goal != null) {
            updateRoute();
        }
    }

    private static void loadGraph(String island) {
        // Cleared first, so a failed read leaves no graph and routes fall back to the direct
        // curve.
        currentGraph = null;
        closest = null;
        // A fresh graph has every node enabled.
        disabledReason = null;
        if (island.isEmpty()) {
            return;
        }
        String name = GRAPH_FOLDER + island;
        try {
            // Registering has the repo fetch and refresh the island's graph; until a copy is on
            // disk there is none, and the reload listener in init picks it up.
            MiscRepo.registerSkyHanniConstant(name);
            JsonObject json = MiscRepo.localCopy(name);
            if (json != null) {
                currentGraph = Graph.fromJson(json);
            }
        } catch (RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the route map of {}", island, e);
        }
        // A route shown now was built on the previous graph and must be rebuilt.
        stale = true;
    }

    public static boolean isNavigating() {
        return goal != null;
    }

    /** Shows the way to a spot, until it is reached or {@code condition} turns false. */
    public static void pathFind(Vec3 location, String label, int color, BooleanSupplier condition) {
        pathFind(location, label, color, () -> {}, condition);
    }

    /** Shows the way to a spot; {@code onFound} runs once the player gets there. */
    public static void pathFind(Vec3 location, String label, int color, Runnable onFound, BooleanSupplier condition) {
        start(location, null, label, color, onFound, false, condition);
    }

    /**
     * Shows the way to a graph node. With {@code allowRerouting} the goal may move to another
     * enabled node of the same name that is closer by route.
     */
    public static void pathFind(GraphNode node, String label, int color, Runnable onFound, boolean allowRerouting,
                                BooleanSupplier condition) {
        start(node.position, node, label, color, onFound, allowRerouting, condition);
    }

    private static void start(Vec3 location, @Nullable GraphNode node, String label, int color, Runnable onFound,
                              boolean allowRerouting, BooleanSupplier condition) {
        // Clears any previous route first, which also tells NavigationFeedback that the old one
        // ended.
        stopNavigation();
        IslandGraphs.goal = location;
        IslandGraphs.goalNode = node;
        IslandGraphs.label = label;
        IslandGraphs.color = color;
        IslandGraphs.onFound = onFound;
        IslandGraphs.allowRerouting = allowRerouting;
        IslandGraphs.condition = condition;
        IslandGraphs.stale = true;
        // Zero lets the first updateRoute record the starting distance.
        IslandGraphs.startDistance = 0;
        GraphUtils.updatePlayerPosition();
        // Refreshed now rather than on the next tick, so the first route starts from where the
        // player is.
        closest = GraphUtils.nearestNodeOnCurrentIsland();
        updateRoute();
    }

    /** Ends the route without a message. */
    public static void stopNavigation() {
        // Only an active route reports going inactive. stale, startDistance and closest are left
        // as they are.
        if (goal != null) {
            NavigationFeedback.setNavInactive();
        }
        goal = null;
        goalNode = null;
        label = "";
        color = -1;
        onFound = () -> {};
        condition = () -> true;
        allowRerouting = false;
        renderer = null;
        routeStart = null;
        routeEnd = null;
    }

    /** The player stopped the way-finding: ends the route and any multi-target route, and says so. */
    public static void manualCancel() {
        // Checked before anything is stopped, so the message matches the state the player saw.
        boolean wasNavigating = isNavigating() || NavigateAllApi.currentlyNavigating();
        NavigateAllApi.handleStop();
        stopNavigation();
        SkyMe.message(Component.literal(wasNavigating ? "§eStopped showing the way." : "§cNo way is being shown."));
    }

    /** Recomputes the route, now when {@code now} is set, else on the next tick. */
    public static void refreshNavigation(boolean now) {
        // Without now, the flag is picked up by the next tick's updateRoute.
        stale = true;
        if (now && goal != null) {
            updateRoute();
        }
    }

    /** Disables every node within {@code radius} of {@code center}, recording why. */
    public static void disableNodes(String reason, Vec3 center, double radius) {
        Graph graph = currentGraph;
        if (graph == null) {
            return;
        }
        disabledReason = reason;
        for (GraphNode node : graph.nodes()) {
            // Inclusive: a node exactly at radius is disabled. The reason is recorded even when no
            // node is in range.
            if (node.position.distanceTo(center) <= radius) {
                node.enabled = false;
            }
        }
    }

    /** Why nodes are disabled, or null when none are. */
    public static @Nullable String disabledNodesReason() {
        return disabledReason;
    }

    public static void enableAllNodes() {
        Graph graph = currentGraph;
        if (graph != null) {
            for (GraphNode node : graph.nodes()) {
                node.enabled = true;
            }
        }
        disabledReason = null;
    }

    private static void updateRoute() {
        Vec3 target = goal;
        if (target == null) {
            return;
        }
        if (!condition.getAsBoolean()) {
            stopNavigation();
            return;
        }
        Vec3 player = GraphUtils.playerPosition();
        // Measured to the block's horizontal centre; for example, goal (10, 64, 10) gives (10.5,
        // 64, 10.5), and a player at (12, 64, 11) is about 1.58 away, which counts as arrived.
        if (player.distanceTo(target.add(0.5, 0.0, 0.5)) < REACHED_DISTANCE) {
            String reached = label;
            Runnable done = onFound;
            // Stopped first, so onFound may start the next route.
            stopNavigation();
            NavigationFeedback.sendPathFindMessage("§aArrived at §r" + reached, true, false);
            done.run();
            return;
        }
        Graph graph = currentGraph;
        GraphNode start = closest;
        // Rebuilding when the nearest node changes keeps the route starting where the player is;
        // otherwise the renderer is reused and only its progress advances.
        if (stale || renderer == null || start != routeStart) {
            stale = false;
            routeStart = start;
            Graph path = route(graph, start, target);
            // Given goal rather than target, because route may have moved goal to a closer node
            // with the same name.
            renderer = new PathRenderer(path, color, goal);
        }
        PathRenderer current = renderer;
        current.updateNearSegment();
        double remaining = current.remainingDistance();
        if (startDistance <= 0) {
            // At least 1, so the division below never divides by zero.
            startDistance = Math.max(remaining, 1);
        }
        // Example: a start of 200 with 50 remaining gives 75%; with 250 remaining it gives -25,
        // clamped to 0.
        double done = Math.clamp((1 - remaining / startDistance) * 100, 0, 100);
        NavigationFeedback.sendPathFindMessage("§eRoute to §r" + label + " §f[§e" + round1(remaining) + "§f] §f(§c"
                + round1(done) + "%§f)", false, true);
    }

    /** The graph route from the player's node to the goal; a lone goal node when there is no graph or no route. */
    private static Graph route(@Nullable Graph graph, @Nullable GraphNode start, Vec3 target) {
        if (graph != null && start != null) {
            // A disabled goal node is replaced by the enabled node nearest the target.
            GraphNode end = goalNode != null && goalNode.enabled ? goalNode : graph.nearest(target, node -> node.enabled);
            if (end != null && allowRerouting && end.name != null) {
                Map<GraphNode, Double> distances = GraphUtils.findAllShortestDistances(start).distances();
                String name = end.name;
                // Unreachable nodes count as infinitely far, so a reachable node with the same
                // name always beats an unreachable goal.
                double best = distances.getOrDefault(end, Double.POSITIVE_INFINITY);
                for (GraphNode node : graph.filterByActive(node -> name.equals(node.name))) {
                    double distance = distances.getOrDefault(node, Double.POSITIVE_INFINITY);
                    if (distance < best) {
                        best = distance;
                        end = node;
                    }
                }
                // The goal position follows the chosen node, so the arrival check and the renderer
                // use it.
                if (end != routeEnd) {
                    goal = end.position;
                }
            }
            routeEnd = end;
            if (end != null) {
                GraphUtils.PathResult result = GraphUtils.findShortestPathAsGraphWithDistance(start, end);
                // An empty path means end cannot be reached from start, so the code falls through
                // to the direct curve.
                if (!result.path().isEmpty()) {
                    return result.path();
                }
            }
        }
        // No way over the graph: a straight curve to the goal.
        return new Graph(List.of(new GraphNode(-1, target, label, List.of())));
    }

    private static double round1(double value) {
        // Rounds to one decimal with rint's half-to-even rule; for example, 12.345 becomes 12.3
        // and 0.25 becomes 0.2.
        return Math.rint(value * 10) / 10;
    }

    private static void render(WorldRender render) {
        PathRenderer current = renderer;
        if (current != null && goal != null) {
            current.render(render);
        }
    }
}
