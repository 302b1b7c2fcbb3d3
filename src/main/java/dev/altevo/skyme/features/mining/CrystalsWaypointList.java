package dev.altevo.skyme.features.mining;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiningConfig;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

public final class CrystalsWaypointList {
    private static final Minecraft CLIENT = Minecraft.getInstance();

    // Display zones that live inside a bigger one, mapped to that bigger one. "Jungle Temple" sits in
    // "Jungle", so standing in the temple also counts as being in Jungle.
    static final Map<String, String> PARENT = Map.of(
            "Jungle Temple", "Jungle",
            "Mines of Divan", "Mithril Deposits",
            "Goblin Queen's Den", "Goblin Holdout",
            "Lost Precursor City", "Precursor Remnants",
            "Khazad-dûm", "Magma Fields");

    // Colours used for the entrance waypoints of these zones.
    private static final Map<String, Integer> ZONE_COLORS = Map.of(
            "Jungle", 0xFF4CC24C,
            "Mithril Deposits", 0xFF45D6B5,
            "Goblin Holdout", 0xFFD08A3C,
            "Precursor Remnants", 0xFF6FA0FF,
            "Magma Fields", 0xFFFF5A2A,
            "Crystal Nucleus", 0xFFE8E8FF);

    // Every zone we record an entrance for.
    static final Set<String> ZONES = Set.of(
            "Jungle", "Jungle Temple",
            "Mithril Deposits", "Mines of Divan",
            "Goblin Holdout", "Goblin Queen's Den",
            "Precursor Remnants", "Lost Precursor City",
            "Magma Fields", "Khazad-dûm",
            "Fairy Grotto", "Dragon's Lair",
            "Crystal Nucleus");

    // How close to a zone's own waypoint counts as "already have that one", so we do not also draw
    // a second, duplicate marker in the same spot.
    private static final double SAME_SPOT = 8.0;

    // Recorded entrances and the player's own points, keyed by zone or custom key.
    private static final Map<String, LocationWaypoint> entrances = new LinkedHashMap<>();
    private static final Map<String, LocationWaypoint> customs = new LinkedHashMap<>();
    static final int CUSTOM_COLOR = 0xFFFFD84A;
    private static int customCount = 0;

    // Zones the player was in on the last tick; entering a zone shows up as a new name in this set.
    private static Set<String> lastZones = Set.of();

    // Everything you can take back, indexed by change id - 1.
    private static final List<Change> changes = new ArrayList<>();

    private CrystalsWaypointList() {
    }

    public enum Kind { PLACE, ENTRANCE, CUSTOM }

    // Where a saved coordinate came from: a known place, a recorded zone entrance, or a custom point.
    public record Saved(Kind kind, String key, String label, BlockPos pos, int color,
                        boolean verified, boolean shared, @Nullable BlockPos ownFind) {
        public String coords() {
            // Formatted as "x, y, z", for example "12, 64, -30", which is also the tail of
            // shareText.
            return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
        }

        /** "Name x, y, z". */
        public String shareText() {
            return label + " " + coords();
        }

        Saved with(String newLabel, BlockPos newPos) {
            // BlockPos is compared by value, so passing the same coordinates keeps verified,
            // shared and ownFind as they were.
            boolean moved = !newPos.equals(pos);
            return new Saved(kind, key, newLabel, newPos, color,
                    // A moved spot counts as verified, is no longer shared and no longer tied to a find.
                    moved || verified, !moved && shared, moved ? null : ownFind);
        }
    }

    // Enough to put someone back exactly as they were.
    private static final class Change {
        final int id;
        final Saved before;
        final @Nullable Saved after;   // null = this was a deletion
        boolean used;

