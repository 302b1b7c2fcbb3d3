/*
 * Client entrypoint that builds the waypoint runtime in a fixed order. It loads the config and
 * routes, creates the shared ActiveGroupManager, and hands the manager and config to each
 * subsystem it installs. It then hooks a per-tick progress check, a bat-death sound check and
 * save-on-stop. The finished API is passed to every mod that registered the API entrypoint. The
 * static accessors expose the single instance's parts and return null until onInitializeClient has
 * set it.
 */
package dev.altevo.skyme.features.waypointer;

import dev.altevo.skyme.features.waypointer.api.WaypointerApiEntrypoint;
import dev.altevo.skyme.features.waypointer.api.WaypointerApiImpl;
import dev.altevo.skyme.features.waypointer.commands.WaypointerCommands;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.Storage;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsMinimap;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsStructureRouteSync;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsTracker;
import dev.altevo.skyme.features.waypointer.debug.ServerTimingDiagnostics;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomRouteProjection;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomTimer;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonSoundHook;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonStateTracker;
import dev.altevo.skyme.features.waypointer.dungeon.config.DungeonConfig;
import dev.altevo.skyme.features.waypointer.input.WaypointerKeybinds;
import dev.altevo.skyme.features.waypointer.location.HypixelApiZoneSource;
import dev.altevo.skyme.features.waypointer.render.WaypointRenderer;
import dev.altevo.skyme.features.waypointer.screen.WaypointerScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Waypointer's client runtime: loads the routes and settings, follows the player's zone, advances
 * route progress as waypoints are reached, and starts the commands, key mappings, Crystal Hollows
 * tracking, dungeon room routes and the API for other mods.
 */
public final class WaypointerClient implements ClientModInitializer {
    /** The entrypoint key other mods use to receive {@link dev.altevo.skyme.features.waypointer.api.WaypointerApi}. */
    public static final String API_ENTRYPOINT = "waypointer";
    /** Bat deaths (a secret) pass a dungeon waypoint within this distance. */
    private static final double SOUND_SKIP_DISTANCE_SQUARED = 8 * 8;

    /**
     * Set once in onInitializeClient, after config and routes are loaded. Every static accessor
     * and openGui depend on it being non-null.
     */
    private static WaypointerClient instance;

    private WaypointerConfig config;
    private DungeonConfig dungeonConfig;
    private ActiveGroupManager manager;
    private CrystalHollowsTracker crystalHollowsTracker;
    private DungeonStateTracker dungeonStateTracker;

