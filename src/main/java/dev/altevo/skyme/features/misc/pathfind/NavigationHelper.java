/*
 * Registers the /smnavigate, /smnav and /skymenav client commands and turns a search into a list
 * of places on the current island, taken from the island graph, the NEU NPC list and the known
 * Crystal Hollows places, sorted by walking distance. A search runs calculateDistances, then
 * calculateNames, then either starts navigation at once or stores the list and shows it as a
 * paged, clickable chat message through display. Each clickable part runs a hidden /skymenav
 * subcommand carrying listId, so clicks from an older list are refused. All state lives in static
 * fields: the last list, title, search and id, the last chat line sent, and a cache of the
 * player's current area.
 */
package dev.altevo.skyme.features.misc.pathfind;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.mining.CrystalsLocation;
import dev.altevo.skyme.features.mining.CrystalsLocationsManager;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphNodeTag;
import dev.altevo.skyme.util.graph.GraphUtils;
import dev.altevo.skyme.util.graph.IslandGraphs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Finds a place to go to on the island using {@code /smnav} and shows the way to it. */
public final class NavigationHelper {
	/**
	 * Returned by graphArea when no area is known, and also matched against node names: nodes
	 * named this way never appear in results or suggestions.
	 */
	public static final String NO_AREA = "no_area";
	private static final int MAX_PER_PAGE = 15;

	/**
	 * The message sendReplacing added last; it is removed from chat before the next one is added,
	 * so at most one of these messages stays visible.
	 */
	@Nullable private static Component lastLine = null;
	/**
	 * Raised each time a new list is stored; click commands embed it and pick and navpage compare
	 * it, so a click on an older list is ignored or refused.
	 */
	private static int listId = 0;
	private static List<Target> lastList = List.of();
	private static String lastTitle = "";
	private static String lastSearch = "";
	/**
	 * These three fields cache graphArea's result; the name is reused while the graph and the
	 * closest node stay the same.
	 */
	@Nullable private static Graph areaGraph = null;
	@Nullable private static GraphNode areaClosestNode = null;
	private static String areaName = NO_AREA;

	private NavigationHelper() {
	}

	/**
	 * A place to go to. calculateDistances fills only one source: a graph node, an NPC, or a
	 * Crystal Hollows place together with its spot. Distance is the estimated walk from the
	 * player.
	 */
	public record Target(String name, @Nullable GraphNode node, NeuNpcTargets.@Nullable Npc npc,
						 @Nullable CrystalsLocation crystalsPlace, @Nullable Vec3 spot, GraphNodeTag tag, double distance) {
		/**
		 * Prefers the node, then the NPC; for Crystal Hollows targets the spot is the only
		 * position set.
		 */
		public Vec3 location() {
			if (this.node != null) return this.node.position;
			if (this.npc != null) return this.npc.position();
			return this.spot;
		}
	}

