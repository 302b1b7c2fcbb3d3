/*
 * Keeps mining data (powder amounts and mineshaft counters and timestamps) in memory per player
 * UUID and profile name, and persists it as one pretty-printed JSON file in the config directory.
 * init loads the file once, then registers client hooks that write it back while it is marked
 * dirty: periodically during play, on disconnect and on client stop. profile() turns the current
 * player and profile name into a ProfileData, creating entries on demand, and callers report
 * changes through markDirty. importFromSkyHanni copies data from a SkyHanni storage JSON once,
 * guarded by a persisted flag, without replacing profiles that already exist.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

public final class ShMiningStorage {

    /**
     * HTML escaping is off so characters such as < or = in keys are written literally rather than
     * as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme")
            .resolve("sh-mining-storage.json");

    // --- Persisted format ---

    private static final class Root {
        /**
         * Persisted, so the SkyHanni import runs at most once across restarts, even if that import
         * found nothing.
         */
        boolean importedFromSkyHanni = false;
        Map<String, PlayerData> players = new LinkedHashMap<>(); //<Player UUID, player data>
    }

    private static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>(); //<Profile name, profile data>
    }

    /**
     * Gson fills these fields reflectively, so a missing key or a JSON null leaves a field null;
     * fillNulls repairs that before the data is handed out.
     */
    static final class ProfileData {
        Map<PowderType, PowderStorage> powder = new EnumMap<>(PowderType.class);
        Map<MineshaftDetection.MineshaftType, Integer> mineshaftsEnteredSinceNew = new EnumMap<>(MineshaftDetection.MineshaftType.class);
        Map<MineshaftDetection.MineshaftType, Long> lastMineshaftTimeNew = new EnumMap<>(MineshaftDetection.MineshaftType.class);

        /**
         * Null maps become empty EnumMaps and null values are dropped, so a stored {"powder":
         * {"MITHRIL": null}} reads back as an empty powder map.
         */
        void fillNulls() {
            if (powder == null) {
                powder = new EnumMap<>(PowderType.class);
            }
            powder.values().removeIf(Objects::isNull);
            if (mineshaftsEnteredSinceNew == null) {
                mineshaftsEnteredSinceNew = new EnumMap<>(MineshaftDetection.MineshaftType.class);
            }
            mineshaftsEnteredSinceNew.values().removeIf(Objects::isNull);
            if (lastMineshaftTimeNew == null) {
                lastMineshaftTimeNew = new EnumMap<>(MineshaftDetection.MineshaftType.class);
            }
            lastMineshaftTimeNew.values().removeIf(Objects::isNull);
        }
    }

    static final class PowderStorage {
        long available = 0;
        long total = 0;
    }

    /**
     * Shared state: load replaces it wholesale, profile() and the import add entries, and save
     * serializes it.
     */
    private static Root root = new Root();
    private static boolean dirty = false;
    private static int ticks = 0;
    /** Test-provided profile storage. */
    private static @Nullable ProfileData testProfile = null;

    private ShMiningStorage() {
    }

    // --- Lifecycle ---

    static void init() {
        MiscProfileStorage.init();
        load();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // ticks only advances while dirty because of the short-circuit, and it is never reset,
            // so a save happens whenever the count of dirty ticks reaches a multiple of 200. For
            // example, if the counter stood at 150, the save comes 50 dirty ticks later.
            if (dirty && ++ticks % 200 == 0) {
                save();
            }
        });
        // Disconnect and shutdown save at once, so changes still waiting for the periodic save are
        // not lost.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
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

    /** Current profile storage, or `null` if no profile is active yet. */
    static @Nullable ProfileData profile() {
        // The test override skips all client and profile-name lookups.
        if (testProfile != null) {
            return testProfile;
        }
        Minecraft client = Minecraft.getInstance();
        String profileName = MiscProfileStorage.profileName();
        // With no profile name or no player in a world, null is returned and no entries are
        // created.
        if (profileName.isEmpty() || client.player == null) {
            return null;
        }
        // Creates the player entry (keyed by UUID string) and then the profile entry on first
        // access. Creating them does not mark the storage dirty, so they reach the file only with
        // a later save.
        ProfileData data = root.players
                .computeIfAbsent(client.player.getUUID().toString(), uuid -> new PlayerData())
                .profiles
                .computeIfAbsent(profileName, key -> new ProfileData());
        // Runs on every call because profiles loaded from disk may hold null maps.
        data.fillNulls();
        return data;
    }

    /**
     * Overrides the current profile storage with test-provided data.
     * Use only from tests.
     */
    static void setProfileForTesting(@Nullable ProfileData testProfile) {
        ShMiningStorage.testProfile = testProfile;
        if (testProfile != null) {
            testProfile.fillNulls();
        }
    }

    /** Marks the storage to be persisted. */
    static void markDirty() {
        dirty = true;
    }

    // --- Import ---

    /** Imports data the player gathered with SkyHanni, once, on the first encounter. */
    static synchronized void importFromSkyHanni(@Nullable JsonObject storage) {
        if (root.importedFromSkyHanni) {
            return;
        }
        // The flag is set and marked dirty before any parsing, so a null or incomplete storage
        // still counts as imported and the flag gets saved.
        root.importedFromSkyHanni = true;
        markDirty();

        JsonObject players = MiscSkyHanniConfig.object(storage, "storage", "players");
        if (players == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> player : players.entrySet()) {
            JsonObject profiles = player.getValue().isJsonObject()
                    ? MiscSkyHanniConfig.object(player.getValue().getAsJsonObject(), "profiles") : null;
            if (profiles == null) {
                continue;
            }
            PlayerData playerData = root.players.computeIfAbsent(player.getKey(), name -> new PlayerData());
            for (Map.Entry<String, JsonElement> profile : profiles.entrySet()) {
                // Profiles that already exist are skipped, so local data always wins over imported
                // data.
                if (!profile.getValue().isJsonObject() || playerData.profiles.containsKey(profile.getKey())) {
                    continue;
                }
                JsonObject mining = MiscSkyHanniConfig.object(profile.getValue().getAsJsonObject(), "mining");
                if (mining == null) {
                    continue;
                }
                ProfileData data = new ProfileData();

                JsonObject powder = MiscSkyHanniConfig.object(mining, "powder");
                if (powder != null) {
                    for (var type : PowderType.values()) {
                        JsonObject shPowder = MiscSkyHanniConfig.object(powder, type.name());
                        if (shPowder != null) {
                            PowderStorage powderStorage = new PowderStorage();
                            // A missing field defaults to 0, while a non-numeric value makes
                            // getAsLong throw out of the import.
                            powderStorage.available = shPowder.has("available") ? shPowder.get("available").getAsLong() : 0;
                            powderStorage.total = shPowder.has("total") ? shPowder.get("total").getAsLong() : 0;
                            data.powder.put(type, powderStorage);
                        }
                    }
                }

                JsonObject mineshaft = MiscSkyHanniConfig.object(mining, "mineshaft");
                JsonObject enteredObject = MiscSkyHanniConfig.object(mineshaft, "mineshaftsEnteredSinceNew");
                JsonObject lastObject = MiscSkyHanniConfig.object(mineshaft, "lastMineshaftTimeNew");
                for (var type : MineshaftDetection.MineshaftType.values()) {
                    // The pattern match rejects absent keys (null) and non-primitives, and
                    // isNumber rejects strings or booleans, so such values are silently left out.
                    if (enteredObject != null && enteredObject.get(type.name()) instanceof JsonPrimitive value && value.isNumber()) {
                        data.mineshaftsEnteredSinceNew.put(type, value.getAsInt());
                    }
                    if (lastObject != null && lastObject.get(type.name()) instanceof JsonPrimitive value && value.isNumber()) {
                        data.lastMineshaftTimeNew.put(type, value.getAsLong());
                    }
                }
                // Stored even when the powder and mineshaft sections are absent, giving a profile
                // with empty maps.
                playerData.profiles.put(profile.getKey(), data);
            }
        }
        SkyMe.LOGGER.info("[SkyMe] Imported the SkyHanni mining storage (powder, mineshaft stats)");
    }

    // --- Persistence ---

    private static void load() {
        // Without a file, the default empty Root stays in place.
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(reader, Root.class);
            // fromJson returns null for an empty file, in which case the default root is kept.
            if (loaded != null) {
                root = loaded;
            }
            // Only the outer maps are repaired here; profile maps are repaired lazily by
            // fillNulls.
            if (root.players == null) {
                root.players = new LinkedHashMap<>();
            }
            for (PlayerData playerData : root.players.values()) {
                if (playerData.profiles == null) {
                    playerData.profiles = new LinkedHashMap<>();
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the SkyHanni mining storage", e);
        }
    }

    static synchronized void save() {
        // Cleared before writing, so a markDirty during the write schedules another save. If the
        // write fails, the flag stays cleared until the next markDirty.
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            // Writing to a sibling temp file and then moving it over the target means a failed
            // write leaves the previous file intact.
            Path tmp = PATH.resolveSibling("sh-mining-storage.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the SkyHanni mining storage", e);
        }
    }
}
