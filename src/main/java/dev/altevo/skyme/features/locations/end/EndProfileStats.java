/*
 * Keeps per-player, per-profile zealot counters in a JSON file under the config directory, and
 * writes the whole tree back after every change and when the client stops. The in-memory tree
 * nests profile ids inside a player key, and each profile holds total kills, kills since the last
 * eye, and eyes. init must run first: it may copy an existing end.json from a neighboring config
 * folder into place once, then loads the file, so the copied data is what gets read. Read and
 * write failures are logged and replaced by empty data instead of being thrown.
 */
package dev.altevo.skyme.features.locations.end;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.locations.LocationsFeatures;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class EndProfileStats {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();

    /**
     * Not final so importForTesting can point it at another path for a moment.
     */
    private static Path file = CONFIG_DIR.resolve("skyme").resolve("end.json");
    private static final Path SKYBLOCKER_FILE = CONFIG_DIR.resolve("skyblocker").resolve("end.json");

    /**
     * The whole file's contents; replaced by init and the testing hooks, and changed in place
     * through playerData.
     */
    private static JsonObject data = new JsonObject();

    private EndProfileStats() {
    }

    static void init() {
        importOnce(SKYBLOCKER_FILE);
        data = read(file);
        ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> save());
    }

    private static void importOnce(Path skyblocker) {
        // The flag is set even when nothing was copied or the copy failed, so the import is tried
        // at most once per config.
        if (LocationsFeatures.config().importedSkyblockerEndStats) {
            return;
        }
        try {
            // An existing file is never overwritten, and an empty or unreadable source leaves
            // nothing written.
            if (!Files.exists(file) && Files.isRegularFile(skyblocker)) {
                JsonObject old = read(skyblocker);
                if (!old.isEmpty()) {
                    write(file, old);
                    SkyMe.LOGGER.info("[SkyMe] Imported The End zealot stats from Skyblocker");
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's End stats", e);
        }
        LocationsFeatures.config().importedSkyblockerEndStats = true;
        SkyMeConfigManager.save();
    }

    private static String playerKey() {
        // Profile UUID with its dashes removed; new entries are stored under this key.
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    private static JsonObject playerData() {
        String id = playerKey();
        JsonElement self = data.get(id);
        if (self == null) {
            // fall back to the dashed uuid key
            self = data.get(Minecraft.getInstance().getUser().getProfileId().toString());
        }
        // An existing object is returned as is, so data found under the dashed key keeps being
        // updated there; a missing or non-object entry is replaced by a fresh object under the
        // undashed key.
        if (self != null && self.isJsonObject()) {
            return self.getAsJsonObject();
        }
        JsonObject self2 = new JsonObject();
        data.add(id, self2);
        return self2;
    }

    public static TheEnd.EndStats computeIfAbsent() {
        // An unknown profile yields null, which fails the instanceof check and falls through to
        // storing the defaults.
        if (playerData().get(ItemsChatState.profileId()) instanceof JsonObject stats) {
            return new TheEnd.EndStats(
                    integer(stats, "totalZealotKills"),
                    integer(stats, "zealotsSinceLastEye"),
                    integer(stats, "eyes")
            );
        }
        // store the defaults for this profile
        TheEnd.EndStats fresh = TheEnd.EndStats.EMPTY.get();
        put(fresh);
        return fresh;
    }

    public static void put(TheEnd.EndStats stats) {
        // Replaces the profile's whole entry, then rewrites the file right away.
        JsonObject json = new JsonObject();
        json.addProperty("totalZealotKills", stats.totalZealotKills());
        json.addProperty("zealotsSinceLastEye", stats.zealotsSinceLastEye());
        json.addProperty("eyes", stats.eyes());
        playerData().add(ItemsChatState.profileId(), json);
        save();
    }

    private static int integer(JsonObject json, String name) {
        try {
            // Missing or non-numeric values read as 0 instead of failing the lookup.
            return json.has(name) ? json.get(name).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void save() {
        write(file, data);
    }

    private static JsonObject read(Path source) {
        if (!Files.isRegularFile(source)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", source, e);
            return new JsonObject();
        }
    }

    private static void write(Path target, JsonObject json) {
        try {
            // Parent directories are created first so the first save works on a fresh install; the
            // file is then overwritten in full.
            Files.createDirectories(target.getParent());
            try (Writer writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Could not save {}", target, e);
        }
    }

    // For testing
    public static void importForTesting(Path destination, Path skyblocker) {
        // Runs the import against the given paths and loads the destination into data, then
        // restores the real path; data keeps the test contents.
        Path oldFile = file;
        file = destination;
        LocationsFeatures.config().importedSkyblockerEndStats = false;
        importOnce(skyblocker);
        data = read(file);
        file = oldFile;
    }

    public static void reloadForTesting() {
        data = read(file);
    }
}
