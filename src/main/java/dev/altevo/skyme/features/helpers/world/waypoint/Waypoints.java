/*
 * Loads waypoint groups from a JSON file once in init; after that, a render hook and a tick hook
 * read the same static list every frame and every tick. Both go through active, which rebuilds the
 * list of the current island's usable groups on each call. For ordered groups, the tick hook moves
 * the transient current index forward. The render hook draws only the waypoint at that index, with
 * an optional line from the player's eyes; unordered groups draw every entry. Entries become
 * Waypoint objects afresh on each use, so a change to the draw type in the config applies at once.
 */
package dev.altevo.skyme.features.helpers.world.waypoint;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.helpers.world.WorldHelpers;
import dev.altevo.skyme.features.helpers.world.WorldHelpersConfig;
import dev.altevo.skyme.util.render.WorldRender;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Waypoint groups per island from {@code config/skyme/waypoints.json}: the enabled groups of the
 * current island are drawn; an ordered group shows only its next waypoint (with a line to it) and
 * moves on when the player comes within the activation radius of it (or of a later one when
 * skipping is allowed, or an earlier one when going backwards is).
 */
public final class Waypoints {
    /**
     * Resolved once when the class loads; nothing here creates the file, and load simply skips
     * when it is absent.
     */
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("waypoints.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One saved waypoint. */
    public static final class Entry {
        /**
         * Gson builds entries through the no-argument constructor, so fields absent from the file
         * keep these initial values; the same holds for Group.
         */
        public String name = "";
        public int x;
        public int y;
        public int z;
        public int color = 0x8000FF00;
    }

    /** A named group of waypoints on one island. */
    public static final class Group {
        public String name = "";
        public String island = Location.UNKNOWN.id;
        public boolean enabled = true;
        public boolean ordered = false;
        public List<Entry> waypoints = new ArrayList<>();
        /**
         * Transient, so Gson neither reads nor writes it; an ordered group's progress starts at
         * index 0 after every load.
         */
        transient int current = 0;
    }

    /**
     * Replaced as a whole by a successful load; stays empty when there is no file.
     */
    private static List<Group> groups = new ArrayList<>();

    private Waypoints() {
    }

    static WorldHelpersConfig.Waypoints config() {
        return WorldHelpers.config().waypoints;
    }

    public static void init() {
        load();
        WorldRender.register(Waypoints::render);
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick(client));
    }

    static void load() {
        if (!Files.isRegularFile(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            List<Group> loaded = GSON.fromJson(reader, new TypeToken<List<Group>>() { }.getType());
            // An empty file makes Gson return null, so the list is kept instead of being set to
            // null. A parse failure is logged and also leaves the list as it was.
            if (loaded != null) groups = loaded;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load waypoints from {}", FILE, e);
        }
    }

    /**
     * Groups with a null or empty waypoint list are left out, so callers can index into the list
     * and take the size as a modulus without dividing by zero. Off SkyBlock the island id is
     * "unknown", so only groups saved with that id show there.
     */
    static List<Group> active() {
        String island = Location.current().id;
        List<Group> result = new ArrayList<>();
        for (Group group : groups) {
            if (group.enabled && group.island.equals(island) && group.waypoints != null && !group.waypoints.isEmpty()) result.add(group);
        }
        return result;
    }

    static Waypoint waypoint(Entry entry) {
        return new Waypoint(new BlockPos(entry.x, entry.y, entry.z), entry.name, entry.color, config().waypointType);
    }

    private static void onTick(Minecraft client) {
        if (!config().enableWaypoints || client.player == null) return;
        Vec3 player = client.player.position();
        for (Group group : active()) {
            if (!group.ordered) continue;
            int size = group.waypoints.size();
            for (int i = 0; i < size; i++) {
                // With 4 waypoints and current 1, only index 1 counts by default; skipping also
                // allows indices 2 and 3, and going backwards allows index 0. The modulo keeps the
                // index within the list's bounds. The first allowed waypoint in range, by index
                // order, wins.
                boolean allowed = i == group.current % size || config().allowSkippingWaypoints && i > group.current % size
                        || config().allowGoingBackwards && i < group.current % size;
                if (allowed && waypoint(group.waypoints.get(i)).distanceTo(player) <= config().waypointActivationRadius) {
                    // Moves past the reached waypoint and wraps after the last; e.g. reaching
                    // index 3 of 4 sets current to 0. The break limits each group to one step per
                    // tick.
                    group.current = (i + 1) % size;
                    break;
                }
            }
        }
    }

    private static void render(WorldRender render) {
        if (!config().enableWaypoints) return;
        Minecraft mc = Minecraft.getInstance();
        for (Group group : active()) {
            if (!group.ordered) {
                for (Entry entry : group.waypoints) waypoint(entry).render(render);
                continue;
            }
            // Ordered groups show only their next waypoint, chosen the same way as in onTick.
            Waypoint next = waypoint(group.waypoints.get(group.current % group.waypoints.size()));
            next.render(render);
            if (config().renderLine && mc.player != null) {
                // The line runs from the player's eyes to the target's block centre. Its alpha
                // comes from the line colour's top byte and, unlike Waypoint.render, has no 0.5
                // fallback.
                render.submitLinesFromPoints(new Vec3[] {mc.player.getEyePosition(), Vec3.atCenterOf(next.pos)},
                        WorldRender.rgb(config().lineColor), ((config().lineColor >>> 24) & 0xFF) / 255f, config().lineWidth, true);
            }
        }
    }
}
