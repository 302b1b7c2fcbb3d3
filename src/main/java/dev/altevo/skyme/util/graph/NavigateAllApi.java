/*
 * Visits a list of goal nodes one after another: it orders them into an open route starting from
 * the player's nearest graph node, then hands each stop in turn to IslandGraphs.pathFind. Ordering
 * runs off the client thread, using greedy nearest-neighbour on a table of shortest distances
 * followed by a windowed directed 2-opt. The result is applied back on the client thread only if
 * navigationId has not moved on. All state is static and shared: route plus currentIndex mark the
 * current stop, and a non-null currentTargetName means a navigation is running. Reaching a stop
 * moves to the next index, and passing the end resets state and then runs onFinish.
 */
package dev.altevo.skyme.util.graph;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Routes between a set of targets. Not a queue: it picks which target to path to next based on
 * distance. The route is ordered with a cheap static-target directed TSP.
 *
 * <p>It doesn't return to start. It finishes at the last target.</p>
 */
public final class NavigateAllApi {
    private NavigateAllApi() {}

    /**
     * Caps the passes of directedTwoOpt; each pass applies at most one reversal before rescanning,
     * so this bounds the improvement work.
     */
    private static final int MAX_ITERATIONS = 300;

    /** 2-opt candidate window. */
    private static final int NEIGHBORHOOD_SIZE = 50;

    /**
     * Incremented by every new navigation, skip and reset; async and scheduled callbacks capture
     * it and do nothing once it has changed.
     */
    private static int navigationId = 0;
    /**
     * Empty while the first ordering is still being computed, which handleSkip checks before it
     * does anything.
     */
    private static List<GraphNode> route = List.of();
    private static int currentIndex = 0;
    private static @Nullable String currentTargetName = null;
    private static int color = -1;
    private static Runnable onFinish = () -> {};
    private static BooleanSupplier condition = () -> true;
    private static @Nullable Predicate<GraphNode> stopAtNode = null;

    public static boolean currentlyNavigating() {
        return currentTargetName != null;
    }

    /**
     * An index past the end gives null, which navigateToCurrent treats as the route being
     * finished.
     */
    private static @Nullable GraphNode currentTarget() {
        return (currentIndex < 0 || currentIndex >= route.size()) ? null : route.get(currentIndex);
    }

    public static void navigateAll(
            List<GraphNode> goals,
            String targetName,
            int color,
            Runnable onFinish,
            BooleanSupplier condition
    ) {
        navigateAll(goals, targetName, color, onFinish, condition, null);
    }

    /**
     * The {@code stopAtNode} predicate is checked as each goal is reached. Stops when it returns true.
     */
    public static void navigateAll(
            List<GraphNode> goals,
            String targetName,
            int color,
            Runnable onFinish,
            BooleanSupplier condition,
            @Nullable Predicate<GraphNode> stopAtNode
    ) {
        // Set synchronously before the async ordering starts, so currentlyNavigating is already
        // true while route is still empty.
        NavigateAllApi.stopAtNode = stopAtNode;
        NavigateAllApi.currentTargetName = targetName;
        NavigateAllApi.color = color;
        NavigateAllApi.onFinish = onFinish;
        NavigateAllApi.condition = condition;
        NavigateAllApi.route = List.of();
        NavigateAllApi.currentIndex = 0;

        // Any later navigateAll, skip or reset increments navigationId, so this result is then
        // dropped unapplied.
        int id = ++navigationId;
        GraphNode start = GraphUtils.nearestNodeOnCurrentIsland();
        CompletableFuture.supplyAsync(() -> getRoute(goals, start))
                .whenComplete((ordered, error) -> Minecraft.getInstance().execute(() -> {
                    if (id != navigationId) {
                        return;
                    }
                    // A failed ordering here clears the whole navigation, unlike a failed re-route
                    // in handleSkip.
                    if (error != null) {
                        SkyMe.LOGGER.error("[SkyMe] Could not order the route", error);
                        resetState();
                        return;
                    }
                    route = ordered;
                    chat("§aShowing the way to " + pluralize(route.size(), targetName) + "§a, closest first.");
                    chat("§aDon't want this one? §e/smnavall skip §agoes to the next.");
                    navigateToCurrent();
                }));
    }


