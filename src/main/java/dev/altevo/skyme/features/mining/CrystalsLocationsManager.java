/*
 * Keeps one lobby's Crystal Hollows place rows and their waypoints, fed from four sources. tick
 * marks a place when the area name says the player is in it, and onChat offers a menu to mark
 * coordinates seen in chat. addShared and addRemembered take places from CrystalsSync, and the
 * /skyme crystalsPlaces commands add, remove and share by hand. places and activeWaypoints always
 * change together through putPlace and deletePlace. Everything is cleared on joining a server, and
 * drawing merges these waypoints with CrystalsWaypointList's entrances and custom points.
 */
package dev.altevo.skyme.features.mining;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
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

import org.jspecify.annotations.Nullable;

/**
 * Waypoints for the Crystal Hollows places: found by walking into them, posted in chat, shared by
 * other players, or added by hand. Owns the place rows that the waypoint list shows and draws
 * them with the list's entrances and custom points.
 */
public final class CrystalsLocationsManager {
    private static final Minecraft CLIENT = Minecraft.getInstance();

    /** One place row; {@code ownFind} is where the player found it, null when it came from elsewhere. */
    public record PlaceState(String key, String label, BlockPos pos, int color, boolean verified,
                             boolean shared, @Nullable BlockPos ownFind) {
    }

    /** Place rows by key (the place's name for known places), in the order they were added. */
    private static final Map<String, PlaceState> places = new LinkedHashMap<>();

    /** The drawn waypoint of each place row, by the same key. */
    public static final Map<String, LocationWaypoint> activeWaypoints = new LinkedHashMap<>();

    /** CrystalsSync runs every 40 ticks, as its poll counter expects. */
    private static final int SYNC_TICKS = 40;
    /**
     * Counts every client tick from init on, in the hollows or not, so the sync keeps its 40-tick
     * rhythm.
     */
    private static int ticks = 0;
    /**
     * Set by the all-found alert so it fires once; reset clears it for the next lobby.
     */
    private static boolean allFoundAnnounced = false;

    private CrystalsLocationsManager() {}