	/**
	 * Must run once at startup so the commands exist; the graph and the navigate-all command are
	 * initialised first.
	 */
	public static void init() {
		IslandGraphs.init();
		NavigateAllCommand.init();
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			var root = dispatcher.register(command("smnavigate"));
			// Redirecting shares the subcommands of /smnavigate, but the bare /smnav needs its own
			// executes to list every place.
			dispatcher.register(ClientCommands.literal("smnav").redirect(root).executes(context -> {
				safe(() -> runCommand("", true));
				return 1;
			}));
			// These subcommands are run by the click events built in entry, pageArrow and
			// sendNavigateMessageWithContent, not typed by hand.
			dispatcher.register(ClientCommands.literal("skymenav")
				.then(ClientCommands.literal("navpick").then(ClientCommands.argument("list", IntegerArgumentType.integer())
					.then(ClientCommands.argument("index", IntegerArgumentType.integer(0)).executes(context -> {
						int list = IntegerArgumentType.getInteger(context, "list");
						int index = IntegerArgumentType.getInteger(context, "index");
						safe(() -> pick(list, index));
						return 1;
					}))))
				.then(ClientCommands.literal("navpage").then(ClientCommands.argument("list", IntegerArgumentType.integer())
					.then(ClientCommands.argument("page", IntegerArgumentType.integer(1)).executes(context -> {
						int list = IntegerArgumentType.getInteger(context, "list");
						int page = IntegerArgumentType.getInteger(context, "page");
						safe(() -> {
							// A page request from an older list is dropped without a message.
							if (list == listId) display(page);
						});
						return 1;
					}))))
				.then(ClientCommands.literal("navback")
					.executes(context -> {
						safe(() -> goBack(""));
						return 1;
					})
					.then(ClientCommands.argument("search", StringArgumentType.greedyString()).executes(context -> {
						String search = StringArgumentType.getString(context, "search");
						safe(() -> goBack(search));
						return 1;
					}))));
		});
	}

	private static LiteralArgumentBuilder<FabricClientCommandSource> command(String literal) {
		return ClientCommands.literal(literal)
			.executes(context -> {
				safe(() -> runCommand("", true));
				return 1;
			})
			.then(ClientCommands.literal("stop").executes(context -> {
				IslandGraphs.manualCancel();
				return 1;
			}))
			.then(ClientCommands.literal("cancel").executes(context -> {
				IslandGraphs.manualCancel();
				return 1;
			}))
			.then(ClientCommands.argument("search", StringArgumentType.greedyString())
				.suggests((context, builder) -> SharedSuggestionProvider.suggest(getNames(), builder))
				.executes(context -> {
					String search = StringArgumentType.getString(context, "search");
					safe(() -> onSearch(search));
					return 1;
				}));
	}

	/**
	 * Wraps every command body so an exception is logged and the player sees a short error instead
	 * of the command failing.
	 */
	private static void safe(Runnable command) {
		try {
			command.run();
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] /smnav failed", e);
			SkyMe.message(Component.literal("§cSomething went wrong while finding the way, see the log."));
		}
	}

	/**
	 * Three numbers separated by single spaces, such as "10 64.5 -3", navigate to that exact
	 * point. Any other input has its formatting codes stripped and is lower-cased, because
	 * calculateDistances matches it against lower-cased names with contains.
	 */
	private static void onSearch(String input) {
		Matcher m = COORDS.matcher(input.trim());
		if (m.matches()) {
			Vec3 spot = new Vec3(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
			if (IslandGraphs.currentIslandGraph() == null) {
				SkyMe.message(Component.literal("§cThere's no route map for this island."));
				return;
			}
			IslandGraphs.pathFind(spot, "Custom Goal", -1, () -> true);
			sendReplacing(SkyMe.prefix().append(Component.literal("§eShowing the way to your spot at §f" + format(spot.x) + " " + format(spot.y) + " " + format(spot.z))));
			return;
		}
		runCommand(stripColor(input).toLowerCase(Locale.ROOT), true);
	}

	/**
	 * Each number takes an optional minus, digits and an optional fraction; a plus sign, a leading
	 * dot or extra spaces make the input a name search instead.
	 */
	private static final Pattern COORDS = Pattern.compile("^(-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?)$");

	/**
	 * Whole values print without a fraction, so 64.0 gives "64" while 64.5 stays "64.5".
	 */
	private static String format(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	private static String stripColor(String s) {
		String stripped = ChatFormatting.stripFormatting(s);
		return stripped != null ? stripped : s;
	}

	private static boolean allowInstantNavigation() {
		return SkyMeConfigManager.get().crimsonStorage.pathfind.allowInstantNavigation;
	}

	/**
	 * With offerList set and instant navigation allowed, an exact name match wins; otherwise a
	 * one-place result is navigated to at once. A name matches when its text before " §7(" (the
	 * kind suffix) equals the search, ignoring case. Every other case stores the list and shows
	 * page 1.
	 */
	static void runCommand(String search, boolean offerList) {
		Map<Target, Double> raw = calculateDistances(search);
		List<Target> list = calculateNames(raw);
		String title = search.isBlank() ? "Places on this island" : "Places matching \"" + search + "\"";
		if (offerList && allowInstantNavigation()) {
			Target exact = null;
			for (Target target : list) {
				if (substringBefore(target.name(), " §7(").equalsIgnoreCase(search)) {
					exact = target;
					break;
				}
			}
			Target only = exact != null ? exact : list.size() == 1 ? list.getFirst() : null;
			if (only != null) {
				navigate(only);
				sendNavigateMessageWithContent(exact != null ? "§7That's an exact match, showing the way to §r" + only.name() : "§7Only one place matches, showing the way to §r" + only.name(), search);
				return;
			}
		}
		// The id is raised before display so the page arrows and entries carry the new id.
		listId++;
		lastList = list;
		lastTitle = title;
		NavigationHelper.lastSearch = search;
		display(1);
	}

	private static String substringBefore(String s, String token) {
		int idx = s.indexOf(token);
		return idx < 0 ? s : s.substring(0, idx);
	}

	/**
	 * Graph nodes are routed to the node itself; NPC and Crystal Hollows targets are routed to
	 * their position.
	 */
	private static void navigate(Target target) {
		if (target.node != null) {
			IslandGraphs.pathFind(target.node, target.name, -1, () -> {
			}, true, () -> true);
		} else {
			IslandGraphs.pathFind(target.location(), target.name, -1, () -> true);
		}
	}

	private static void pick(int list, int index) {
		// The index argument is at least 0, so only the upper bound and the list id need checking
		// here.
		if (list != listId || index >= lastList.size()) {
			SkyMe.message(Component.literal("§cThat list is outdated, run §e/smnav §cagain."));
			return;
		}
		Target target = lastList.get(index);
		navigate(target);
		sendNavigateMessageWithContent("§7Showing the way to §r" + target.name + "§7. ", lastSearch);
	}

	/**
	 * Stops the current route and lists again with the same search; offerList is false so the list
	 * is always shown and no place is picked at once.
	 */
	private static void goBack(String search) {
		IslandGraphs.stopNavigation();
		runCommand(search, false);
	}

	/**
	 * The whole message is clickable and runs navback with the original search, letting the player
	 * return to the same list.
	 */
	private static void sendNavigateMessageWithContent(String text, String search) {
		MutableComponent message = Component.literal(text);
		String cmd = search.isEmpty() ? "/skymenav navback" : "/skymenav navback " + search;
		message.withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand(cmd))
			.withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to stop the route and pick another place"))));
		sendReplacing(message);
	}

	/**
	 * Sorts by distance and keeps the first target per display name, so when names repeat the
	 * nearest one is kept. Nodes named NO_AREA or named like the area the player stands in are
	 * skipped. The returned list cannot be changed.
	 */
	private static List<Target> calculateNames(Map<Target, Double> raw) {
		List<Map.Entry<Target, Double>> list = new ArrayList<>(raw.entrySet());
		list.sort(Map.Entry.comparingByValue());
		String area = graphArea();
		Map<String, Target> names = new LinkedHashMap<>();
		for (Map.Entry<Target, Double> entry : list) {
			Target target = entry.getKey();
			if (target.node != null && (NO_AREA.equals(target.node.name) || (target.node.name != null && target.node.name.equals(area)))) continue;
			if (names.containsKey(target.name)) continue;
			names.put(target.name, target);
		}
		return List.copyOf(names.values());
	}

	/**
	 * Returns an empty map when there is no graph or no node near the player. Distances come from
	 * one shortest-path pass starting at the player's node; a node missing from that map counts as
	 * 0. Graph nodes need to be enabled, have a clean name and a single-navigation tag. An empty
	 * search matches every name.
	 */
	private static Map<Target, Double> calculateDistances(String search) {
		Graph graph = IslandGraphs.currentIslandGraph();
		GraphNode playerNode = IslandGraphs.closestNode();
		if (graph == null || playerNode == null) return Map.of();
		var distMap = GraphUtils.findAllShortestDistances(playerNode);
		Map<GraphNode, Double> dists = distMap.distances();
		Map<Target, Double> results = new LinkedHashMap<>();
		for (GraphNode node : graph.nodes()) {
			if (!node.enabled) continue;
			String name = node.cleanName();
			if (name == null) continue;
			GraphNodeTag tag = firstAllowedTag(node);
			if (tag == null || !name.toLowerCase(Locale.ROOT).contains(search)) continue;
			double distance = dists.getOrDefault(node, 0.0);
			Target target = new Target(name + " §7(" + tag.displayName + "§7)", node, null, null, null, tag, distance);
			results.put(target, distance);
		}
		for (NeuNpcTargets.Npc npc : NeuNpcTargets.missingFor(graph, IslandGraphs.loadedGraphIsland())) {
			if (!npc.name().toLowerCase(Locale.ROOT).contains(search)) continue;
			GraphNode nearest = graph.getNearestNode(npc.position());
			// NPCs off the graph get the path distance to their nearest node plus the straight
			// line from it: a node 40 blocks away by path with the NPC 5 blocks beyond gives 45.
			double distance = dists.getOrDefault(nearest, 0.0) + nearest.position.distanceTo(npc.position());
			Target target = new Target(npc.name() + " §7(" + GraphNodeTag.NPC.displayName + "§7)", null, npc, null, null, GraphNodeTag.NPC, distance);
			results.put(target, distance);
		}
		for (var entry : CrystalsLocationsManager.knownPlaces().entrySet()) {
			CrystalsLocation place = entry.getKey();
			if (!place.getName().toLowerCase(Locale.ROOT).contains(search)) continue;
			var block = entry.getValue();
			Vec3 spot = Vec3.atBottomCenterOf(block);
			GraphNode nearest = graph.getNearestNode(spot);
			double distance = dists.getOrDefault(nearest, 0.0) + nearest.position.distanceTo(spot);
			GraphNodeTag placeTag = crystalsTag(place);
			Target target = new Target(place.getName() + " §7(" + placeTag.displayName + "§7)", null, null, place, spot, placeTag, distance);
			results.put(target, distance);
		}
		return results;
	}

	/**
	 * Maps each Crystal Hollows place to the kind shown in lists; any place not listed counts as
	 * an area.
	 */
	static GraphNodeTag crystalsTag(CrystalsLocation place) {
		return switch (place) {
			case KING_YOLKAR, ODAWA, XALX -> GraphNodeTag.NPC;
			case CORLEONE, KEY_GUARDIAN -> GraphNodeTag.POI;
			case FAIRY_GROTTO, DRAGONS_LAIR -> GraphNodeTag.SMALL_AREA;
			default -> GraphNodeTag.AREA;
		};
	}

	/**
	 * Returns the first of the node's tags, in the node's own order, that allows single
	 * navigation; null keeps the node out of lists and suggestions.
	 */
	@Nullable
	private static GraphNodeTag firstAllowedTag(GraphNode node) {
		for (GraphNodeTag tag : node.tags()) {
			if (GraphNodeTag.SINGLE_NAVIGATION_TAGS.contains(tag)) return tag;
		}
		return null;
	}

	/**
	 * Finds the named AREA or SMALL_AREA node with the cheapest path from the player's closest
	 * node; on equal costs the first one met is kept. The graph is compared by identity and the
	 * node with equals, so the search only reruns after the player moves to a different node or
	 * the graph changes.
	 */
	public static String graphArea() {
		Graph graph = IslandGraphs.currentIslandGraph();
		GraphNode closest = IslandGraphs.closestNode();
		if (graph == null || closest == null) return NO_AREA;
		if (graph == areaGraph && closest.equals(areaClosestNode)) {
			return areaName;
		}

		Map<GraphNode, Double> paths = GraphUtils.findFastestPaths(graph, closest, node -> node.hasTag(GraphNodeTag.AREA) || node.hasTag(GraphNodeTag.SMALL_AREA));
		String closestNodeName = null;
		double smallest = Double.MAX_VALUE;
		for (Map.Entry<GraphNode, Double> entry : paths.entrySet()) {
			if (entry.getKey().name == null) continue;
			if (entry.getValue() < smallest) {
				smallest = entry.getValue();
				closestNodeName = entry.getKey().name;
			}
		}
		areaGraph = graph;
		areaClosestNode = closest;
		areaName = closestNodeName != null ? closestNodeName : NO_AREA;
		return areaName;
	}

	/**
	 * Feeds command suggestions: unsorted, with possible duplicate names, and with NPCs and
	 * Crystal Hollows places added without the area filter used for graph nodes.
	 */
	private static List<String> getNames() {
		Graph graph = IslandGraphs.currentIslandGraph();
		if (graph == null) return List.of();
		String area = graphArea();
		List<String> names = new ArrayList<>();
		graph.filterByActive(node -> isValidAreaNode(node, area)).forEach(node -> {
			String name = node.cleanName();
			if (name != null) names.add(name);
		});
		for (NeuNpcTargets.Npc npc : NeuNpcTargets.missingFor(graph, IslandGraphs.loadedGraphIsland())) {
			names.add(npc.name());
		}
		for (CrystalsLocation place : CrystalsLocationsManager.knownPlaces().keySet()) {
			names.add(place.getName());
		}
		return names;
	}

	/**
	 * Accepts named nodes with a single-navigation tag, except NO_AREA nodes and the area the
	 * player is already in.
	 */
	private static boolean isValidAreaNode(GraphNode node, String area) {
		String name = node.name;
		if (name == null) return false;
		if (name.equals(NO_AREA)) return false;
		if (name.equals(area)) return false;
		return firstAllowedTag(node) != null;
	}

	/**
	 * Pages are the size divided by 15, rounded up: 31 places make 3 pages, and a request for page
	 * 5 shows page 3 with index 30 only. An empty list gives 0 pages and shows the "nothing
	 * matches" line. Entries get their index in the whole list, so navpick works from any page.
	 */
	private static void display(int page) {
		List<Target> list = NavigationHelper.lastList;
		int pages = (list.size() + MAX_PER_PAGE - 1) / MAX_PER_PAGE;
		int current = pages == 0 ? 0 : Math.min(page, pages);

		MutableComponent out = Component.empty();
		out.append(divider()).append("\n");
		out.append(center(Component.literal("§6" + lastTitle))).append("\n");
		if (pages > 1) {
			MutableComponent nav = Component.empty();
			if (current > 1) nav.append(pageArrow("§6§l<<", current - 1)).append(" ");
			nav.append("§6(Page " + current + " of " + pages + ")");
			if (current < pages) nav.append(" ").append(pageArrow("§6§l>>", current + 1));
			out.append(center(nav)).append("\n");
		}
		out.append(divider()).append("\n");
		if (!list.isEmpty()) {
			int from = (current - 1) * MAX_PER_PAGE;
			int to = Math.min(current * MAX_PER_PAGE, list.size());
			for (int i = from; i < to; i++) {
				out.append(entry(list.get(i), i)).append("\n");
			}
		} else {
			out.append("\n").append(center(Component.literal("§cNothing here matches."))).append("\n\n");
		}
		out.append(divider());
		sendReplacing(out);
	}

	private static Component pageArrow(String label, int page) {
		return Component.literal(label).withStyle(style -> style
			.withClickEvent(new ClickEvent.RunCommand("/skymenav navpage " + listId + " " + page))
			.withHoverEvent(new HoverEvent.ShowText(Component.literal("§eShow page " + page))));
	}

	/**
	 * The shown distance is rounded to one decimal; NPC and Crystal Hollows targets add a hover
	 * note that the route ends with a straight piece.
	 */
	private static Component entry(Target target, int index) {
		double distance = roundTo1(target.distance);

		StringBuilder hover = new StringBuilder()
			.append("§7Place: §r").append(target.name).append("\n")
			.append("§7Kind: §r").append(target.tag.displayName).append("\n")
			.append("§7Walk: §e").append(distance).append(" blocks");
		if (target.npc != null) {
			hover.append("\n§8Not on SkyHanni's map; from the NEU NPC list. The line ends with a straight piece.");
		}
		if (target.crystalsPlace != null) {
			hover.append("\n§8Found in this lobby (Crystal Hollows waypoints). The line ends with a straight piece.");
		}
		hover.append("\n§eClick to show the way");
		return Component.literal(target.name + " §e" + distance)
			.withStyle(style -> style
				.withClickEvent(new ClickEvent.RunCommand("/skymenav navpick " + listId + " " + index))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal(hover.toString()))));
	}

	/**
	 * Rounds to one decimal through rint, so 12.34 becomes 123.4, then 123, then 12.3.
	 */
	private static double roundTo1(double value) {
		return Math.rint(value * 10) / 10;
	}

	/**
	 * Repeats dashes until they fill the chat width; both Math.max calls keep the count and the
	 * divisor at least 1.
	 */
	private static Component divider() {
		Font font = Minecraft.getInstance().font;
		String frame = "-".repeat(Math.max(1, chatWidth() / Math.max(1, font.width("-"))));
		return Component.literal(frame).withStyle(ChatFormatting.BLUE, ChatFormatting.STRIKETHROUGH);
	}

	/**
	 * Pads with spaces to half the free width: a 320-wide chat, a 100-wide line and 4-wide spaces
	 * give 110 / 4 = 27 spaces.
	 */
	private static Component center(Component line) {
		Font font = Minecraft.getInstance().font;
		int free = Math.max(0, chatWidth() - font.width(line));
		int spaceWidth = Math.max(1, font.width(" "));
		return Component.empty().append(" ".repeat(free / 2 / spaceWidth)).append(line);
	}

	/**
	 * Dividing the pixel width by the chat scale gives the width in unscaled font units, which is
	 * what font.width measures; a scale of 0 leaves the width unchanged.
	 */
	private static int chatWidth() {
		Minecraft mc = Minecraft.getInstance();
		double scale = mc.options.chatScale().get();
		int width = ChatComponent.getWidth(mc.options.chatWidth().get());
		return scale > 0 ? (int) Math.floor(width / scale) : width;
	}

	/**
	 * Does nothing without a player, and then lastLine is not replaced. Otherwise every chat
	 * message equal to the previous line is removed before the new one is added.
	 */
	private static void sendReplacing(Component line) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		ChatComponent chat = mc.gui.hud.getChat();
		var previous = lastLine;
		if (previous != null) {
			ChatPatchesHooks.removeMessages(chat, m -> ChatPatchesHooks.isMessage(m.content(), previous), Integer.MAX_VALUE);
		}
		lastLine = line;
		chat.addClientSystemMessage(line);
	}

	/**
	 * These accessors expose the static state so tests can check it.
	 */
	public static List<Target> lastListForTesting() {
		return lastList;
	}

	public static int listIdForTesting() {
		return listId;
	}

	@Nullable
	public static Component lastLineForTesting() {
		return lastLine;
	}
}
