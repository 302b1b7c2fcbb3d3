/*
 * Keeps per-player event data, keyed by UUID string, in a JSON file under the config directory.
 * init() loads the file and registers saves for three moments: periodically while data is dirty,
 * on disconnect and on client stop. Callers get or create the current player's record through
 * player() and must call markDirty() after changing it, or the change is not written.
 * importFromSkyHanni copies each player's cake year from the SkyHanni config once, only into
 * records whose year is still 0. save() writes a temp file and moves it over the target.
 */
package dev.altevo.skyme.features.events;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Dedicated events storage (skyme/events-storage.json). On the first start the
 * SkyHanni collected-cake marker is imported ONCE.
 */
public final class ShEventsStorage {

    /**
     * Pretty-printed output with HTML escaping off, so the file stays readable as written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("events-storage.json");

    /**
     * Replaced wholesale by load(); every other method reads and changes this instance.
     */
    private static Root root = new Root();
    private static boolean dirty = false;
    /**
     * Counts only ticks on which data is dirty, and is never reset.
     */
    private static int ticks = 0;

    private ShEventsStorage() {
    }

    static void init() {
        load();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Short-circuit means ticks only advances while dirty. Because the count carries over
            // between saves, the first save after a change can come sooner than 200 ticks.
            if (dirty && ++ticks % 200 == 0) {
                save();
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            if (dirty) {
                save();
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (dirty) {
                save();
            }
        });
    }

    /**
     * Returns null without a player. Otherwise it creates the entry on demand without marking
     * dirty, and replaces a winter value that was loaded as null from JSON.
     */
    static @Nullable PlayerData player() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return null;
        }
        PlayerData data = root.players.computeIfAbsent(
                client.player.getUUID().toString(), k -> new PlayerData());
        if (data.winter == null) {
            data.winter = new WinterData();
        }
        return data;
    }

    static void markDirty() {
        dirty = true;
    }

    /** Adopts the SkyHanni collected-cake marker once (no automatic re-import). */
    static synchronized void importFromSkyHanni(Path configDir) {
        if (root.importedFromSkyHanni) {
            return;
        }
        // Persisted FIRST: never re-import, not even after failed attempts.
        root.importedFromSkyHanni = true;
        markDirty();
        try {
            // Walks storage → players in the SkyHanni config. If that object is missing, the
            // method returns, but the imported flag stays set.
            JsonObject players = MiscSkyHanniConfig.object(
                    MiscSkyHanniConfig.read(configDir), "storage", "players");
            if (players == null) {
                return;
            }
            // Ignores entries that are not objects or whose key does not parse as a UUID.
            for (var entry : players.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                try {
                    UUID.fromString(entry.getKey());
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                // A missing winter object or year reads as 0, which is treated as nothing to
                // import.
                int year = MiscSkyHanniConfig.integer(
                        MiscSkyHanniConfig.object(entry.getValue().getAsJsonObject(), "winter"),
                        "cakeCollectedYear", 0);
                if (year == 0) {
                    continue;
                }
                PlayerData data = root.players.computeIfAbsent(entry.getKey(), k -> new PlayerData());
                if (data.winter == null) {
                    data.winter = new WinterData();
                }
                // An existing non-zero year is kept; the import only fills records that are unset.
                if (data.winter.cakeCollectedYear == 0) {
                    data.winter.cakeCollectedYear = year;
                }
            }
            SkyMe.LOGGER.info("[SkyMe] Imported the SkyHanni event storage (New Year Cake)");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni event storage", e);
        }
    }

    private static void load() {
        // With no file, the default empty root stays in place.
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Root read = GSON.fromJson(reader, Root.class);
            // Gson returns null for an empty file, and a file without "players" leaves the map
            // null, so both cases are repaired here.
            if (read != null) {
                root = read;
            }
            if (root.players == null) {
                root.players = new LinkedHashMap<>();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the events storage", e);
        }
    }

    static synchronized void save() {
        // Cleared before writing. If the write fails, dirty stays false and nothing is retried
        // until the next markDirty().
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            // The file is written completely to a sibling, then moved in one step, so the target
            // is never left half-written.
            Path tmp = PATH.resolveSibling("events-storage.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the events storage", e);
        }
    }

    /**
     * Serialized by Gson field by field; the field names are the JSON keys.
     */
    private static final class Root {
        boolean importedFromSkyHanni = false;
        Map<String, PlayerData> players = new LinkedHashMap<>();
    }

    static final class PlayerData {
        WinterData winter = new WinterData();
    }

    static final class WinterData {
        int cakeCollectedYear = 0; // 0 = never observed
    }
}
