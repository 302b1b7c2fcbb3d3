package dev.altevo.skyme.features.hudkit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.AsyncFileWriter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

/** Keeps the lifetime playtime in its own small JSON file in the config folder, written after each
 * minute of unsaved play and on disconnect or exit. */
public final class HudKitStorage {
    private HudKitStorage() {}

    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("hudkit.json");

    private static final long SAVE_EVERY_MS = 60_000L;

    private static long totalMs = 0;
    private static long unsavedMs = 0;
    private static boolean loaded = false;

    static void init() {
        load();
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> save());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> save());
    }

    private static void load() {
        // loaded is set before reading, so a missing or unreadable file still counts from 0. The
        // next save then overwrites that file.
        loaded = true;
        if (!Files.exists(PATH)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (root.has("totalPlaytimeMs")) {
                // A negative stored total is read as 0.
                totalMs = Math.max(0, root.get("totalPlaytimeMs").getAsLong());
            }
        } catch (Exception e) {
            // A damaged file must not stop the mod; it starts counting from zero again.
            SkyMe.LOGGER.warn("[SkyMe] Could not read the HUD Kit playtime", e);
        }
    }

    /** Called once per tick while a world is loaded. */
    static void addPlaytime(long ms) {
        // Nothing is counted before init has loaded the file.
        if (!loaded) return;
        totalMs += ms;
        unsavedMs += ms;
        // Each tick adds at most 1000 ms, so a save happens about once per minute of play.
        if (unsavedMs >= SAVE_EVERY_MS) save();
    }

    /** Lifetime time spent in a world, across sessions. */
    public static long totalMs() {
        return totalMs;
    }

    private static void save() {
        // unsavedMs is cleared before the write is queued. With nothing new since the last save,
        // the disconnect and exit hooks write nothing.
        if (!loaded || unsavedMs == 0) return;
        unsavedMs = 0;
        JsonObject root = new JsonObject();
        root.addProperty("totalPlaytimeMs", totalMs);
        AsyncFileWriter.write(PATH, root.toString(), "[SkyMe] Could not save the HUD Kit playtime");
    }

}
