/*
 * Keeps Rift village data in pretty-printed JSON under the config directory. This covers completed
 * Kloon terminals and vermin tracker data keyed by player UUID and profile name, plus one shared
 * map of tracker display modes. `init` loads the file once and registers tick, disconnect and
 * shutdown hooks that save only when `dirty` is set. Callers change the objects returned by
 * `profileSpecific` or `trackerDisplayModes` and then call `markDirty`. The two testing methods
 * swap in a fixed profile or a temporary path and root.
 */
package dev.altevo.skyme.features.rift.village;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.rift.village.kloon.KloonTerminal;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

public final class RiftVillageStorage {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    /**
     * Not final, because saveAndLoadForTesting points it at a test file and then restores it.
     */
    private static Path path = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("rift-village-storage.json");

    private static Root root = new Root();
    private static boolean dirty = false;
    private static boolean initialized = false;
    /**
     * Only advances on ticks where `dirty` is true and is never reset, so saves fall on every
     * 200th dirty tick overall rather than 200 ticks after a change.
     */
    private static int ticks = 0;
    /**
     * When set, `profileSpecific` returns it without consulting the player or profile name.
     */
    private static @Nullable ProfileData testProfile = null;

    private RiftVillageStorage() {
    }

    /**
     * The flag makes repeated calls harmless, so hooks are registered only once.
     * MiscProfileStorage is initialised before the file is read.
     */
    static synchronized void init() {
        if (initialized) return;
        initialized = true;
        MiscProfileStorage.init();
        load();
        // Pending changes are flushed every 200 ticks, on disconnect and on shutdown
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Short-circuit evaluation keeps `ticks` frozen while nothing is pending. If the last
            // save happened at ticks 150, the next one comes after 50 further dirty ticks.
            if (dirty && ++ticks % 200 == 0) {
                save();
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            if (dirty) save();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (dirty) save();
        });
    }

    public static @Nullable ProfileData profileSpecific() {
        if (testProfile != null) {
            return testProfile;
        }

        Minecraft minecraft = Minecraft.getInstance();
        String profile = MiscProfileStorage.profileName();
        // Returns null before a profile name is known or while no player exists, and creates no
        // entry in that case.
        if (profile.isEmpty() || minecraft.player == null) {
            return null;
        }
        String player = minecraft.player.getUUID().toString();
        // Creates missing player and profile entries on demand. That alone does not set `dirty`,
        // so a brand-new empty profile is written only with the next marked change.
        ProfileData profileData = root.players.computeIfAbsent(player, x -> new PlayerData()).profiles.computeIfAbsent(profile, x -> new ProfileData());
        profileData.fillNulls();
        return profileData;
    }

    /**
     * Returns the live map, so callers that change it must call markDirty for the change to reach
     * disk.
     */
    public static Map<String, String> trackerDisplayModes() {
        return root.trackerDisplayModes;
    }

    public static void markDirty() {
        dirty = true;
    }

    private static void load() {
        // With no file, the current root, which holds empty maps, stays in place.
        if (!Files.isRegularFile(path)) return;

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(reader, Root.class);
            // Gson yields null for an empty file, in which case the previous root is kept. Maps
            // stored as null in the JSON are then replaced with empty ones.
            if (loaded != null) root = loaded;
            if (root.players == null) root.players = new LinkedHashMap<>();
            if (root.trackerDisplayModes == null) root.trackerDisplayModes = new LinkedHashMap<>();
            for (PlayerData player : root.players.values()) {
                if (player.profiles == null) player.profiles = new LinkedHashMap<>();
                for (ProfileData profile : player.profiles.values()) profile.fillNulls();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the Rift village storage", e);
        }
    }

    public static synchronized void save() {
        // Cleared before writing, so a failed write is not retried by the hooks until markDirty is
        // called again.
        dirty = false;
        try {
            Files.createDirectories(path.getParent());
            // Write to a temporary file first, then atomically replace the real one
            Path tempPath = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tempPath, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // ATOMIC_MOVE throws AtomicMoveNotSupportedException where the file system cannot
            // replace atomically. Like any other failure here, that is caught and logged.
            Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the Rift village storage", e);
        }
    }

    public static void setProfileForTesting(@Nullable ProfileData testProfile) {
        RiftVillageStorage.testProfile = testProfile;
    }

    /**
     * Writes a fresh root holding one profile to `testPath`, reloads it into another fresh root,
     * and returns that profile, or null if the player entry did not survive. The finally block
     * restores the real path and root even when an exception escapes.
     */
    public static @Nullable ProfileData saveAndLoadForTesting(Path testPath, String testingUUID, String testingProfile, ProfileData expectedProfile) {
        Path savedPath = path;
        Root savedRoot = root;
        try {
            path = testPath;
            root = new Root();
            root.players.computeIfAbsent(testingUUID, x -> new PlayerData()).profiles.put(testingProfile, expectedProfile);
            save();
            root = new Root();
            load();

            var nPlayerData = root.players.get(testingUUID);
            return nPlayerData == null ? null : nPlayerData.profiles.get(testingProfile);
        } finally {
            path = savedPath;
            root = savedRoot;
        }
    }

    /**
     * Top-level JSON shape: players by UUID string, and display modes as string to string.
     */
    static final class Root {
        Map<String, PlayerData> players = new LinkedHashMap<>();
        Map<String, String> trackerDisplayModes = new LinkedHashMap<>();
    }

    static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
    }

    public static final class ProfileData {
        public Set<KloonTerminal> completedKloonTerminals = new LinkedHashSet<>();
        public VerminTracker.Data verminTracker = new VerminTracker.Data();

        /**
         * Repairs data read from JSON: missing collections become empty, and null set elements and
         * null map keys are dropped, so callers can iterate without null checks.
         */
        void fillNulls() {
            if (completedKloonTerminals == null) {
                completedKloonTerminals = new LinkedHashSet<>();
            }
            completedKloonTerminals.remove(null);

            if (verminTracker == null) {
                verminTracker = new VerminTracker.Data();
            }
            if (verminTracker.count == null) {
                verminTracker.count = new LinkedHashMap<>();
            }
            verminTracker.count.keySet().remove(null);
        }
    }
}
