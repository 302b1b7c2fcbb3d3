/*
 * Builds Dwarven Mines waypoints from place names. Places are merged from the island graph
 * constant and a fixed list. Chat lines with coordinates inside the Mines bounds get a reply: a
 * clickable menu of the nearest unused places, whose buttons run the add command to store a named
 * waypoint. The remove command, or its menu, deletes waypoints by name. Waypoints live only in an
 * insertion-ordered map that is cleared on every server join and drawn each frame through
 * WorldRender. The graph map is replaced whole on each repo reload, and places() merges it with
 * the fixed list on every call, with graph names winning any clash.
 */
package dev.altevo.skyme.features.mining;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Waypoints for the main Dwarven Mines island, the part outside Crystal Hollows.
 * <p>
 * Points of interest come from SkyHanni's island graph of the Dwarven Mines,
 * together with a fixed list of places the graph does not carry.
 */
public final class DwarvenLocationsManager {
    /**
     * Cached once at class load, so every method reads the same client instance and checks its
     * player for null on each use.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();

    /** SkyHanni's island graph for the Dwarven Mines. */
    static final String GRAPH = "island_graphs/DWARVEN_MINES";

    /**
     * Coordinates in chat, such as `X: 134, Y: 193, Z: 200`. The labels and commas
     * are optional.
     */
    static final Pattern COORDS_PATTERN = Pattern.compile(
            "(?i)(?<![\\d-])(?:x:?\\s*)?(-?\\d{1,3}),?\\s+(?:y:?\\s*)?(\\d{1,3}),?\\s+(?:z:?\\s*)?(-?\\d{1,3})(?!\\d)"
    );

    /** How many `[Name]` options a location menu offers before the rest get trimmed. */
    private static final int MENU_SIZE = 8;

    /** The graph's own area names take this colour. */
    private static final int AREA_COLOR = 0xff45bde0;

    /** Colour of waypoints with a name that is not a known place. */
    private static final int CUSTOM_COLOR = 0xff55cdfc;

    /** Place names the graph does not carry, each with its positions. */
    private static final Map<String, Place> SKYBLOCKER_PLACES = new LinkedHashMap<>();

    /**
     * Places read from the island graph, rebuilt on every skyhannidata reload. Only
     * nodes tagged area or small_area, other than "no_area", become places.
     */
    private static Map<String, Place> graphPlaces;

    /**
     * Keyed by the trimmed waypoint name, so adding an existing name replaces its waypoint. Being
     * a LinkedHashMap, a replaced key keeps its first position, and that order is the one the
     * remove menu and rendering follow.
     */
    static final Map<String, LocationWaypoint> waypoints;

    /** The waypoint being looked at, chosen while rendering. */
    private static @Nullable LocationWaypoint focused;

    /**
     * Forces full alpha by setting the top byte, so 0x334cb1 becomes 0xff334cb1. Each block
     * position is turned into its centre, so (4, 127, 307) becomes (4.5, 127.5, 307.5).
     */
    private static void skyblocker(String name, int color, BlockPos... positions) {
        // Calling this again with a name that is already present replaces the earlier entry rather
        // than adding more spots to it.
        SKYBLOCKER_PLACES.put(
                name, new Place(name, 0xff000000 | color, Arrays.stream(positions).map(Vec3::atCenterOf).toList())
        );
    }

    /** A named group of positions in one colour. */
    record Place(String name, int color, List<Vec3> spots) {
        /**
         * Gives the squared distance to the nearest spot, which is enough for sorting because
         * squaring keeps the order. A spot 3 blocks east and 4 blocks south gives 25. A place with
         * no spots gives Double.MAX_VALUE and sorts last.
         */
        double distanceTo(Vec3 pos) {
            return spots.stream().mapToDouble(spot -> spot.distanceToSqr(pos)).min().orElse(Double.MAX_VALUE);
        }
    }

    private DwarvenLocationsManager() {}