        Change(int id, Saved before, @Nullable Saved after) {
            this.id = id;
            this.before = before;
            this.after = after;
        }
    }

    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) -> registerCommands(dispatcher));
    }

    /**
     * This also drops the undo history, so buttons already printed in chat refer to ids that may
     * be reused.
     */
    static void reset() {
        entrances.clear();
        customs.clear();
        customCount = 0;
        lastZones = Set.of();
        changes.clear();
    }

    private static MiningConfig.CrystalsWaypoints config() {
        return MiningUtil.config().crystalsWaypoints;
    }

    static void tick() {
        if (CLIENT.player == null || !config().enabled || !config().zoneEntrances
                || !MiningUtil.isInCrystalHollows()) {
            // Clearing the set outside the hollows, or while disabled, makes the next tick a fresh
            // start, so that tick records no entrance.
            lastZones = Set.of();
            return;
        }
        String zone = MiningUtil.area();
        // Areas outside ZONES return before lastZones is updated, so the last tracked zone is
        // still what a later crossing is compared with.
        if (!ZONES.contains(zone)) return;
        Set<String> zones = zonesOf(zone);

        // Record the spot where each newly entered zone was first crossed into.
        if (!lastZones.isEmpty()) {
            // The first tick after lastZones was emptied records nothing, because there was no
            // earlier zone to cross from and the spot where the player appears is not an entrance.
            for (String z : zones) {
                // Only the first crossing is kept, and a recorded entrance is never overwritten
                // here. Going from Jungle into Jungle Temple records only the temple, since Jungle
                // was already in lastZones; going straight into the temple from elsewhere records
                // both.
                if (!lastZones.contains(z) && !entrances.containsKey(z)) {
                    entrances.put(z, entrance(z, defaultLabel(z), CLIENT.player.blockPosition()));
                }
            }
        }
        lastZones = zones;
    }

    /** Everything we credit the player with being inside. */
    private static Set<String> zonesOf(String zone) {
        String parent = PARENT.get(zone);
        return parent == null ? Set.of(zone) : Set.of(zone, parent);
    }

    static String defaultLabel(String zone) {
        return Component.translatable("skyme.mining.crystalsWaypoints.entrance.name", zone).getString();
    }

    /**
     * ZONE_COLORS comes first. Zones not in it, such as Jungle Temple, take the colour of the
     * CrystalsLocation with the same name, and anything else falls back to opaque white.
     */
    private static int zoneColor(String zone) {
        Integer map = ZONE_COLORS.get(zone);
        if (map != null) return map;

        // Otherwise use the colour of the known location with that name.
        for (CrystalsLocation location : CrystalsLocation.values()) {
            if (location.getName().equals(zone)) return location.getColor();
        }
        return 0xFFFFFFFF;
    }

    private static LocationWaypoint entrance(String zone, String label, BlockPos pos) {
        return new LocationWaypoint(zone, label, zoneColor(zone), pos);
    }

    static List<LocationWaypoint> visibleEntrances() {
        // Entrances depend on the zoneEntrances setting, but custom points are shown regardless of
        // it.
        if (entrances.isEmpty() || !config().zoneEntrances || !MiningUtil.isInCrystalHollows()) {
            return List.of();
        }
        List<LocationWaypoint> visible = new ArrayList<>();
        for (var entry : entrances.entrySet()) {
            // The zone you are standing in needs no marker pointing back to where you came from.
            if (lastZones.contains(entry.getKey())) continue;

            // And if a zone's own handling puts a waypoint at the same spot, do not draw two.
            LocationWaypoint manager = CrystalsLocationsManager.activeWaypoints.get(entry.getKey());
            // A marker is skipped only when the other waypoint is strictly closer than SAME_SPOT
            // blocks; at exactly 8.0 both are drawn.
            if (manager != null
                    && manager.centerPos.distanceTo(entry.getValue().centerPos) < SAME_SPOT) continue;

            visible.add(entry.getValue());
        }
        return visible;
    }

    static List<LocationWaypoint> visibleCustoms() {
        // Custom points only show inside the hollows.
        if (customs.isEmpty() || !MiningUtil.isInCrystalHollows()) return List.of();
        // The copy lets callers hold the list while customs keeps changing.
        return List.copyOf(customs.values());
    }

    /**
     * Everything this list knows: the places first, then the entrances, then the custom points.
     */
    public static List<Saved> all() {
        // Order is places, then entrances, then custom points, each in insertion order because the
        // maps are LinkedHashMaps.
        List<Saved> all = new ArrayList<>();
        for (CrystalsLocationsManager.PlaceState place : CrystalsLocationsManager.placeStates()) {
            all.add(fromPlace(place));
        }
        for (var entry : entrances.entrySet()) {
            all.add(fromEntrance(entry.getKey(), entry.getValue()));
        }
        for (var entry : customs.entrySet()) {
            all.add(fromCustom(entry.getKey(), entry.getValue()));
        }
        return all;
    }

    private static Saved fromPlace(CrystalsLocationsManager.PlaceState place) {
        return new Saved(Kind.PLACE, place.key(), place.label(), place.pos(), place.color(),
                place.verified(), place.shared(), place.ownFind());
    }

    private static Saved fromEntrance(String zone, LocationWaypoint wp) {
        // Entrances are always listed as unverified and unshared with no find, while custom points
        // are always listed as verified.
        return new Saved(Kind.ENTRANCE, zone, wp.label(), wp.pos, wp.color(), false, false, null);
    }

    private static Saved fromCustom(String key, LocationWaypoint wp) {
        return new Saved(Kind.CUSTOM, key, wp.label(), wp.pos, wp.color(), true, false, null);
    }

    /** The row as it stands right now, or null if it has since been deleted. */
    public static @Nullable Saved current(Kind kind, String key) {
        if (kind == Kind.PLACE) {
            CrystalsLocationsManager.PlaceState place = CrystalsLocationsManager.placeState(key);
            return place == null ? null : fromPlace(place);
        }
        if (kind == Kind.CUSTOM) {
            LocationWaypoint wp = customs.get(key);
            return wp == null ? null : fromCustom(key, wp);
        }
        LocationWaypoint wp = entrances.get(key);
        return wp == null ? null : fromEntrance(key, wp);
    }

    private static void put(Saved saved) {
        if (saved.kind() == Kind.PLACE) {
            CrystalsLocationsManager.putPlace(new CrystalsLocationsManager.PlaceState(saved.key(),
                    saved.label(), saved.pos(), saved.color(), saved.verified(),
                    saved.shared(), saved.ownFind()));
        } else if (saved.kind() == Kind.CUSTOM) {
            // The label doubles as the waypoint's name, and the colour is always CUSTOM_COLOR
            // whatever saved.color holds.
            customs.put(saved.key(),
                    new LocationWaypoint(saved.label(), saved.label(), CUSTOM_COLOR, saved.pos()));
        } else {
            // The colour is worked out again from the zone, so saved.color is not used for
            // entrances.
            entrances.put(saved.key(), entrance(saved.key(), saved.label(), saved.pos()));
        }
    }

    /**
     * Rewrites a row and leaves a way to change it back through the undo button printed with it.
     */
    public static Saved modify(Saved existing, String newLabel, BlockPos newPos) {
        newLabel = newLabel.strip();
        // A blank or whitespace-only label keeps the old one, so only the position changes.
        Saved modified = existing.with(newLabel.isEmpty() ? existing.label() : newLabel, newPos);
        put(modified);
        Change change = record(existing, modified);
        message(Component.translatable("skyme.mining.crystalsWaypoints.list.modified",
                describe(existing), describe(modified))
                .append(" ").append(button("modifyButton", ChatFormatting.AQUA, "edit", change.id))
                .append(" ").append(button("undo", ChatFormatting.YELLOW, "undo", change.id)));
        return modified;
    }

    public static Saved add(String name, BlockPos pos) {
        name = name.strip();
        Saved added = null;

        // A name that matches a known location becomes that place; anything else is a custom point
        // under whatever was typed.
        for (CrystalsLocation location : CrystalsLocation.values()) {
            // The match ignores case but stores the location's own spelling. UNKNOWN is excluded,
            // so typing its name makes a custom point.
            if (location != CrystalsLocation.UNKNOWN && location.getName().equalsIgnoreCase(name)) {
                added = new Saved(Kind.PLACE, location.getName(), location.getName(), pos,
                        location.getColor(), true, false, null);
                break;
            }
        }
        if (added == null) {
            // customCount is raised before use, giving keys custom-1, custom-2 and so on. Deletes
            // never lower it, so a key is not handed out twice until reset. A blank name takes the
            // same number.
            String key = "custom-" + (++customCount);
            if (name.isEmpty()) {
                name = Component.translatable("skyme.mining.crystalsWaypoints.list.customName",
                        customCount).getString();
            }
            added = new Saved(Kind.CUSTOM, key, name, pos, CUSTOM_COLOR, true, false, null);
        }

        put(added);
        // before is the added row itself, so the edit button can find it again by kind and key. No
        // undo button is offered, because putting before back would not remove it.
        Change change = record(added, added);
        message(Component.translatable("skyme.mining.crystalsWaypoints.list.added", describe(added))
                .append(" ").append(button("modifyButton", ChatFormatting.AQUA, "edit", change.id)));
        return added;
    }

    public static void delete(Saved existing) {
        if (existing.kind() == Kind.PLACE) {
            CrystalsLocationsManager.deletePlace(existing.key());
        } else if (existing.kind() == Kind.CUSTOM) {
            customs.remove(existing.key());
        } else {
            entrances.remove(existing.key());
        }

        Change change = record(existing, null);
        message(Component.translatable("skyme.mining.crystalsWaypoints.list.deleted", describe(existing))
                .append(" ").append(button("restore", ChatFormatting.GREEN, "restore", change.id))
                .append(" ").append(button("modifyButton", ChatFormatting.AQUA, "edit", change.id)));
    }

    private static Change record(Saved before, @Nullable Saved after) {
        // Ids are 1-based and equal list index + 1. Only reset clears the list, and after that ids
        // start again at 1.
        Change change = new Change(changes.size() + 1, before, after);
        changes.add(change);
        return change;
    }

    private static @Nullable Change change(int id) {
        // Ids of 0, negative ids, and ids beyond the last change all give null.
        return id >= 1 && id <= changes.size() ? changes.get(id - 1) : null;
    }

    /** Renders a saved spot in its own colour, followed by its coordinates. */
    private static MutableComponent describe(Saved saved) {
        return Component.literal(saved.label()).withColor(saved.color()).append(
                Component.literal(" (" + saved.coords() + ")").withStyle(ChatFormatting.GRAY));
    }

    private static MutableComponent button(String key, ChatFormatting color, String action, int id) {
        String prefix = "skyme.mining.crystalsWaypoints.list." + key;
        return Component.literal("[").append(Component.translatable(prefix))
                .append("]").withStyle(style -> style.withColor(color)
                        .withClickEvent(new ClickEvent.RunCommand("/skyme crystalWaypoints " + action + " " + id))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable(prefix + ".hover"))));
    }

    private static void message(Component text) {
        SkyMe.message(text);
    }

    public static void typeShare(Saved saved, boolean party) {
        CommandLinks.typeInChat((party ? "/pc " : "/ac ") + saved.shareText());
    }

    /**
     * /coords (only inside the hollows) and /crystalhollows open the list; /skyme crystalWaypoints
     * runs the chat buttons.
     */
    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal("coords").executes(ctx -> {
            // Only /coords is limited to the hollows; /crystalhollows opens the list anywhere.
            if (MiningUtil.isInCrystalHollows()) return open(null);
            message(Component.translatable("skyme.mining.crystalsWaypoints.list.onlyInHollows")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }));

        dispatcher.register(ClientCommands.literal("crystalhollows").executes(ctx -> open(null)));

        // The targets of the edit, undo and restore buttons; they also work when typed.
        dispatcher.register(ClientCommands.literal("skyme").then(ClientCommands.literal("crystalWaypoints")
                .then(ClientCommands.literal("edit")
                        .then(ClientCommands.argument("change", IntegerArgumentType.integer(1))
                                .executes(ctx -> edit(IntegerArgumentType.getInteger(ctx, "change")))))
                .then(ClientCommands.literal("undo")
                        .then(ClientCommands.argument("change", IntegerArgumentType.integer(1))
                                .executes(ctx -> putBack(IntegerArgumentType.getInteger(ctx, "change"), "undone"))))
                .then(ClientCommands.literal("restore")
                        .then(ClientCommands.argument("change", IntegerArgumentType.integer(1))
                                .executes(ctx -> putBack(IntegerArgumentType.getInteger(ctx, "change"), "restored"))))));
    }

    static int open(@Nullable Saved startEditing) {
        if (!config().waypointList) {
            message(Component.translatable("skyme.mining.crystalsWaypoints.list.off")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        Scheduler.queueOpenScreen(new CrystalsWaypointsScreen(startEditing));
        return 1;
    }

    private static int edit(int id) {
        Change change = change(id);
        if (change == null) {
            message(Component.translatable("skyme.mining.crystalsWaypoints.list.gone")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The live row is looked up by kind and key, so later edits to the same row are what the
        // editor opens with.
        Saved live = current(change.before.kind(), change.before.key());
        // What it is now, or — for a deletion — what it was, so you can still put it somewhere.
        return open(live != null ? live : change.before);
    }

    private static int putBack(int id, String verb) {
        Change change = change(id);
        if (change == null || change.used) {
            message(Component.translatable("skyme.mining.crystalsWaypoints.list.gone")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Each change can be put back once; a second click reports it as gone. For a modify this
        // restores the old row, and for a delete it recreates the deleted one.
        change.used = true;
        put(change.before);
        message(Component.translatable("skyme.mining.crystalsWaypoints.list." + verb,
                describe(change.before)).withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static void tickForTesting() {
        tick();
    }

    public static Map<String, LocationWaypoint> entrancesForTesting() {
        return entrances;
    }

    public static List<LocationWaypoint> visibleEntrancesForTesting() {
        return visibleEntrances();
    }

    public static int lastChangeIdForTesting() {
        return changes.size();
    }
}
