/*
 * Stores one node's fixed data, a mutable enabled flag and an insertion-ordered edge map that only
 * this package can extend. Tags are kept as raw names, so unknown names survive; tags() converts
 * the known ones on each call, and hasTag compares names ignoring case. equals and hashCode are
 * not overridden, so maps keyed by nodes, such as the edge map and the search tables, key by
 * identity.
 */
package dev.altevo.skyme.util.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One place in an island graph: a block position (its lower corner), an optional name, the tags
 * of the graph file and the weighted edges to its neighbours. Nodes compare by identity.
 */
public final class GraphNode {
    /**
     * Matches the section sign together with the one character after it.
     */
    private static final Pattern FORMATTING = Pattern.compile("§.");

    public final int id;
    public final Vec3 position;
    public final @Nullable String name;
    /** Disabled nodes are left out of routes and lists (see {@link IslandGraphs#disableNodes}). */
    public boolean enabled = true;

    private final List<String> tagNames;
    /**
     * Keeps the order in which the file lists edges; adding the same neighbour again replaces its
     * length.
     */
    private final Map<GraphNode, Double> neighbours = new LinkedHashMap<>();

    GraphNode(int id, Vec3 position, @Nullable String name, List<String> tagNames) {
        this.id = id;
        this.position = position;
        this.name = name;
        // Copied, so later changes to the caller's list do not reach the node.
        this.tagNames = List.copyOf(tagNames);
    }

    /** The name without colour codes, or null for an unnamed node. */
    public @Nullable String cleanName() {
        return name == null ? null : FORMATTING.matcher(name).replaceAll("");
    }

    /** The known tags, in the order the graph file lists them. */
    public List<GraphNodeTag> tags() {
        // Built fresh on each call; for example, the names npc and shop give [NPC], because shop
        // is not a known tag.
        List<GraphNodeTag> tags = new ArrayList<>(tagNames.size());
        for (String tagName : tagNames) {
            GraphNodeTag tag = GraphNodeTag.byInternalName(tagName);
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    public boolean hasTag(GraphNodeTag tag) {
        return hasTag(tag.internalName);
    }

    /** Matches a tag by its name in the graph file, for example "small_area". */
    public boolean hasTag(String tagName) {
        for (String own : tagNames) {
            if (own.equalsIgnoreCase(tagName)) {
                return true;
            }
        }
        return false;
    }

    /** The nodes this one has an edge to, with the edge length. */
    public Map<GraphNode, Double> neighbours() {
        // A read-only view; edges added later through addNeighbour show through it.
        return Collections.unmodifiableMap(neighbours);
    }

    void addNeighbour(GraphNode node, double distance) {
        neighbours.put(node, distance);
    }

    @Override
    public String toString() {
        return "GraphNode#" + id + (name != null ? " " + name : "") + " @ " + position;
    }
}
