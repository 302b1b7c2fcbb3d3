/*
 * Keeps per-player, per-profile Rift Mountain data in memory and mirrors it to one JSON file in
 * the config directory. init loads the file once and hooks saving to every 200th client tick, to
 * disconnects and to client shutdown. save writes only when the serialized tree differs from the
 * text last written or loaded. Callers reach their data through profileSpecific, which creates
 * missing player and profile entries on demand.
 */
package dev.altevo.skyme.features.rift.mountain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Profile-specific Rift Mountain storage: the Ubik reminder time and the Timite Tracker data, persisted to one JSON
 * file keyed by player uuid and SkyBlock profile name. Saves are throttled and skipped when nothing changed.
 */
public final class RiftMountainStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme")
            .resolve("rift-mountain-storage.json");

    /**
     * Sentinel for a time that never arrives; it is the same value ubikRemindTime starts with.
     */
    public static final long FAR_FUTURE = Long.MAX_VALUE;

    private static Root root = new Root();
    /**
     * Text last read or written; save compares against it to skip unchanged writes.
     */
    private static String lastSaved = "";
    private static boolean initialized = false;
    private static int ticks = 0;

    private RiftMountainStorage() {
    }

    public static synchronized void init() {
        // Repeated calls return here, so the tick, disconnect and shutdown hooks are registered
        // only once.
        if (initialized) return;
        initialized = true;
        // Initialized first because profileSpecific relies on MiscProfileStorage.profileName.
        MiscProfileStorage.init();
        load();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // At the standard 20 ticks per second this tries a save about every 10 seconds.
            if (++ticks % 200 == 0) save();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> save());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> save());
    }

    /** The current profile's data, or null when no profile name is known or there is no player. */
    @Nullable
    public static ProfileData profileSpecific() {
        Minecraft client = Minecraft.getInstance();
        String profile = MiscProfileStorage.profileName();
        if (profile.isEmpty() || client.player == null) return null;
        // Entries are created here, so merely asking for a profile adds it to the tree and the
        // next save writes it.
        PlayerData player = root.players.computeIfAbsent(client.player.getUUID().toString(), k -> new PlayerData());
        ProfileData data = player.profiles.computeIfAbsent(profile, k -> new ProfileData());
        // Repairs nulls that Gson sets when the file holds explicit nulls, so callers can use
        // timiteTracker and its items map directly.
        data.fillNulls();
        return data;
    }

    private static void load() {
        if (!Files.isRegularFile(PATH)) return;
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(reader, Root.class);
            // An empty file makes fromJson return null, leaving the fresh root in place.
            if (loaded != null) root = loaded;
            if (root.players == null) root.players = new LinkedHashMap<>();
            for (PlayerData player : root.players.values()) {
                if (player.profiles == null) player.profiles = new LinkedHashMap<>();
            }
            // Serialized from the repaired tree, so the first save after loading writes nothing
            // unless the data changed.
            lastSaved = GSON.toJson(root);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the Rift Mountain storage", exception);
        }
    }

    public static synchronized void save() {
        try {
            String json = GSON.toJson(root);
            if (json.equals(lastSaved)) return;
            Files.createDirectories(PATH.getParent());
            // Written to a temporary file first, then moved over the real one
            Path tmp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                writer.write(json);
            }
            // With the atomic move, a crash mid-write leaves the old file intact; lastSaved is set
            // only after the move succeeds, so a failed save is retried on the next attempt.
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            lastSaved = json;
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the Rift Mountain storage", exception);
        }
    }

    private static final class Root {
        /**
         * LinkedHashMap keeps insertion order, so serializing unchanged data yields identical text
         * for the change check.
         */
        Map<String, PlayerData> players = new LinkedHashMap<>();
    }

    private static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
    }

    public static final class ProfileData {
        public long ubikRemindTime = Long.MAX_VALUE;
        public TimiteTracker.Data timiteTracker = new TimiteTracker.Data();

        void fillNulls() {
            if (timiteTracker == null) timiteTracker = new TimiteTracker.Data();
            if (timiteTracker.items == null) timiteTracker.items = new LinkedHashMap<>();
        }
    }
}
