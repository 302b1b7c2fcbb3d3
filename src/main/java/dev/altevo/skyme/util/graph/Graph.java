/*
 * Holds an immutable node list and answers lookups over it: the nearest node by straight-line
 * distance with an optional filter, and tag and enabled filters that keep graph order. fromJson
 * makes two passes over the object. The first pass creates every node with an index in the order
 * the object lists them. The second joins one-way edges by id, so a node may name a neighbour that
 * appears later. The list is fixed after construction, but each node's enabled flag stays mutable,
 * and that flag is what filterByActive and the searches read.
 */
package dev.altevo.skyme.util.graph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A walkable island map: nodes at block positions joined by weighted edges. Read from the island
 * graph JSON, an object keyed by node id where each node holds "Position" ("x:y:z"), optional
 * "Name" and "Tags" (tag names) and "Neighbours" (neighbour id → edge length).
 */
public final class Graph {
    /**
     * Node ids from fromJson equal their positions in this list, since both follow the same
     * running index.
     */
    private final List<GraphNode> nodes;

    Graph(List<GraphNode> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public List<GraphNode> nodes() {
        return nodes;
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /** The last node; for a route graph, the one at its end. */
    public @Nullable GraphNode last() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

    /** The node closest to {@code position} in a straight line, or null for an empty graph. */
    public @Nullable GraphNode getNearestNode(Vec3 position) {
        return nearest(position, node -> true);
    }

    /**
     * Compares squared distances; on a tie the earlier node is kept, since only a strictly smaller
     * distance replaces the best. Returns null when no node passes the filter.
     */
    @Nullable GraphNode nearest(Vec3 position, Predicate<GraphNode> filter) {
        GraphNode best = null;
        double bestDistance = Double.MAX_VALUE;
        for (GraphNode node : nodes) {
            if (!filter.test(node)) {
                continue;
            }
            double distance = node.position.distanceToSqr(position);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = node;
            }
        }
        return best;
    }

    /** Every node carrying at least one of the tags, in graph order. */
    public List<GraphNode> getNodesWithTags(GraphNodeTag... tags) {
        List<GraphNode> result = new ArrayList<>();
        for (GraphNode node : nodes) {
            // The break stops at the first matching tag, so a node carrying several of the tags is
            // added once.
            for (GraphNodeTag tag : tags) {
                if (node.hasTag(tag)) {
                    result.add(node);
                    break;
                }
            }
        }
        return result;
    }

    /** The enabled nodes that pass the filter, in graph order. */
    public List<GraphNode> filterByActive(Predicate<GraphNode> filter) {
        List<GraphNode> result = new ArrayList<>();
        for (GraphNode node : nodes) {
            // Disabled nodes are dropped before the filter is asked.
            if (node.enabled && filter.test(node)) {
                result.add(node);
            }
        }
        return result;
    }

    public static Graph fromJson(JsonObject json) {
        Map<String, GraphNode> byId = new HashMap<>();
        List<GraphNode> nodes = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonObject node = entry.getValue().getAsJsonObject();
            // Position must hold three numbers separated by colons; for example, " 12 : 70 : -3"
            // trims to (12, 70, -3), while fewer parts or a non-number throw.
            String[] parts = node.get("Position").getAsString().split(":");
            Vec3 position = new Vec3(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()));
            // A missing or JSON null Name gives an unnamed node.
            String name = node.has("Name") && !node.get("Name").isJsonNull() ? node.get("Name").getAsString() : null;
            List<String> tags = new ArrayList<>();
            // A Tags value that is not an array is ignored; each element is read as a string.
            if (node.has("Tags") && node.get("Tags").isJsonArray()) {
                for (JsonElement tag : node.getAsJsonArray("Tags")) {
                    tags.add(tag.getAsString());
                }
            }
            // Ids come from the running index, not from the JSON key.
            GraphNode graphNode = new GraphNode(index++, position, name, tags);
            byId.put(entry.getKey(), graphNode);
            nodes.add(graphNode);
        }
        // Edges are joined once every node exists, since a neighbour may come later in the file.
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonObject node = entry.getValue().getAsJsonObject();
            if (!node.has("Neighbours") || !node.get("Neighbours").isJsonObject()) {
                continue;
            }
            // Always present, since the first pass added every key.
            GraphNode from = byId.get(entry.getKey());
            for (Map.Entry<String, JsonElement> edge : node.getAsJsonObject("Neighbours").entrySet()) {
                GraphNode to = byId.get(edge.getKey());
                // Neighbour ids missing from the file are skipped. Each edge goes one way, from
                // this node to the neighbour, so a two-way link needs an entry on both nodes.
                if (to != null) {
                    from.addNeighbour(to, edge.getValue().getAsDouble());
                }
            }
        }
        return new Graph(nodes);
    }
}
