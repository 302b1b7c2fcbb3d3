package dev.altevo.skyme.features.shdungeonchat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.MiscImport;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * SkyMe's own store for the SkyHanni dungeon/chat data: the player's <em>current chat</em> and the
 * per-profile Croesus run history, kept in {@code config/skyme/sh-dungeon-chat-storage.json}.
 *
 * <p>The shape is a three-level map (per-player UUID, per-SkyBlock-profile name, then the
 * feature's own object); {@link #importFromSkyHanni} takes the data over from SkyHanni's
 * {@code storage.players} section.
 */
public final class ShStorage {
    /**
     * Holds only static state and helpers; there are no instances.
     */
    private ShStorage() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("sh-dungeon-chat-storage.json");

    private static Root root = new Root();
    private static boolean dirty = false;
    private static boolean initialized = false;
    private static int ticks = 0;

    /**
     * Loads the storage from disk once and registers the saves: periodically while dirty, on
     * disconnect and on client shutdown.
     */
    static void init() {
        // Repeated calls return at once, so the listeners are registered only once.
        if (initialized) {
            return;
        }
        initialized = true;
        // The profile-name cache must be live before anything saves - join it
        MiscProfileStorage.init();
        // Loading happens before the listeners exist, so no save can write the empty default over
        // the file on disk.
        load();
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // ticks only advances while dirty and is never reset. The file is written on every
            // 200th dirty tick, about every 10 seconds at 20 ticks per second.
            if (dirty && ++ticks % 200 == 0) {
                save();
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, mc) -> {
            if (dirty) {
                save();
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            if (dirty) {
                save();
            }
        });
    }

    /**
     * The player-specific data ({@code currentChat}), or {@code null} while there is no player.
     */
    public static @Nullable PlayerData playerSpecific() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return null;
        }
        // A new player gets an entry at once, but it reaches disk only with the next save.
        return root.players.computeIfAbsent(mc.player.getUUID().toString(), k -> new PlayerData());
    }

    /** The player- and SkyBlock-profile-specific run history, or {@code null} without a player or profile. */
    public static @Nullable ProfileData profileSpecific() {
        String profile = MiscProfileStorage.profileName();
        PlayerData player = playerSpecific();
        // An empty profile name means no SkyBlock profile is known yet.
        if (profile.isEmpty() || player == null) {
            return null;
        }
        return player.profiles.computeIfAbsent(profile, k -> new ProfileData());
    }

    /**
     * Flags the file for a rewrite; the tick listener saves it within 200 ticks, and disconnect
     * and shutdown save it as well.
     */
    public static void markDirty() {
        dirty = true;
    }

    private static void load() {
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, and the fresh default root is kept.
            Root loaded = GSON.fromJson(reader, Root.class);
            if (loaded != null) {
                root = loaded;
            }
            // An explicit null in the JSON overrides the field initializers. Refilling every
            // collection here lets callers skip null checks.
            if (root.players == null) {
                root.players = new LinkedHashMap<>();
            }
            for (PlayerData player : root.players.values()) {
                if (player.profiles == null) {
                    player.profiles = new LinkedHashMap<>();
                }
                for (ProfileData profile : player.profiles.values()) {
                    if (profile.runs == null) {
                        profile.runs = new ArrayList<>();
                    }
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the SkyHanni dungeon/chat storage", e);
        }
    }

    /**
     * Synchronized so two saves never write the temporary file at the same time.
     */
    public static synchronized void save() {
        // The flag is cleared before writing, so a markDirty during the write still triggers
        // another save. A failed save is not retried until markDirty is called again.
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            // Writing to a sibling file and then moving it leaves the old file intact if the write
            // stops halfway.
            Path tmp = PATH.resolveSibling("sh-dungeon-chat-storage.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // If the filesystem cannot move the file atomically, this throws, and the failure is
            // only logged.
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the SkyHanni dungeon/chat storage", e);
        }
    }

    /**
     * Imports SkyHanni's {@code storage.players} section from {@code skyhanni/config.json} under
     * {@code inputDir}: the player's {@code currentChat} is taken when SkyMe has none, and the run
     * history of every SkyBlock profile SkyMe does not know yet is copied over; profiles SkyMe
     * already has keep their own runs.
     */
    static void importFromSkyHanni(Path inputDir) {
        JsonObject file = MiscImport.readJson(inputDir.resolve("skyhanni").resolve("config.json"));
        JsonObject players = MiscImport.object(MiscImport.object(file, "storage"), "players");
        if (players == null) {
            return;
        }
        int imported = 0;
        for (var playerEntry : players.entrySet()) {
            // Keys that do not parse as a UUID and non-object values are skipped.
            if (!isUuid(playerEntry.getKey()) || !(playerEntry.getValue() instanceof JsonObject playerObj)) {
                continue;
            }
            PlayerData player = root.players.computeIfAbsent(playerEntry.getKey(), k -> new PlayerData());
            // SkyMe's own current chat always wins over the imported one.
            if (player.currentChat == null && playerObj.get("currentChat") != null
                    && playerObj.get("currentChat").isJsonPrimitive()) {
                player.currentChat = playerObj.get("currentChat").getAsString();
            }
            JsonObject profiles = MiscImport.object(playerObj, "profiles");
            if (profiles == null) {
                continue;
            }
            for (var profileEntry : profiles.entrySet()) {
                // A profile SkyMe already has is skipped whole, even if its run list is empty.
                if (player.profiles.containsKey(profileEntry.getKey())) {
                    continue;
                }
                if (!(profileEntry.getValue() instanceof JsonObject profileObj)) {
                    continue;
                }
                JsonObject dungeons = MiscImport.object(profileObj, "dungeons");
                // A profile without a runs array is not recorded, so a later import can still take
                // it over.
                if (dungeons == null || !(dungeons.get("runs") instanceof JsonArray runs)) {
                    continue;
                }
                ProfileData profileData = new ProfileData();
                for (JsonElement element : runs) {
                    if (!(element instanceof JsonObject runObj)) {
                        continue;
                    }
                    RunInfo run = new RunInfo();
                    if (runObj.get("runTime") != null && runObj.get("runTime").isJsonPrimitive()) {
                        run.runTime = runObj.get("runTime").getAsLong();
                    }
                    if (runObj.get("floor") != null && runObj.get("floor").isJsonPrimitive()) {
                        run.floor = runObj.get("floor").getAsString();
                    }
                    if (runObj.get("openState") != null && runObj.get("openState").isJsonPrimitive()) {
                        run.openState = runObj.get("openState").getAsString();
                    }
                    // A run is kept even when none of its fields could be read, leaving those
                    // fields null.
                    profileData.runs.add(run);
                }
                player.profiles.put(profileEntry.getKey(), profileData);
                imported++;
            }
        }
        // Saves even when nothing was imported.
        save();
        SkyMe.LOGGER.info("[SkyMe] Imported SkyHanni current chat / Croesus runs of {} profile(s)", imported);
    }

    private static boolean isUuid(String key) {
        try {
            UUID.fromString(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Resets the in-memory storage; for tests. */
    public static void resetForTesting() {
        // Leaves dirty, initialized and ticks unchanged.
        root = new Root();
    }

    private static final class Root {
        // player UUID -> that player's data
        Map<String, PlayerData> players = new LinkedHashMap<>();
    }

    public static final class PlayerData {
        /** The player's current chat, or null while none is recorded. */
        public @Nullable String currentChat = null;
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
    }

    public static final class ProfileData {
        public List<RunInfo> runs = new ArrayList<>();
    }

    /** One recorded dungeon run. */
    public static final class RunInfo {
        public @Nullable Long runTime = null;
        public @Nullable String floor = null;
        public @Nullable String openState = null;

        public RunInfo() {}

        /** A fresh run; the open state starts UNOPENED. */
        public RunInfo(String floor, long runTime) {
            this.floor = floor;
            this.runTime = runTime;
            this.openState = "UNOPENED";
        }
    }
}
