/*
 * Provides a lazy-deletion Dijkstra search that the other methods build on: all distances,
 * distances filtered to one graph, and a single route rebuilt from the predecessor map. The search
 * follows each node's outgoing edges and skips disabled neighbours, but the origin is settled even
 * when it is disabled. A static player position is what the nearest-node lookups measure from;
 * only updatePlayerPosition refreshes it.
 */
package dev.altevo.skyme.util.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shortest-path searches over island graphs (Dijkstra over the edge lengths; disabled nodes are
 * never entered) and the player position the route code measures from.
 */
public final class GraphUtils {
    /**
     * Starts at the world origin and keeps its last value while no player exists.
     */
    private static Vec3 playerPosition = Vec3.ZERO;

    private GraphUtils() {
    }

    /**
     * The result of one search from {@code origin}: the distance to every node it settled, the
     * node each was reached from, and the last node it settled (where a stopped search stopped).
     */
    public record DijkstraTree(GraphNode origin, Map<GraphNode, Double> distances,
                               Map<GraphNode, GraphNode> previous, GraphNode lastVisitedNode) {
    }

    /** A route as a graph of its nodes in walking order (empty when there is none) and its length. */
    public record PathResult(Graph path, double distance) {
    }

    /** Reads the local player's position; the route code measures from the value last read. */
    public static void updatePlayerPosition() {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            playerPosition = client.player.position();
        }
    }

    public static Vec3 playerPosition() {
        return playerPosition;
    }

    /** The enabled node of the current island's graph nearest the player, or null without one. */
    public static @Nullable GraphNode nearestNodeOnCurrentIsland() {
        Graph graph = IslandGraphs.currentIslandGraph();
        return graph == null ? null : graph.nearest(playerPosition, node -> node.enabled);
    }

    /** Distances from {@code origin} to every node it can reach. */
    public static DijkstraTree findAllShortestDistances(GraphNode origin) {
        return findDijkstraDistances(origin, node -> false);
    }

    /**
     * Searches outward from {@code origin} in order of distance and stops at the first node that
     * {@code bailout} accepts (the origin itself included); that node is then the tree's last
     * visited node.
     */
    public static DijkstraTree findDijkstraDistances(GraphNode origin, Predicate<GraphNode> bailout) {
        // Settled distances in the order the nodes were settled, so iteration runs from nearest to
        // farthest.
        Map<GraphNode, Double> distances = new LinkedHashMap<>();
        // The best tentative distance per node; a node is queued again only when it improves on
        // this.
        Map<GraphNode, Double> best = new HashMap<>();
        Map<GraphNode, GraphNode> previous = new HashMap<>();
        Set<GraphNode> settled = new HashSet<>();
        // A node can sit in the queue several times with older, larger distances; the settled
        // check below drops those entries.
        PriorityQueue<Map.Entry<GraphNode, Double>> queue =
                new PriorityQueue<>(Map.Entry.comparingByValue());
        best.put(origin, 0.0);
        queue.add(Map.entry(origin, 0.0));
        GraphNode last = origin;
        while (!queue.isEmpty()) {
            Map.Entry<GraphNode, Double> top = queue.poll();
            GraphNode node = top.getKey();
            // Example: with edges A-B 2, B-C 3 and A-C 10, C is queued at 10 and then at 5. It
            // settles at 5, and the later entry at 10 is skipped here.
            if (!settled.add(node)) {
                continue;
            }
            double distance = top.getValue();
            distances.put(node, distance);
            last = node;
            // Tested after the node is recorded, so the bailout node is in distances and becomes
            // lastVisitedNode.
            if (bailout.test(node)) {
                break;
            }
            for (Map.Entry<GraphNode, Double> edge : node.neighbours().entrySet()) {
                GraphNode next = edge.getKey();
                // Disabled nodes are never queued, so routes go around them.
                if (!next.enabled || settled.contains(next)) {
                    continue;
                }
                double through = distance + edge.getValue();
                if (through < best.getOrDefault(next, Double.POSITIVE_INFINITY)) {
                    best.put(next, through);
                    previous.put(next, node);
                    queue.add(Map.entry(next, through));
                }
            }
        }
        return new DijkstraTree(origin, distances, previous, last);
    }

    /** The distance from {@code start} to every reachable node of {@code graph} that {@code filter} accepts. */
    public static Map<GraphNode, Double> findFastestPaths(Graph graph, GraphNode start, Predicate<GraphNode> filter) {
        Map<GraphNode, Double> distances = findAllShortestDistances(start).distances();
        Map<GraphNode, Double> result = new LinkedHashMap<>();
        // Follows the graph's order, not distance order, and drops nodes the search never reached.
        for (GraphNode node : graph.nodes()) {
            Double distance = distances.get(node);
            if (distance != null && filter.test(node)) {
                result.put(node, distance);
            }
        }
        return result;
    }

    /** The shortest route from {@code start} to {@code end}; an empty graph and infinity when there is none. */
    public static PathResult findShortestPathAsGraphWithDistance(GraphNode start, GraphNode end) {
        // Stops as soon as end is settled, which is when its distance is final.
        DijkstraTree tree = findDijkstraDistances(start, node -> node == end);
        Double distance = tree.distances().get(end);
        if (distance == null) {
            return new PathResult(new Graph(List.of()), Double.POSITIVE_INFINITY);
        }
        List<GraphNode> path = new ArrayList<>();
        // Follows predecessors from end back to start; the origin has no predecessor, which ends
        // the loop. When start equals end, the route is that single node with distance 0.
        for (GraphNode node = end; node != null; node = tree.previous().get(node)) {
            path.add(node);
        }
        Collections.reverse(path);
        return new PathResult(new Graph(path), distance);
    }
}
