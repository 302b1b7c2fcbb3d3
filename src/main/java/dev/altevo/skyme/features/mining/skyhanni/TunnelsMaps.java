/*
 * Groups the current island graph's named nodes into places and keeps one active place and one
 * goal spot, shared with TunnelsMapsHud, which is told to redraw after each change. guiSetActive
 * picks a place and calls setNextGoal, which marks the previous goal visited and routes to the
 * nearest unvisited spot, so repeated calls walk every spot before starting over. campfireOverride
 * routes to the campfire, changing the active place only when none is set, and clearPath drops
 * everything. Places are rebuilt from the graph on every call, and a route lasts only while
 * isEnabled holds.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphUtils;
import dev.altevo.skyme.util.graph.IslandGraphs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Glacite Tunnels maps: the named places of the island graph (the campfire, fairy souls, gemstone
 * spots and the other places), one of which is "active" and routed to. A place with several spots
 * cycles through them; the campfire can override the route without forgetting the active place.
 */
public final class TunnelsMaps {
    /** The place routed to, "" when none. */
    private static String active = "";
    /** The spot routed to right now: one of the active place's, or the campfire on override. */
    private static @Nullable GraphNode goal = null;
    /** Spots of the active place already visited, so "next" skips them. */
    private static final List<GraphNode> visited = new ArrayList<>();

    private TunnelsMaps() {}

    static void init() {
        TunnelsMapsHud.init();
    }

    static ShMiningConfig.TunnelMaps config() {
        return ShMining.config().tunnelMaps;
    }

    static boolean isEnabled() {
        return config().enable && MiningUtil.isInGlaciteArea();
    }

    static String active() {
        return active;
    }

    static @Nullable GraphNode goal() {
        return goal;
    }

    /** Named nodes of the loaded graph by name, in graph order. */
    private static Map<String, List<GraphNode>> places() {
        // LinkedHashMap keeps the order nodes appear in the graph; with no graph loaded, the map
        // is empty.
        Map<String, List<GraphNode>> places = new LinkedHashMap<>();
        Graph graph = IslandGraphs.currentIslandGraph();
        if (graph == null) return places;
        for (GraphNode node : graph.nodes()) {
            // Nodes sharing a name become spots of one place; unnamed or empty-named nodes are
            // left out.
            if (node.name != null && !node.name.isEmpty()) places.computeIfAbsent(node.name, name -> new ArrayList<>()).add(node);
        }
        return places;
    }

    static @Nullable GraphNode campfire() {
        for (var entry : places().entrySet()) {
            // The first place whose colourless name contains "Campfire" wins, and only its first
            // spot is used.
            if (MiscText.removeColor(entry.getKey()).contains("Campfire")) return entry.getValue().getFirst();
        }
        return null;
    }

    static Map<String, List<GraphNode>> fairySouls() {
        Map<String, List<GraphNode>> souls = new LinkedHashMap<>();
        places().forEach((name, nodes) -> {
            // Matched on the coloured name, so the §d code must be present.
            if (name.startsWith("§dFairy Soul")) souls.put(name, nodes);
        });
        return souls;
    }

    static Map<String, List<GraphNode>> gemstones() {
        Map<String, List<GraphNode>> gemstones = new LinkedHashMap<>();
        places().forEach((name, nodes) -> {
            if (MiscText.removeColor(name).endsWith("Gemstone")) gemstones.put(name, nodes);
        });
        return gemstones;
    }

    /** Every place that is neither the campfire, a fairy soul nor a gemstone spot. */
    static Map<String, List<GraphNode>> normalLocations() {
        GraphNode campfire = campfire();
        Map<String, List<GraphNode>> normal = places();
        // This is a fresh map from places, so removing keys touches no shared state; with no
        // campfire, nothing is removed on its account.
        normal.keySet().removeIf(name -> name.startsWith("§dFairy Soul") || MiscText.removeColor(name).endsWith("Gemstone")
                || campfire != null && name.equals(campfire.name));
        return normal;
    }