    /**
     * CrystalsWaypointList and WorldRender are set up before the render callback that uses them is
     * registered.
     */
    public static void init() {
        CrystalsWaypointList.init();
        WorldRender.init();
        WorldRender.register(CrystalsLocationsManager::extractRendering);
        ClientReceiveMessageEvents.ALLOW_GAME.register(CrystalsLocationsManager::onChat);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> registerCommands(dispatcher));
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        // Places belong to one lobby and are dropped on every join.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
    }

    /** Loose bounds of the Crystal Hollows, inclusive. */
    public static boolean checkInCrystals(BlockPos pos) {
        // x and z must both lie in 202..823 and y in 31..188; onChat offers no menu for
        // coordinates outside.
        return pos.getX() >= 202 && pos.getX() <= 823
                && pos.getZ() >= 202 && pos.getZ() <= 823
                && pos.getY() >= 31 && pos.getY() <= 188;
    }

    public static Collection<PlaceState> placeStates() {
        // A copy, so callers can't change the rows through it and can iterate while rows change.
        return List.copyOf(places.values());
    }

    public static @Nullable PlaceState placeState(String key) {
        return places.get(key);
    }

    public static void putPlace(PlaceState place) {
        // Replaces any row with the same key and builds a fresh waypoint, so both maps stay in
        // step.
        places.put(place.key(), place);
        activeWaypoints.put(place.key(), new LocationWaypoint(place.key(), place.label(), place.color(), place.pos()));
    }

    public static void deletePlace(String key) {
        // Removing a key that isn't there changes nothing.
        places.remove(key);
        activeWaypoints.remove(key);
    }

    /** Every known place that is one of the named places, with its position. */
    public static Map<CrystalsLocation, BlockPos> knownPlaces() {
        Map<CrystalsLocation, BlockPos> known = new EnumMap<>(CrystalsLocation.class);
        for (PlaceState place : places.values()) {
            // A row whose key isn't a place name maps to UNKNOWN and is left out.
            CrystalsLocation location = CrystalsLocation.fromName(place.key());
            if (location != CrystalsLocation.UNKNOWN) known.put(location, place.pos());
        }
        return known;
    }

    public static boolean isOwnFind(CrystalsLocation place) {
        // Rows from tick, and remembered rows that weren't shared, carry ownFind; shared and
        // hand-added rows return false.
        PlaceState state = places.get(place.getName());
        return state != null && state.ownFind() != null;
    }

    /** A place heard from the service; false when the place is already marked. */
    public static boolean addShared(CrystalsLocation place, BlockPos pos) {
        // Same as the three-argument form with viaSkyblocker false.
        return addShared(place, pos, false);
    }

    /** A place shared by another player ({@code viaSkyblocker}: heard from a Skyblocker user). */
    public static boolean addShared(CrystalsLocation place, BlockPos pos, boolean viaSkyblocker) {
        // A row already present, from any source, is never overwritten, so the first position
        // heard stays.
        if (places.containsKey(place.getName())) return false;
        // Shared rows are unverified and have no ownFind, so walking into the place later still
        // replaces them in tick.
        putPlace(new PlaceState(place.getName(), place.getName(), pos, place.getColor(), false, true, null));
        if (MiningUtil.config().crystalsWaypoints.postFoundInChat) {
            SkyMe.message(Component.translatable(viaSkyblocker ? "skyme.mining.crystalsWaypoints.sharedSkyblocker"
                    : "skyme.mining.crystalsWaypoints.shared", Component.literal(place.getName()).withColor(place.getColor()),
                    pos.getX(), pos.getY(), pos.getZ()));
        }
        checkAllFound();
        return true;
    }

    /** A place cached for this lobby, marked again on rejoin. */
    public static void addRemembered(CrystalsLocation place, BlockPos pos, boolean shared) {
        if (places.containsKey(place.getName())) return;
        // A remembered own find returns verified, with ownFind at its position; a remembered
        // shared row returns shared, unverified and without ownFind.
        putPlace(new PlaceState(place.getName(), place.getName(), pos, place.getColor(), !shared, shared, shared ? null : pos));
    }

    /** Walking into a named place marks it where the player stands. */
    static void tick() {
        // The sync runs before the checks below, so it keeps running outside the hollows. Walking
        // in: the area name must equal a place name exactly, e.g. "Mines of Divan" gives
        // MINES_OF_DIVAN.
        if (++ticks % SYNC_TICKS == 0) CrystalsSync.tick();
        if (CLIENT.player == null || !MiningUtil.config().crystalsWaypoints.enabled || !MiningUtil.isInCrystalHollows()) return;
        CrystalsLocation place = CrystalsLocation.fromName(MiningUtil.area());
        // Skipping own finds means each place is marked here once; a shared or hand-added row,
        // with no ownFind, is replaced by where the player now stands.
        if (place == CrystalsLocation.UNKNOWN || isOwnFind(place)) return;
        BlockPos pos = CLIENT.player.blockPosition();
        putPlace(new PlaceState(place.getName(), place.getName(), pos, place.getColor(), true, false, pos));
        // CrystalsSync hears of each own find once, after its row exists.
        CrystalsSync.onOwnFind(place, pos);
        if (MiningUtil.config().crystalsWaypoints.postFoundInChat) {
            SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.found",
                    Component.literal(place.getName()).withColor(place.getColor()), pos.getX(), pos.getY(), pos.getZ()));
        }
        // For places in CrystalsSync.ASK, the button runs the share command with the enum constant
        // name, e.g. FAIRY_GROTTO, which share() compares against.
        if (CrystalsSync.ASK.contains(place) && MiningUtil.config().crystalsWaypoints.fairyGrottoSharePrompt) {
            SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.sharePrompt", place.getName())
                    .append(" ").append(Component.literal("[").append(Component.translatable("skyme.mining.crystalsWaypoints.share")).append("]")
                            .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                                    .withClickEvent(new ClickEvent.RunCommand("/skyme crystalsPlaces share " + place.name())))));
        }
        checkAllFound();
    }

    /** One alert once every shared place is marked in this lobby. */
    private static void checkAllFound() {
        // Every place in both CrystalsSync.AUTO and CrystalsSync.ASK must have a row, whatever its
        // source.
        if (allFoundAnnounced || !MiningUtil.config().crystalsWaypoints.allPlacesFoundAlert) return;
        Map<CrystalsLocation, BlockPos> known = knownPlaces();
        if (!known.keySet().containsAll(CrystalsSync.AUTO) || !known.keySet().containsAll(CrystalsSync.ASK)) return;
        allFoundAnnounced = true;
        SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.allFound").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Always returns true, so the line is always shown; outside the hollows, with either setting
     * off, or without coordinates, nothing is added.
     */
    static boolean onChat(Component message, boolean overlay) {
        // Never hides a line; only adds a menu after one that holds coordinates.
        if (overlay || !MiningUtil.isInCrystalHollows() || !MiningUtil.config().crystalsWaypoints.enabled
                || !MiningUtil.config().crystalsWaypoints.findInChat) return true;
        String text = ChatFormatting.stripFormatting(message.getString());
        try {
            // Lines starting with the SkyMe prefix, including the menu this method sends, are
            // skipped so it doesn't react to its own output.
            if (text == null || !text.contains(":") || text.startsWith(SkyMe.prefix().getString())) return true;
            // Only the text after the first colon is searched, passing over the sender's name.
            Matcher matcher = DwarvenLocationsManager.COORDS_PATTERN.matcher(text.split(":", 2)[1]);
            if (!matcher.find()) return true;
            // A number too large for an int throws and is caught below; the line is still shown.
            BlockPos pos = new BlockPos(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)));
            // Coordinates outside checkInCrystals get no menu.
            if (!checkInCrystals(pos) || CLIENT.player == null) return true;
            CLIENT.player.sendSystemMessage(getLocationMenu(pos));
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Could not read coordinates from a Crystal Hollows chat message", e);
        }
        return true;
    }

    /** Offers a `[Place]` button for each place not marked yet. */
    static Component getLocationMenu(BlockPos pos) {
        String coords = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        MutableComponent menu = Component.empty();
        for (CrystalsLocation place : CrystalsLocation.values()) {
            // Places that already have a row get no button, so once all are marked the menu is
            // empty.
            if (place == CrystalsLocation.UNKNOWN || places.containsKey(place.getName())) continue;
            // Clicking runs the add command with these coordinates, e.g. "/skyme crystalsPlaces
            // add 512 100 480 Jungle Temple".
            menu.append(Component.literal("[" + place.getName() + "]").withColor(place.getColor())
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent.RunCommand("/skyme crystalsPlaces add " + coords + " " + place.getName()))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.mining.crystalsWaypoints.hover.add")
                                    .withColor(place.getColor())))));
        }
        return SkyMe.prefix().append(Component.translatable("skyme.mining.crystalsWaypoints.markLocation", coords, menu));
    }

    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Suggestions for add; UNKNOWN isn't suggested, and typing it is rejected in add.
        List<String> names = Arrays.stream(CrystalsLocation.values()).filter(place -> place != CrystalsLocation.UNKNOWN)
                .map(CrystalsLocation::getName).toList();
        // The add name is a greedy string so names with spaces and apostrophes fit; remove without
        // a name shows the button menu, with a name it suggests the current row keys; share takes
        // one word, the enum constant name.
        dispatcher.register(literal("skyme").then(literal("crystalsPlaces")
                .then(literal("add").then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer()).then(argument("name", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(names, builder))
                                .executes(context -> add(StringArgumentType.getString(context, "name"), new BlockPos(
                                        IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                                        IntegerArgumentType.getInteger(context, "z")))))))))
                .then(literal("remove").executes(context -> {
                            // Without a player there is nowhere to show the menu, so the command
                            // returns 0.
                            if (CLIENT.player == null) return 0;
                            CLIENT.player.sendSystemMessage(getRemoveMenu());
                            return 1;
                        })
                        .then(argument("name", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(places.keySet(), builder))
                                .executes(context -> remove(StringArgumentType.getString(context, "name")))))
                .then(literal("share").then(argument("place", StringArgumentType.word())
                        .executes(context -> share(StringArgumentType.getString(context, "place")))))));
    }

    /** Marks a named place by hand; an unknown name marks nothing. */
    static int add(String name, BlockPos pos) {
        // Surrounding spaces are stripped; case and spelling must match a place name exactly.
        CrystalsLocation place = CrystalsLocation.fromName(name.strip());
        if (place == CrystalsLocation.UNKNOWN) {
            // An unknown name is reported with the remove-failure message and returns 0.
            SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.removeFail").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Unlike addShared, this overwrites a row already there; the row is verified but has no
        // ownFind, so walking in later moves it.
        putPlace(new PlaceState(place.getName(), place.getName(), pos, place.getColor(), true, false, null));
        SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.addedWaypoint",
                Component.literal(place.getName()).withColor(place.getColor()), pos.getX(), pos.getY(), pos.getZ()));
        checkAllFound();
        return 1;
    }

    private static int remove(String name) {
        // Row keys are place names, so the stripped name is looked up as typed.
        PlaceState removed = places.get(name.strip());
        if (removed == null) {
            SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.removeFail").withStyle(ChatFormatting.RED));
        } else {
            deletePlace(removed.key());
            SkyMe.message(Component.translatable("skyme.mining.crystalsWaypoints.removeSuccess").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(removed.label()).withColor(removed.color())));
        }
        // Returns 1 whether or not a row was removed.
        return 1;
    }

    /** Shares an own find of a place that is only shared on request. */
    private static int share(String constant) {
        // Only places in ASK can be shared this way, and only once they have a row, whatever its
        // source.
        for (CrystalsLocation place : CrystalsSync.ASK) {
            PlaceState state = places.get(place.getName());
            // The result follows CrystalsSync.send; an unknown constant or a missing row returns
            // 0.
            if (place.name().equals(constant) && state != null) return CrystalsSync.send(place, state.pos()) ? 1 : 0;
        }
        return 0;
    }

    private static Component getRemoveMenu() {
        MutableComponent menu = SkyMe.prefix();
        // With no rows, only a red notice is shown.
        if (places.isEmpty()) {
            return menu.append(Component.translatable("skyme.mining.crystalsWaypoints.noActive").withStyle(ChatFormatting.RED));
        }
        menu.append(Component.translatable("skyme.mining.crystalsWaypoints.hover.remove").append(": "));
        for (PlaceState place : places.values()) {
            // Each button runs the remove command with its row's key.
            menu.append(Component.literal("[" + place.label() + "]").withColor(place.color())
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent.RunCommand("/skyme crystalsPlaces remove " + place.key()))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.mining.crystalsWaypoints.hover.remove")
                                    .withColor(place.color())))));
        }
        return menu;
    }

    private static void extractRendering(WorldRender render) {
        if (!MiningUtil.config().crystalsWaypoints.enabled || !SkyblockState.skyblockFeaturesActive()
                || !MiningUtil.isInCrystalHollows()) return;
        // Copied into a new list so entrances and custom points can be added without touching
        // activeWaypoints.
        List<LocationWaypoint> shown = new ArrayList<>(activeWaypoints.values());
        shown.addAll(CrystalsWaypointList.visibleEntrances());
        shown.addAll(CrystalsWaypointList.visibleCustoms());
        if (shown.isEmpty()) return;
        // With names always shown, every waypoint is drawn in full.
        if (!MiningUtil.config().crystalsWaypoints.namesOnlyWhenLookedAt) {
            for (LocationWaypoint waypoint : shown) waypoint.extractRendering(render);
            return;
        }
        // Otherwise LocationWaypoint.focused picks one waypoint from the camera's position and
        // facing; that one draws in full and the rest compact.
        LocationWaypoint focused = LocationWaypoint.focused(shown, WorldRender.camera().position(),
                WorldRender.camera().forwardVector());
        for (LocationWaypoint waypoint : shown) waypoint.extractCompact(render, waypoint == focused);
    }

    private static void reset() {
        // Clears the rows, waypoints and alert flag, then the sync and list state, so nothing
        // carries into the new lobby.
        places.clear();
        activeWaypoints.clear();
        allFoundAnnounced = false;
        CrystalsSync.reset();
        CrystalsWaypointList.reset();
    }
}
