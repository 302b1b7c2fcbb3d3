package dev.altevo.skyme.features.itemlist.npc;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.itemlist.data.Islands;
import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;
import dev.altevo.skyme.features.misc.pathfind.NeuNpcTargets;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.warpmenu.WarpMapData;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphNodeTag;
import dev.altevo.skyme.util.graph.IslandGraphs;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The NPC entries of the item list: the NPC-tagged nodes of the bundled island route maps, the
 * NEU NPCs those maps lack, and the repo's NPC mobs. Clicking an entry paths to the NPC when the
 * player is on its island; otherwise the warp is kept in {@link #pending} until the player arrives.
 * On arrival the route is planted right away if the warp came from the warp button or was chosen
 * in the warp menu, otherwise a chat message offers it.
 */
public final class ItemListNpcs {

    private static final String GRAPH_FOLDER = "island_graphs/";
    private static final List<String> GRAPHS = List.of(
        "BACKWATER_BAYOU",
        "CRIMSON_ISLE",
        "CRYSTAL_HOLLOWS",
        "DEEP_CAVERNS",
        "DUNGEON_HUB",
        "DWARVEN_MINES",
        "GALATEA",
        "GLACITE_TUNNELS",
        "GOLD_MINES",
        "HUB",
        "LOTUS_ATOLL",
        "SAFARI",
        "SPIDER_DEN",
        "THE_END",
        "THE_FARMING_ISLANDS",
        "THE_PARK",
        "THE_RIFT",
        "TORRHUS_CANYON",
        "WINTER"
    );

    /** How long to keep waiting for the arrival after a warp is sent. */
    private static final long PENDING_MILLIS = 30_000;
    /** How long a way-offer stays clickable after the warp message. */
    private static final long OFFER_MILLIS = 120_000;
    /** Island-tagged repo NPCs within this distance of a map NPC with the same name are that NPC, not a second one. */
    private static final double SAME_NPC_DISTANCE = 12.0;

    /**
     * Only one warp waits at a time. A new click clears or replaces it, and a target already on
     * the island never becomes pending.
     */
    private static @Nullable NpcTarget pending = null;
    private static long pendingSince = 0;
    /** When the player reached the pending island, or 0 while not there. */
    private static long arrivedAt = 0;
    /** Whether the pending warp came from the warp button or the warp menu — only then does arrival plant a route. */
    private static boolean viaButton = false;
    /** A warp that finished on its own, kept for the way-offer's button until it expires or the button is pressed. */
    private static @Nullable NpcTarget offered = null;
    private static long offeredAt = 0;

    private ItemListNpcs() {}

    public static void init() {
        ContainerSolverManager.registerSolver(new NpcWarpSolver());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            var target = pending;
            if (target == null) return;
            var screen = client.gui.screen();
            // While the warp menu is open, the 30 s wait is refreshed each tick, so time spent
            // choosing a warp does not expire the pending target.
            if (screen != null && NpcWarpSolver.MENU.matcher(screen.getTitle().getString()).matches()) {
                pendingSince = System.currentTimeMillis(); // the warp menu is open — keep waiting
            }
            if (System.currentTimeMillis() - pendingSince > PENDING_MILLIS) {
                pending = null;
                return;
            }
            // Not on the island, or no longer on it, resets the arrival time. The 3 s grace below
            // then counts from the latest arrival.
            if (!isOnIsland(target)) {
                arrivedAt = 0;
                return;
            }
            // on the island: wait for its route graph, but give up on it after a few seconds
            if (arrivedAt == 0) arrivedAt = System.currentTimeMillis();
            // Acts once the island's route graph has loaded, or after 3 s without one. In that
            // case navigate reports the coordinates instead of pathing.
            if (IslandGraphs.currentIslandGraph() != null || System.currentTimeMillis() - arrivedAt > 3_000) {
                pending = null;
                if (viaButton) {
                    navigate(target);
                } else {
                    offerWay(target);
                }
            }
        });
        ClientCommandRegistrationCallback.EVENT.register(
            (dispatcher, access) -> dispatcher.register(ClientCommands.literal("skymenav")
                .then(ClientCommands.literal("itemwarp")
                    .executes(ctx -> { warpButton(); return 1; }))
                .then(ClientCommands.literal("itemway")
                    .executes(ctx -> { wayButton(); return 1; }))));
    }

    /** The shop head was clicked: handled like an item click, and if that left a warp pending, the travel menu is opened. */
    public static void onShopHead(NpcTarget target) {
        onClick(target);
        // This is an identity check. onClick leaves this exact target pending only when the player
        // is elsewhere, so travel opens only then, and only if there is somewhere to warp.
        if (pending == target && target.warp() != null) {
            Scheduler.sendCommand("travel");
        }
    }

    /** The warp of the pending target, or null if none is pending. */
    public static @Nullable String pendingWarp() {
        var target = pending;
        return target == null ? null : target.warp();
    }

    /**
     * A warp was chosen in the warp menu. Counts as the button intent only for the pending warp —
     * the same command, or one leading to the same menu island.
     */
    public static void warpChosen(String command) {
        var target = pending;
        if (target == null || target.warp() == null) return;
        var menu = WarpMapData.byCommand(target.warp());
        // Accepts the exact pending command, or any command whose warp-menu island is the same
        // known one. An unknown menu island only matches the identical command.
        if (!command.equals(target.warp()) && (menu == null || menu != WarpMapData.byCommand(command))) return;
        viaButton = true;
        // restart the wait
        pendingSince = System.currentTimeMillis();
    }

    /** The warp button in the message: warps to the pending island and plants the route on arrival. */
    private static void warpButton() {
        var target = pending;
        if (target == null || target.warp() == null) return;
        viaButton = true;
        // restart the wait
        pendingSince = System.currentTimeMillis();
        // The warp is only sent while connected. The button intent is still recorded even when it
        // is not sent.
        if (Minecraft.getInstance().getConnection() != null) CommandLinks.run("warp " + target.warp());
    }

    /** The way button in the offer: paths to the offered NPC, exactly like the item click. */
    private static void wayButton() {
        var target = offered;
        // The offer is used up by any press, including one after it expired, so a second press
        // does nothing.
        offered = null;
        if (target == null || System.currentTimeMillis() - offeredAt > OFFER_MILLIS) return;
        // If the player has left the island since the offer, the press starts the normal click
        // flow again, which may leave a new warp pending.
        if (isOnIsland(target)) navigate(target);
        else onClick(target);
    }

    /** A warp finished with no route planted — the chat offers the way instead of planting it. */
    private static void offerWay(NpcTarget target) {
        offered = target;
        offeredAt = System.currentTimeMillis();
        SkyMe.message(Component.translatable("skyme.itemList.npc.stillWant",
                Component.literal(target.islandName()).withStyle(ChatFormatting.GOLD),
                Component.literal(target.name()).withStyle(ChatFormatting.AQUA))
            .withStyle(ChatFormatting.YELLOW)
            .append(" ").append(Component.translatable("skyme.itemList.npc.showWayButton").withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withBold(true)
                .withClickEvent(new ClickEvent.RunCommand("/skymenav itemway"))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.itemList.npc.showWayHover", target.displayName()))))));
    }

    /** Every tagged NPC in every island map, plus the repo's NPC mobs the maps do not know. */
    public static List<NpcTarget> build(RepoData data) {
        var targets = new ArrayList<NpcTarget>();
        // Map NPCs come first, then the NEU NPCs each map lacks. The repo pass below deduplicates
        // against everything added here.
        for (var graphType : GRAPHS) {
            var island = Islands.byType(graphType);
            var islandName = island != null ? island.displayName() : graphType;
            var warp = island != null ? island.warp() : null;
            Graph graph = null;
            try {
                var json = MiscRepo.localCopy(GRAPH_FOLDER + graphType);
                if (json != null) graph = Graph.fromJson(json);
            } catch (RuntimeException exception) {
                SkyMe.LOGGER.warn("[SkyMe] Item list: could not read the route map of {}", graphType, exception);
            }
            // A missing or unreadable map only drops that island's map and NEU entries; repo mobs
            // for it are still added below.
            if (graph == null) continue;
            for (var node : graph.getNodesWithTags(GraphNodeTag.NPC)) {
                var name = node.cleanName();
                if (name == null || name.isBlank()) continue;
                var mob = matchMob(data, name, island);
                targets.add(new NpcTarget(mob != null ? mob.name() : name, graphType, islandName, warp,
                    node.position, name, mob != null ? mob.key() : null, null));
            }
            // NEU NPCs the map has no node for
            for (var menu : NeuNpcTargets.computeMissing(graph, graphType)) {
                var mob = data.mobs.get(menu.id());
                targets.add(new NpcTarget(mob != null ? mob.name() : menu.name(), graphType, islandName, warp,
                    menu.position(), null, mob != null ? mob.key() : null, menu.id()));
            }
        }
        for (var mob : data.mobs.values()) {
            if (!mob.isNpc()) continue;
            var island = Islands.byMode(mob.island());
            if (island == null) {
                // NPCs on no known island are still listed, but clicking only explains why
                targets.add(new NpcTarget(mob.name(), "", "", null,
                    mob.position() == null ? Vec3.ZERO : mob.position(), null, mob.key(), null));
                continue;
            }
            var covered = false;
            for (var existing : targets) {
                if (!existing.island().equals(island.type())) continue;
                // && binds tighter than ||. A mob counts as already listed on the same island if
                // its key matches, or if it has a position within 12 blocks of an entry with the
                // same normalised name.
                if (mob.key().equals(existing.mobKey())
                    || mob.position() != null && existing.position().distanceTo(mob.position()) < SAME_NPC_DISTANCE
                    && normalize(existing.name()).equals(normalize(mob.name()))) {
                    covered = true;
                    break;
                }
            }
            if (!covered) targets.add(new NpcTarget(mob.name(), island.type(), island.displayName(), island.warp(),
                mob.position() == null ? Vec3.ZERO : mob.position(), null, mob.key(), null));
        }
        return targets;
    }

    /** Finds the repo mob this map NPC node describes: an exact name match on the node's own island, else the best repo name the node's name equals or extends. */
    private static RepoData.@Nullable Mob matchMob(RepoData data, String nodeName, Islands.@Nullable Island island) {
        var name = normalize(nodeName);
        // A later candidate on the node's island always replaces best, even with a shorter name. A
        // candidate elsewhere replaces it only when its name is longer.
        RepoData.Mob best = null; // loose matches prefer the node's own island, else the longer name
        for (var mob : data.mobs.values()) {
            if (!mob.isNpc()) continue;
            var mobName = normalize(mob.name());
            if (mobName.isEmpty()) continue;
            var sameIsland = island != null && island.mode().equals(mob.island());
            // An exact name on the node's own island wins at once. Elsewhere, a mob name also
            // matches when the node name starts with it plus a space, e.g. node "jacob smith" for
            // mob "jacob".
            if (mobName.equals(name) && sameIsland) return mob;
            if ((mobName.equals(name) || name.startsWith(mobName + " "))
                && (best == null || sameIsland || normalize(best.name()).length() < mobName.length())) {
                best = mob;
            }
        }
        return best;
    }

    /** Lowercase, with a trailing parenthesised part and punctuation stripped — just enough to tell the same NPC name from another. */
    private static String normalize(String name) {
        // For example "Mr. Toby (Hub)" becomes "mr toby". The bracket rule removes everything from
        // the first "(" to a closing ")" at the end.
        return name.toLowerCase(Locale.ROOT)
            .replaceAll("\\s*\\(.*\\)$", "")
            .replaceAll("[^a-z0-9 ]", "")
            .trim();
    }

    /** One stack per target: the repo mob's stack, else the NEU item, else a plain head, retitled with name and island. */
    public static ItemStack stack(RepoData data, NpcTarget target) {
        var mob = target.mobKey() != null ? data.mobs.get(target.mobKey()) : null;
        ItemStack stack;
        if (mob != null) {
            stack = RepoStacks.fromTemplate(mob.template());
        } else {
            var neuStack = target.neuId() != null ? NeuItemStacks.getItemStack(target.neuId()) : null;
            // The NEU stack is copied so the edits below change only this list entry.
            stack = neuStack != null ? neuStack.copy() : new ItemStack(Items.PLAYER_HEAD);
        }
        var extra = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // With no "id", SkyblockId.of returns null for these stacks, so an NPC entry is never
        // taken for the item it shows.
        extra.remove("id");
        if (target.mobKey() != null) extra.putString("skyme_item_list_mob", target.mobKey());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extra));

        var name = Component.literal(target.name())
            .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.BLUE));
        // Targets with no island get no location lore and no click hint, because clicking them
        // only explains that the place is unknown.
        if (target.island().isEmpty()) {
            name.append(Component.literal(" (NPC)").withStyle(ChatFormatting.GRAY));
        } else {
            name.append(Component.literal(" (").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(target.islandName()).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" - NPC)").withStyle(ChatFormatting.GRAY));
        }
        stack.set(DataComponents.CUSTOM_NAME, name);

        var lore = new ArrayList<Component>();
        for (var line : stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
            // Blank lines are dropped so the location block and click hint follow the remaining
            // lore directly.
            if (!line.getString().isBlank()) lore.add(line); // blank lines dropped
        }
        if (!target.island().isEmpty()) {
            RepoStacks.appendLocation(lore, target.islandName(), target.position());
            lore.add(Component.empty());
            lore.add(Component.translatable("skyme.itemList.npc.click")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.YELLOW)));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /** Whether the player is on the target's island, by the loaded graph's island or the current island. */
    public static boolean isOnIsland(NpcTarget target) {
        // Island-less targets never count as present, even if neither island lookup knows the
        // current island.
        if (target.island().isEmpty()) return false;
        return target.island().equals(IslandGraphs.loadedGraphIsland())
            || target.island().equals(IslandGraphs.currentIsland());
    }

    public static void onClick(NpcTarget target) {
        if (target.island().isEmpty()) {
            SkyMe.message(Component.translatable("skyme.itemList.npc.unknownPlace",
                    Component.literal(target.name()).withStyle(ChatFormatting.AQUA))
                .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Clearing first means a click while already on the island also cancels any earlier
        // pending warp.
        pending = null;
        if (isOnIsland(target)) {
            navigate(target);
            return;
        }
        // A fresh pending target starts with no arrival time and no button intent; only the warp
        // button or the warp menu sets that intent.
        arrivedAt = 0;
        viaButton = false;
        pending = target;
        pendingSince = System.currentTimeMillis();
        var message = Component.translatable("skyme.itemList.npc.otherIsland",
                Component.literal(target.name()).withStyle(ChatFormatting.AQUA),
                Component.literal(target.islandName()).withStyle(ChatFormatting.GOLD))
            .withStyle(ChatFormatting.YELLOW);
        if (target.warp() != null) {
            var warp = "/warp " + target.warp();
            message.append(" ").append(Component.translatable("skyme.itemList.npc.warpButton", target.islandName())
                .withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withBold(true)
                    .withClickEvent(new ClickEvent.RunCommand("/skymenav itemwarp"))
                    .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.itemList.npc.warpHover", warp)))));
        }
        SkyMe.message(message);
    }

    public static void navigate(NpcTarget target) {
        var graph = IslandGraphs.currentIslandGraph();
        // With no route graph, the NPC's block coordinates are printed instead, rounded down. For
        // example 12.7, 64.0, -3.2 prints as "12, 64, -4".
        if (graph == null) {
            var pos = target.position();
            SkyMe.message(Component.translatable("skyme.itemList.npc.noMap",
                    Component.literal(target.name()).withStyle(ChatFormatting.AQUA),
                    Component.literal((int) Math.floor(pos.x) + ", " + (int) Math.floor(pos.y) + ", " + (int) Math.floor(pos.z))
                        .withStyle(ChatFormatting.WHITE))
                .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // the enabled NPC node with the target's node name nearest the stored position
        GraphNode best = null;
        if (target.graphNodeName() != null) {
            var bestDistance = Double.MAX_VALUE;
            for (var node : graph.getNodesWithTags(GraphNodeTag.NPC)) {
                // Disabled nodes are skipped. Among same-named nodes, the one nearest the stored
                // position wins, which separates NPCs that share a name.
                if (!node.enabled || !target.graphNodeName().equals(node.cleanName())) continue;
                var distance = node.position.distanceTo(target.position());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = node;
                }
            }
        }
        var name = target.name();
        if (best != null) {
            IslandGraphs.pathFind(best, name, -1, () -> {}, true, () -> true);
        } else {
            // Paths to the raw position when the target has no node name or the loaded graph has
            // no enabled node of that name.
            IslandGraphs.pathFind(target.position(), name, -1, () -> true);
        }
        SkyMe.message(Component.translatable("skyme.itemList.npc.showingWay",
                Component.literal(target.displayName()).withStyle(ChatFormatting.AQUA))
            .withStyle(ChatFormatting.GRAY));
    }

    // test hooks: read the state and press the buttons directly
    public static @Nullable NpcTarget pendingForTesting() { return pending; }
    /**
     * Sets the button intent without sending a warp command, unlike the real button.
     */
    public static void warpButtonForTesting() { viaButton = true; pendingSince = System.currentTimeMillis(); }
    public static boolean viaButtonForTesting() { return viaButton; }
    public static @Nullable NpcTarget offeredForTesting() { return offered; }
    public static void wayButtonForTesting() { wayButton(); }
}