    /** Whether the active place has another spot left to go to. */
    static boolean hasNext() {
        List<GraphNode> spots = places().getOrDefault(active, List.of());
        // The current goal never counts as left; e.g. three spots with one as goal and one visited
        // leave one, so true.
        return spots.stream().anyMatch(spot -> spot != goal && !visited.contains(spot));
    }

    /** Makes a place active and routes to its nearest spot. */
    static void guiSetActive(String name) {
        active = name;
        visited.clear();
        setNextGoal();
    }

    /** Routes to the campfire while the active place stays chosen. */
    static void campfireOverride() {
        GraphNode campfire = campfire();
        if (campfire == null) return;
        // With no active place, the campfire becomes active so setNextGoal has a place to work
        // from. Otherwise the active place stays while the goal points away from its spots.
        if (active.isEmpty()) active = campfire.name;
        route(campfire);
    }

    /** Routes to the nearest spot of the active place not visited yet (all again once every spot was). */
    static void setNextGoal() {
        List<GraphNode> spots = new ArrayList<>(places().getOrDefault(active, List.of()));
        // An active place the graph no longer has, or none at all, clears the route.
        if (spots.isEmpty()) {
            clearPath();
            return;
        }
        // The spot being left counts as visited only if it belongs to this place, so a campfire
        // override goal is not added.
        if (goal != null && spots.contains(goal)) visited.add(goal);
        spots.removeIf(visited::contains);
        // Every spot has been visited, so the cycle starts over: three spots go A, B, C, then the
        // nearest of all three again.
        if (spots.isEmpty()) {
            visited.clear();
            spots.addAll(places().get(active));
        }
        // The player position is refreshed first so the distances used for sorting are current.
        GraphUtils.updatePlayerPosition();
        spots.sort(Comparator.comparingDouble(spot -> spot.position.distanceTo(GraphUtils.playerPosition())));
        route(spots.getFirst());
    }

    private static void route(GraphNode node) {
        goal = node;
        TunnelsMapsHud.markDirty();
        // An unnamed node takes the active place's name as its label; the route lasts while
        // isEnabled holds.
        IslandGraphs.pathFind(node, MiscText.removeColor(node.name == null ? active : node.name), config().pathColor,
                () -> {}, true, TunnelsMaps::isEnabled);
    }

    /** Drops the active place and its route. */
    static void clearPath() {
        active = "";
        goal = null;
        visited.clear();
        TunnelsMapsHud.markDirty();
        IslandGraphs.stopNavigation();
    }

    /** Warping back to the base camp starts the route again from where the player appears. */
    static void onChat(String raw) {
        if (!isEnabled() || goal == null) return;
        // Any colourless chat line starting with "Warping" refreshes the running route.
        if (MiscText.removeColor(raw).startsWith("Warping")) IslandGraphs.refreshNavigation(true);
    }

    /**
     * In the Commissions menu, with auto-commission on, clicking a commission makes the place its
     * lore names active.
     */
    public static void onSlotClick(int slotId, int button) {
        // This works only with the tunnel maps on, auto-commission on and the Commissions menu
        // open.
        if (!isEnabled() || !config().autoCommission || !"Commissions".equals(MiscInventory.openInventoryName())) return;
        var player = Minecraft.getInstance().player;
        // A click outside the menu's slot range, such as a negative id, is ignored.
        if (player == null || slotId < 0 || slotId >= player.containerMenu.slots.size()) return;
        Slot slot = player.containerMenu.slots.get(slotId);
        ItemStack stack = slot.getItem();
        for (String line : MiscItems.cleanLore(stack)) {
            // Lore lines are checked in order against every place's colourless name; the first
            // place named in a line becomes active and the search stops.
            for (String name : places().keySet()) {
                String plain = MiscText.removeColor(name);
                if (!plain.isEmpty() && line.contains(plain)) {
                    guiSetActive(name);
                    return;
                }
            }
        }
    }
}