    /**
     * Registers the constant before the reload hook, so the first reload can already find GRAPH.
     * The chat listener is an ALLOW hook, but onChat returns true on every path, so it never hides
     * a message.
     */
    public static void init() {
        MiscRepo.registerSkyHanniConstant(GRAPH);
        MiscRepo.onReload(DwarvenLocationsManager::loadGraphPlaces);
        WorldRender.init();
        WorldRender.register(DwarvenLocationsManager::extractRendering);
        ClientReceiveMessageEvents.ALLOW_GAME.register(DwarvenLocationsManager::onChat);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> registerCommands(dispatcher));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
    }

    /** Rebuilds the graph-derived places. The constant may not be on disk yet. */
    static void loadGraphPlaces() {
        // A null constant returns early and leaves the previous places in place, which is the
        // empty map until the first successful load.
        final JsonObject data = MiscRepo.getConstant(GRAPH);
        if (data == null) return;
        try {
            final Map<String, List<Vec3>> nodes = new HashMap<>();
            // Any exception while parsing aborts before graphPlaces is assigned, so a bad graph
            // keeps the last good places instead of a half-built map.
            for (final GraphNode node : Graph.fromJson(data).nodes()) {
                if (node.name == null || node.name.equals("no_area")
                        || !(node.hasTag("area") || node.hasTag("small_area"))) {
                    continue;
                }
                // Several nodes with the same name merge into one place with several spots. The
                // nearest of those spots then decides the place's distance in the menu.
                nodes.computeIfAbsent(node.name, name -> new ArrayList<>()).add(node.position);
            }
            final LinkedHashMap<String, Place> places = new LinkedHashMap<>();
            // The spots lists are made unmodifiable. Because the source is a HashMap, the order of
            // graph places in the result follows hashing, not the order in the file.
            nodes.forEach((name, spots) -> places.put(name, new Place(name, AREA_COLOR, List.copyOf(spots))));
            graphPlaces = places;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Could not read the Dwarven Mines place names from the island graph", e);
        }
    }

    /**
     * Returns a fresh copy on each call, so callers can sort or read it without touching
     * graphPlaces. putIfAbsent lets a graph place override a fixed place of the same name.
     */
    static Map<String, Place> places() {
        final LinkedHashMap<String, Place> places = new LinkedHashMap<>(graphPlaces);
        SKYBLOCKER_PLACES.forEach(places::putIfAbsent);
        return places;
    }

    /** Loose bounds of the Dwarven Mines. */
    static boolean inDwarvenMines(BlockPos pos) {
        // All bounds are inclusive. For example, (0, 128, 150) is inside, while (-300, 128, 150)
        // fails the X check and is ignored.
        return pos.getX() >= -250 && pos.getX() <= 250
                && pos.getZ() >= -250 && pos.getZ() <= 600
                && pos.getY() >= 0 && pos.getY() <= 260;
    }

    /**
     * Does nothing unless the message is real chat (not the action bar), the player is on the
     * Mines island, and both the waypoints and find-in-chat settings are on.
     */
    static boolean onChat(Component message, boolean overlay) {
        if (overlay || !MiningUtil.isInDwarvenMinesIsland() || !MiningUtil.config().dwarvenWaypoints.enabled
                || !MiningUtil.config().dwarvenWaypoints.findInChat) return true;

        final String text = ChatFormatting.stripFormatting(message.getString());
        try {
            // A line with no colon cannot hold a sender prefix followed by a payload, so it is
            // skipped before any splitting.
            if (text == null || !text.contains(":")) return true;
            // Our own messages echo back through this listener. Without this guard,
            // a location menu would itself be read as a posted location.
            if (text.startsWith(SkyMe.prefix().getString())) return true;
            // Splitting at the first colon only drops the sender part. For example, "[MVP+] Name:
            // x: 10, y: 120, z: 300" leaves " x: 10, y: 120, z: 300", which matches as 10, 120,
            // 300.
            final String payload = text.split(":", 2)[1];
            final Matcher matcher = COORDS_PATTERN.matcher(payload);
            // Only the first coordinate triple in a line is used.
            if (!matcher.find()) return true;
            // The pattern allows at most three digits per group, so parseInt cannot overflow here.
            // Y never carries a minus sign.
            final BlockPos pos = new BlockPos(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))
            );
            // Coordinates outside the Mines bounds, such as an X of 500, produce no menu.
            if (!inDwarvenMines(pos) || CLIENT.player == null) return true;
            // This reply is prefixed with SkyMe.prefix(), which is what the prefix guard above
            // relies on to skip it when it echoes back.
            CLIENT.player.sendSystemMessage(getLocationMenu(pos));
        } catch (Exception e) {
            // A malformed message must never propagate out of the chat listener.
            SkyMe.LOGGER.error("[SkyMe] Could not read coordinates from a Dwarven Mines chat message", e);
        }
        return true;
    }

    /** Offers `[Place]` buttons for posted {@code pos}, the places nearest to it, then a custom name. */
    static Component getLocationMenu(BlockPos pos) {
        final String coords = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        final Vec3 center = Vec3.atCenterOf(pos);
        final MutableComponent menu = Component.empty();
        // Places already used as waypoint names are left out. The rest are sorted by squared
        // distance to the block centre, and at most MENU_SIZE of them are kept.
        places().values().stream()
                .filter(place -> !waypoints.containsKey(place.name()))
                .sorted(Comparator.comparingDouble(place -> place.distanceTo(center)))
                .limit(MENU_SIZE)
                .forEach(place ->
                        menu.append(Component.literal("[" + place.name() + "]").withColor(place.color())
                                .withStyle(style -> style
                                        .withClickEvent(new ClickEvent.RunCommand(
                                                "/skyme miningWaypoints add " + coords + " " + place.name()
                                        ))
                                        .withHoverEvent(new HoverEvent.ShowText(
                                                Component.translatable("skyme.mining.crystalsWaypoints.hover.add")
                                                        .withColor(place.color())
                                        ))
                                )));
        // The custom button only suggests the command, with the coordinates filled in and the name
        // left for the player to type. It is always appended after the place buttons.
        menu.append(Component.literal("[").append(Component.translatable("skyme.mining.dwarvenWaypoints.custom")).append("]")
                .withStyle(style -> style.withColor(CUSTOM_COLOR)
                        .withClickEvent(new ClickEvent.SuggestCommand("/skyme miningWaypoints add " + coords + " "))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.mining.dwarvenWaypoints.custom.hover")))));
        return SkyMe.prefix().append(
                Component.translatable("skyme.mining.crystalsWaypoints.markLocation", coords, menu));
    }

    /**
     * The name arguments are greedy strings, so names with spaces work. That is why each one sits
     * last in its branch.
     */
    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(
                literal("skyme")
                        .then(literal("miningWaypoints")
                                .then(literal("add")
                                        .executes(context -> {
                                            // Used alone, "add" builds the menu from the player's
                                            // own block position rather than from posted
                                            // coordinates.
                                            if (CLIENT.player == null) return 0;
                                            CLIENT.player.sendSystemMessage(getLocationMenu(CLIENT.player.blockPosition()));
                                            return 1;
                                        })
                                        .then(argument("x", IntegerArgumentType.integer()).then(
                                                argument("y", IntegerArgumentType.integer()).then(
                                                        argument("z", IntegerArgumentType.integer()).then(
                                                                argument("name", StringArgumentType.greedyString())
                                                                        .suggests((ctx, builder) ->
                                                                                SharedSuggestionProvider.suggest(places().keySet(), builder))
                                                                        .executes(context -> add(
                                                                                StringArgumentType.getString(context, "name"),
                                                                                new BlockPos(
                                                                                        IntegerArgumentType.getInteger(context, "x"),
                                                                                        IntegerArgumentType.getInteger(context, "y"),
                                                                                        IntegerArgumentType.getInteger(context, "z")
                                                                                )
                                                                        ))
                                                        )
                                                )
                                        ))
                                )
                                .then(literal("remove")
                                        .executes(context -> {
                                            if (CLIENT.player == null) return 0;
                                            CLIENT.player.sendSystemMessage(getRemoveMenu());
                                            return 1;
                                        })
                                        .then(argument("name", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(waypoints.keySet(), builder))
                                                .executes(context -> remove(StringArgumentType.getString(context, "name")))
                                        )
                                )
                        )
        );
    }

    /**
     * Any integer coordinates are accepted here, since the Mines bounds apply only to chat
     * detection. A blank name returns 0 and changes nothing. A known place name takes that place's
     * colour, and any other name gets CUSTOM_COLOR.
     */
    static int add(String name, BlockPos pos) {
        final String trimmed = name.strip();
        if (trimmed.isEmpty()) return 0;
        final Place place = places().get(trimmed);
        final int color = place != null ? place.color() : CUSTOM_COLOR;
        waypoints.put(trimmed, new LocationWaypoint(trimmed, color, pos));
        SkyMe.message(
                Component.translatable(
                        "skyme.mining.crystalsWaypoints.addedWaypoint",
                        Component.literal(trimmed).withColor(color), pos.getX(), pos.getY(), pos.getZ()
                )
        );
        return 1;
    }

    /**
     * Returns 1 even when no waypoint had that name; the failure is reported only through the red
     * chat message.
     */
    private static int remove(String name) {
        final LocationWaypoint removed = waypoints.remove(name.strip());
        if (removed == null) {
            SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.removeFail").withStyle(ChatFormatting.RED));
        } else {
            SkyMe.message(
                    Component.translatable("skyme.mining.crystalsWaypoints.removeSuccess").withStyle(ChatFormatting.GREEN)
                            .append(Component.literal(removed.locationName()).withColor(removed.color()))
            );
        }
        return 1;
    }

    /**
     * Each button runs "remove" with the stored name. Because that name was trimmed when added, it
     * matches the key exactly.
     */
    private static Component getRemoveMenu() {
        final MutableComponent menu = SkyMe.prefix();
        if (waypoints.isEmpty()) {
            return menu.append(Component.translatable("skyme.mining.crystalsWaypoints.noActive").withStyle(ChatFormatting.RED));
        }
        menu.append(Component.translatable("skyme.mining.crystalsWaypoints.hover.remove").append(": "));
        for (final LocationWaypoint waypoint : waypoints.values()) {
            menu.append(Component.literal("[" + waypoint.locationName() + "]").withColor(waypoint.color())
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent.RunCommand(
                                    "/skyme miningWaypoints remove " + waypoint.locationName()
                            ))
                            .withHoverEvent(new HoverEvent.ShowText(
                                    Component.translatable("skyme.mining.crystalsWaypoints.hover.remove")
                                            .withColor(waypoint.color())
                            ))
                    ));
        }
        return menu;
    }

    /**
     * Clearing focused on every frame means it never holds a waypoint from an earlier frame once
     * waypoints are emptied or the feature is turned off.
     */
    private static void extractRendering(WorldRender render) {
        focused = null;
        if (waypoints.isEmpty() || !MiningUtil.config().dwarvenWaypoints.enabled || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        // This setting is read from the Crystal Hollows waypoint config, so both waypoint sets
        // share it.
        if (!MiningUtil.config().crystalsWaypoints.namesOnlyWhenLookedAt) {
            for (LocationWaypoint waypoint : waypoints.values()) waypoint.extractRendering(render);
            return;
        }
        // The waypoint picked from the camera position and facing is the only one drawn with its
        // highlight flag set.
        focused = LocationWaypoint.focused(waypoints.values(), WorldRender.camera().position(),
                WorldRender.camera().forwardVector());
        for (LocationWaypoint waypoint : waypoints.values()) waypoint.extractCompact(render, waypoint == focused);
    }

    /**
     * Runs on every join, so waypoints never carry over between servers or lobbies.
     */
    private static void reset() {
        waypoints.clear();
        focused = null;
    }

    // Testing hooks.

    public static Map<String, LocationWaypoint> waypointsForTesting() {return waypoints;}

    public static @Nullable LocationWaypoint focusedForTesting() {return focused;}

    public static void onChatForTesting(Component message) {onChat(message, false);}

    public static Component menuForTesting(BlockPos pos) {return getLocationMenu(pos);}

    /**
     * Counts the merged set, so a graph place that shares a name with a fixed place is counted
     * once.
     */
    public static int placeCountForTesting() {return places().size();}

    public static void reloadPlacesForTesting() {loadGraphPlaces();}

    public static void resetForTesting() {reset();}

    static {
        // Places the island graph does not carry.
        skyblocker("Aquamarine", 0x334cb1, new BlockPos(20, 136, 370), new BlockPos(-14, 132, 386), new BlockPos(6, 137, 411), new BlockPos(50, 117, 302));
        // Each call stores one place. With several positions, the one nearest to posted
        // coordinates decides where the place sorts in the menu.
        skyblocker("Onyx", 0x191919, new BlockPos(4, 127, 307), new BlockPos(-3, 139, 434), new BlockPos(77, 118, 411), new BlockPos(-68, 130, 404));
        skyblocker("Peridot", 0x667f33, new BlockPos(66, 144, 284), new BlockPos(94, 154, 284), new BlockPos(-62, 147, 303), new BlockPos(-77, 119, 283), new BlockPos(87, 122, 394), new BlockPos(-73, 122, 456));
        skyblocker("Citrine", 0x664c33, new BlockPos(-86, 143, 261), new BlockPos(74, 150, 327), new BlockPos(63, 137, 343), new BlockPos(38, 119, 386), new BlockPos(55, 150, 400), new BlockPos(-45, 127, 415), new BlockPos(-60, 144, 424), new BlockPos(-54, 132, 410));
        skyblocker("Base Camp", 0x983333, new BlockPos(-7, 126, 229));
        skyblocker("Glacite Walker", 0x45bde0, new BlockPos(0, 128, 150));
    }

    static {
        // This block runs after the one above. Starting graphPlaces as an empty map lets places()
        // work before any reload, since copying a null map into a LinkedHashMap would throw.
        graphPlaces = Map.of();
        waypoints = new LinkedHashMap<>();
        focused = null;
    }
}