    /** Skip to the next {@code targetName}; re-route takes the rest of the targets based on distance. */
    public static void handleSkip() {
        if (!currentlyNavigating()) {
            userError("Nothing to skip right now. §eStart one with /smnavall <type>");
            return;
        }
        if (route.isEmpty()) {
            userError("The route is still being worked out. §eTry again in a moment.");
            return;
        }
        chat("§eSkipped one " + currentTargetName + "§e.");

        // The new id invalidates a pending ordering and any delayed check scheduled by reached.
        int id = ++navigationId;
        // For example, with a route of 5 and index 1, completed is stops 0 and 1 and remaining is
        // 2 to 4. After reordering, advance moves to index 2, the first of the reordered
        // remainder, which passes over the skipped stop.
        List<GraphNode> completed = new ArrayList<>(route.subList(0, Math.min(route.size(), currentIndex + 1)));
        List<GraphNode> remaining = new ArrayList<>(route.subList(Math.min(route.size(), currentIndex + 1), route.size()));
        // The re-route starts from the player's nearest node, not from the skipped target.
        GraphNode plot = GraphUtils.nearestNodeOnCurrentIsland();
        CompletableFuture.supplyAsync(() -> getRoute(remaining, plot))
                .whenComplete((ordered, error) -> Minecraft.getInstance().execute(() -> {
                    if (id != navigationId) {
                        return;
                    }
                    // On failure, route and index stay as they were.
                    if (error != null) {
                        SkyMe.LOGGER.error("[SkyMe] Could not order the route", error);
                        return;
                    }
                    completed.addAll(ordered);
                    route = completed;
                    advance();
                }));
    }

    /** Step back to the previous target. Does not do a re-route. */
    public static void handleUndo() {
        if (!currentlyNavigating()) {
            userError("Nothing to go back in right now. §eStart one with /smnavall <type>");
            return;
        }
        if (currentIndex == 0) {
            userError("This already is the first " + currentTargetName + "§c.");
            return;
        }
        // For example, index 2 becomes 1 and the message shows "2/N", because the display is
        // 1-based.
        currentIndex--;
        chat("§eBack to " + currentTargetName + " " + (currentIndex + 1) + "/" + route.size() + "§e.");
        navigateToCurrent();
    }

    static void handleStop() {
        if (!currentlyNavigating()) {
            return;
        }
        // State is cleared before the pathfinder is stopped, so the condition supplier from
        // navigateToCurrent already reports false.
        resetState();
        IslandGraphs.stopNavigation();
    }

    private static void reached(GraphNode reached) {
        // Copied into a local, since resetState nulls the field before the delayed check runs.
        Predicate<GraphNode> stopAt = stopAtNode;
        if (stopAt == null) {
            advance();
            return;
        }
        int id = navigationId;
        // The check runs 20 Scheduler units later and is abandoned if the navigation was replaced,
        // skipped or stopped in the meantime.
        Scheduler.schedule(() -> {
            if (id != navigationId || !currentlyNavigating()) {
                return;
            }
            if (stopAt.test(reached)) {
                handleStop();
            } else {
                advance();
            }
        }, 20);
    }

    private static void advance() {
        currentIndex++;
        navigateToCurrent();
    }

    private static void navigateToCurrent() {
        GraphNode target = currentTarget();
        if (target == null) {
            // onFinish is copied first because resetState replaces it with a no-op. It runs after
            // the reset, so a navigation it starts is not wiped.
            Runnable done = onFinish;
            resetState();
            done.run();
            return;
        }
        // With currentIndex 2 and 7 stops, the label reads "<name> 3/7". The supplier keeps the
        // path alive only while this navigation runs and the caller's condition holds.
        IslandGraphs.pathFind(
                target.position,
                currentTargetName + " " + (currentIndex + 1) + "/" + route.size(),
                color,
                () -> reached(target),
                () -> currentlyNavigating() && condition.getAsBoolean()
        );
    }

    public static List<GraphNode> routeForTesting() {
        return route;
    }

    private static void resetState() {
        // Incrementing the id here also cancels pending orderings and delayed stop checks.
        navigationId++;
        route = List.of();
        currentIndex = 0;
        currentTargetName = null;
        color = -1;
        onFinish = () -> {};
        condition = () -> true;
        stopAtNode = null;
    }

    static void onTick() {
        // No periodic re-route here, so there is no refresh work to do.
    }

    /**
     * This clears state only and does not call IslandGraphs.stopNavigation.
     */
    static void onIslandLeave() {
        resetState();
    }

    /**
     * Ordered minus the start node.
     */
    static List<GraphNode> getRoute(List<GraphNode> goals, GraphNode start) {
        // With no goals, navigateAll announces 0 targets and navigateToCurrent finishes at once,
        // running onFinish.
        if (goals.isEmpty()) {
            return List.of();
        }
        List<GraphNode> tour = calculateTravelingSalesman(goals, start);
        // The tour always begins with start. When start's position matches a goal, start is kept
        // as the first stop; otherwise it is cut off. For example, 4 goals and an unrelated start
        // give an expected size of 5, and subList(1) leaves 4.
        boolean startIncluded = false;
        for (GraphNode g : goals) {
            if (g.position.equals(start.position)) {
                startIncluded = true;
                break;
            }
        }
        int expected = goals.size() + (startIncluded ? 0 : 1);
        if (tour.size() != expected) {
            // Goals missing from the tour are unreachable from the rest; the route keeps only the reachable ones.
            SkyMe.LOGGER.warn("[SkyMe] Route could not reach all goals: {} of {}", tour.size(), expected);
        }
        // Math.min guards against a tour shorter than the one element being cut.
        return List.copyOf(tour.subList(Math.min(startIncluded ? 0 : 1, tour.size()), tour.size()));
    }