    @Override
    public void onInitializeClient() {
        config = Storage.loadConfig();
        dungeonConfig = DungeonConfig.load();
        manager = new ActiveGroupManager();
        Storage.loadRoutes(manager);
        instance = this;
        // Registered after loading, so from here on every data change rewrites the stored routes.
        manager.addDataListener(() -> Storage.saveRoutes(manager));
        // The zone source reports zone changes straight into the manager.
        new HypixelApiZoneSource().register(manager::setCurrentZone);

        // Built before the route sync, the minimap and the commands, because all of them take this
        // tracker.
        crystalHollowsTracker = new CrystalHollowsTracker(manager, config);
        crystalHollowsTracker.install();
        new CrystalHollowsStructureRouteSync(manager, crystalHollowsTracker).install();
        new CrystalHollowsMinimap(crystalHollowsTracker, config).install();
        new WaypointRenderer(manager, config).install();

        dungeonStateTracker = new DungeonStateTracker();
        new DungeonRoomRouteProjection(manager, dungeonStateTracker).install();
        new DungeonRoomTimer(manager, dungeonStateTracker, dungeonConfig).install();
        // Only the path of the sound's location, such as "entity.bat.death", reaches onSound;
        // pitch is dropped.
        DungeonSoundHook.setListener((sound, pitch, x, y, z) -> onSound(sound.location().getPath(), x, y, z));

        new WaypointerCommands(manager, config, crystalHollowsTracker).register();
        WaypointerKeybinds.install(manager, config, WaypointerClient::openGui);
        ServerTimingDiagnostics.install();
        ClientTickEvents.END_CLIENT_TICK.register(this::trackProgress);
        // Config and routes are saved once more on shutdown, as a final save alongside the
        // per-change route saves.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            Storage.saveConfig(config);
            Storage.saveRoutes(manager);
        });

        WaypointerApiImpl api = new WaypointerApiImpl(manager, config);
        // Other mods receive the API only after every subsystem is installed, so their first calls
        // see a working runtime.
        for (WaypointerApiEntrypoint entrypoint : FabricLoader.getInstance().getEntrypoints(API_ENTRYPOINT, WaypointerApiEntrypoint.class)) {
            entrypoint.onWaypointerApiReady(api);
        }
        Waypointer.LOGGER.info("Waypointer started with {} routes", manager.allGroups().size());
    }

    /** Opens the route list (no-op before the runtime started). */
    public static void openGui() {
        // Before initialisation there is no manager to show, so the call does nothing.
        if (instance == null) return;
        Minecraft client = Minecraft.getInstance();
        // Minecraft.execute runs the screen change on the client's main thread, whichever thread
        // calls openGui.
        client.execute(() -> MinecraftCompat.setScreen(client, new WaypointerScreen(instance.manager, instance.config)));
    }

    public static WaypointerConfig config() {
        return instance == null ? null : instance.config;
    }

    public static DungeonConfig dungeonConfig() {
        return instance == null ? null : instance.dungeonConfig;
    }

    public static CrystalHollowsTracker crystalHollowsTracker() {
        return instance == null ? null : instance.crystalHollowsTracker;
    }

    public static DungeonStateTracker dungeonStateTracker() {
        return instance == null ? null : instance.dungeonStateTracker;
    }

    public static ActiveGroupManager manager() {
        return instance == null ? null : instance.manager;
    }

    /**
     * Reaching a waypoint passes it: a sequence moves on to its next target (or, with skip-ahead,
     * past any later waypoint reached first); a static route marks it reached. Dungeon waypoints
     * that are passed by interacting or mining are not passed by standing at them.
     */
    private void trackProgress(Minecraft client) {
        // Runs at the end of every client tick. The data-changed event fires at most once per
        // tick, however many routes moved.
        LocalPlayer player = client.player;
        if (player == null) return;
        boolean changed = false;
        for (WaypointGroup group : manager.activeGroups()) {
            // Routes showing all waypoints at once have no progress to track here.
            if (group.isEmpty() || group.isComplete() || group.showAllWaypoints()) continue;
            if (group.loadMode() == WaypointGroup.LoadMode.STATIC) {
                // In a static route each waypoint is checked on its own, in any order, and a
                // reached one stays marked.
                for (int i = 0; i < group.size(); i++) {
                    if (!group.isStaticWaypointReached(i) && passesByStanding(group, i) && near(group, i, player)) {
                        group.markStaticWaypointReached(i);
                        changed = true;
                    }
                }
            } else {
                int reached = -1;
                // Without skip-ahead only the current target is checked. With it, every later
                // waypoint is checked too, and the highest index reached wins. For example, with
                // current index 2, size 6 and the player inside waypoint 4's radius, the current
                // target becomes 4 and then advances past it.
                int last = group.skipAheadEnabled() ? group.size() - 1 : group.currentIndex();
                for (int i = group.currentIndex(); i <= last; i++) {
                    // Disabled waypoints are never counted as reached.
                    if (!group.get(i).isDisabled() && passesByStanding(group, i) && near(group, i, player)) reached = i;
                }
                if (reached >= 0) {
                    group.setCurrentTargetIndex(reached);
                    group.advance();
                    changed = true;
                }
            }
            // With the restart option on, a route that is complete when checked starts over.
            if (group.isComplete() && config.restartRouteWhenComplete()) group.resetProgress();
        }
        if (changed) manager.fireDataChanged();
    }

    private static boolean passesByStanding(WaypointGroup group, int index) {
        // Only dungeon routes have waypoints that standing cannot pass. An explicit stand flag
        // wins; otherwise interact or mine flags rule standing out.
        if (group.routeKind() != WaypointGroup.RouteKind.DUNGEON) return true;
        Waypoint waypoint = group.get(index);
        return waypoint.hasFlag(Waypoint.FLAG_STAND_TO_SKIP)
                || !waypoint.hasFlag(Waypoint.FLAG_INTERACT_TO_SKIP) && !waypoint.hasFlag(Waypoint.FLAG_MINE_TO_SKIP);
    }

    private static boolean near(WaypointGroup group, int index, LocalPlayer player) {
        Waypoint waypoint = group.get(index);
        // A customRadius of 0 or less means the route's default radius.
        double radius = waypoint.customRadius() > 0 ? waypoint.customRadius() : group.defaultRadius();
        double dx = waypoint.centerX() - player.getX();
        double dy = waypoint.centerY() - player.getY();
        double dz = waypoint.centerZ() - player.getZ();
        // Comparing squared values avoids a square root; a point exactly on the radius counts as
        // reached.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** A bat dying near the current target of a dungeon route passes it when it marks that bat. */
    private void onSound(String sound, double x, double y, double z) {
        // Every other sound is ignored before any work is scheduled.
        if (!sound.equals("entity.bat.death")) return;
        // The route changes are made on the client's main thread, the same thread as
        // trackProgress.
        Minecraft.getInstance().execute(() -> {
            boolean changed = false;
            for (WaypointGroup group : manager.activeGroups()) {
                if (group.routeKind() != WaypointGroup.RouteKind.DUNGEON || group.isComplete()
                        || group.loadMode() != WaypointGroup.LoadMode.SEQUENCE) continue;
                // Only the current target is tested; skip-ahead does not apply to bat deaths.
                Waypoint target = group.get(group.currentIndex());
                double dx = target.centerX() - x;
                double dy = target.centerY() - y;
                double dz = target.centerZ() - z;
                // The target must carry the BAT type bit and lie within 8 blocks (64 squared) of
                // where the sound played.
                if ((target.flags() & dev.altevo.skyme.features.waypointer.dungeon.DungeonWaypointType.BAT.bit()) != 0
                        && dx * dx + dy * dy + dz * dz <= SOUND_SKIP_DISTANCE_SQUARED) {
                    // advance() reports whether anything moved, so the change event fires only
                    // when a route actually advanced.
                    changed |= group.advance();
                }
            }
            if (changed) manager.fireDataChanged();
        });
    }
}