    private static List<GraphNode> calculateTravelingSalesman(List<GraphNode> goals, GraphNode start) {
        Map<GraphNode, Map<GraphNode, Double>> dist = computeDistanceMap(goals, start);
        return directedTwoOpt(greedyTsp(dist, start), dist);
    }

    /** Shortest distances from the start and from each goal to every goal. */
    private static Map<GraphNode, Map<GraphNode, Double>> computeDistanceMap(List<GraphNode> goals, GraphNode start) {
        // Rows are keyed by source, meaning each goal plus start. Columns hold goals only, so
        // start never appears as a destination.
        Map<GraphNode, Map<GraphNode, Double>> dist = new HashMap<>(goals.size() + 1);
        List<GraphNode> sources = new ArrayList<>(goals);
        sources.add(start);
        for (GraphNode source : sources) {
            // One full shortest-distance search is made per source, so the cost grows with the
            // number of goals plus one.
            Map<GraphNode, Double> all = GraphUtils.findAllShortestDistances(source).distances();
            // LinkedHashMap keeps the goal-list order, so on equal distances greedyTsp keeps the
            // earlier goal.
            Map<GraphNode, Double> row = new LinkedHashMap<>();
            for (GraphNode goal : goals) {
                // Unreachable goals get an infinite distance.
                row.put(goal, all.getOrDefault(goal, Double.POSITIVE_INFINITY));
            }
            dist.put(source, row);
        }
        return dist;
    }

    private static List<GraphNode> greedyTsp(Map<GraphNode, Map<GraphNode, Double>> dist, GraphNode start) {
        List<GraphNode> order = new ArrayList<>(List.of(start));
        Set<GraphNode> visited = new HashSet<>(Set.of(start));
        GraphNode current = start;
        // Ends when every row key has been visited, i.e. every distinct goal plus start.
        while (visited.size() < dist.size()) {
            Map<GraphNode, Double> row = dist.get(current);
            if (row == null) {
                break;
            }
            GraphNode best = null;
            double bestDist = Double.MAX_VALUE;
            for (Map.Entry<GraphNode, Double> e : row.entrySet()) {
                if (visited.contains(e.getKey())) {
                    continue;
                }
                if (best == null || e.getValue() < bestDist) {
                    best = e.getKey();
                    bestDist = e.getValue();
                }
            }
            if (best == null) {
                break; // remaining nodes are unreachable from here
            }
            order.add(best);
            visited.add(best);
            current = best;
        }
        return order;
    }

    /**
     * Directed 2-opt, restricted to the next 50 positions in the tour. Cost uses the real
     * directed distances.
     */
    private static List<GraphNode> directedTwoOpt(List<GraphNode> input, Map<GraphNode, Map<GraphNode, Double>> dist) {
        List<GraphNode> tour = new ArrayList<>(input);
        boolean changed = true;
        // Each pass stops at its first improving reversal and rescans from the start; the loop
        // ends when a pass finds nothing or MAX_ITERATIONS passes have run.
        for (int iteration = 0; changed && iteration < MAX_ITERATIONS; iteration++) {
            changed = false;
            // Keep the start and the final index in place.
            for (int i = 1; i < tour.size() - 2 && !changed; i++) {
                int lastSafeIndex = tour.size() - 2;
                int windowEnd = Math.min(lastSafeIndex, i + NEIGHBORHOOD_SIZE);
                for (int j = i + 1; j <= windowEnd; j++) {
                    // Compares the two boundary edges before and after reversing tour[i..j]. For
                    // example, with i=1 and j=3, edges start→t1 and t3→t4 become start→t3 and
                    // t1→t4.
                    double oldCost = edge(tour.get(i - 1), tour.get(i), dist) + edge(tour.get(j), tour.get(j + 1), dist);
                    double newCost = edge(tour.get(i - 1), tour.get(j), dist) + edge(tour.get(i), tour.get(j + 1), dist);
                    if (newCost < oldCost) {
                        Collections.reverse(tour.subList(i, j + 1));
                        changed = true;
                        break;
                    }
                }
            }
        }
        return tour;
    }

    private static double edge(GraphNode a, GraphNode b, Map<GraphNode, Map<GraphNode, Double>> dist) {
        Map<GraphNode, Double> row = dist.get(a);
        // A missing row or column counts as infinite, so two infinite costs never compare as an
        // improvement.
        return row == null ? Double.POSITIVE_INFINITY : row.getOrDefault(b, Double.POSITIVE_INFINITY);
    }

    static String pluralize(int count, String type) {
        // pluralize(3, "chest") gives "3 chests" and pluralize(1, "chest") gives "1 chest".
        return count + " " + (count == 1 ? type : type + "s");
    }

    private static void chat(String message) {
        SkyMe.message(Component.literal(message));
    }

    private static void userError(String message) {
        SkyMe.message(Component.literal("§c" + message));
    }
}
