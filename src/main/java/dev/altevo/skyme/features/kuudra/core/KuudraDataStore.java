/*
 * Stores per-player, per-profile Kuudra data as JSON in the config directory, along with a second
 * file mapping each player to the Hypixel profile ID it last announced in chat. load must run
 * first: it copies Skyblocker's file over when SkyMe has none, reads both files into the static
 * objects, and registers the chat listener that keeps the profile mapping current. get and put
 * then resolve the current player and profile through playerKey, playerData and currentProfileId,
 * and every change rewrites the whole file through a temporary file.
 */
package dev.altevo.skyme.features.kuudra.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Persists SkyMe's own Kuudra data file, importing Skyblocker's Kuudra data on load when SkyMe has none yet.
 */
public final class KuudraDataStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PROFILE_ID_PREFIX = "Profile ID: ";
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path FILE = CONFIG_DIR.resolve("skyme").resolve("kuudra.json");
    private static final Path PROFILE_FILE = CONFIG_DIR.resolve("skyme").resolve("kuudra_profile.json");
    private static final Path SKYBLOCKER_FILE = CONFIG_DIR.resolve("skyblocker").resolve("kuudra.json");
    /**
     * Top-level keys are player UUIDs, normally without hyphens, each holding an object keyed by
     * profile ID whose values are serialized KuudraProfileData.
     */
    private static JsonObject data = new JsonObject();
    /**
     * Maps a hyphen-free player UUID to the profile ID learned from chat; it is kept in a separate
     * file from the profile data.
     */
    private static JsonObject profiles = new JsonObject();

    private KuudraDataStore() {
    }

    /**
     * The import has to run before the read of FILE, because it may be what creates that file;
     * reading first would leave data empty on the first launch after switching.
     */
    static void load() {
        importFromSkyblocker();
        data = read(FILE);
        profiles = read(PROFILE_FILE);
        // Returning true lets every message through; the listener only watches non-overlay chat
        // while on Skyblock.
        ClientReceiveMessageEvents.ALLOW_GAME.register((component, overlay) -> {
            if (!overlay && KuudraUtil.isOnSkyblock()) {
                KuudraUtil.safe("kuudra profile id", () -> onChatMessage(component.getString()));
            }
            return true;
        });
    }

    private static void onChatMessage(final String message) {
        if (!message.startsWith(PROFILE_ID_PREFIX)) {
            return;
        }
        // For a message such as "Profile ID: abc-123 ", the ID becomes "abc-123" once the prefix
        // is dropped and the text is trimmed.
        String profileId = message.substring(PROFILE_ID_PREFIX.length()).trim();
        // Nothing is written when the ID matches what currentProfileId already resolves to, so
        // repeats of the same message leave the file alone.
        if (profileId.isEmpty() || profileId.equals(currentProfileId())) {
            return;
        }
        profiles.addProperty(playerKey(), profileId);
        write(PROFILE_FILE, profiles);
    }

    /** Best-effort import of Skyblocker's Kuudra data when SkyMe has no data file yet. */
    private static void importFromSkyblocker() {
        try {
            // Any existing SkyMe file, even an empty one, blocks the import, so Skyblocker data is
            // copied at most once and never overwrites SkyMe's own.
            if (Files.exists(FILE) || !Files.isRegularFile(SKYBLOCKER_FILE)) {
                return;
            }
            JsonObject legacy = read(SKYBLOCKER_FILE);
            if (!legacy.isEmpty()) {
                write(FILE, legacy);
                SkyMe.LOGGER.info("[SkyMe] Imported Kuudra profile data from Skyblocker");
            }
        } catch (final Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's Kuudra profile data", e);
        }
    }

    /**
     * Returns the stored Kuudra data for the Hypixel profile currently being played.
     * Missing or corrupt data always collapses to a usable default value.
     */
    static KuudraProfileData get() {
        JsonObject player = playerData(false);
        if (player == null) {
            return KuudraProfileData.EMPTY;
        }
        // Profile entries that are missing or not objects, and parse failures below, all fall back
        // to EMPTY so callers never see null.
        JsonElement json = player.get(currentProfileId());
        if (json == null || !json.isJsonObject()) {
            return KuudraProfileData.EMPTY;
        }
        try {
            KuudraProfileData profile = KuudraProfileData.fromJson(json.getAsJsonObject());
            return profile != null ? profile : KuudraProfileData.EMPTY;
        } catch (final Exception e) {
            return KuudraProfileData.EMPTY;
        }
    }

    /** Stores Kuudra data for the currently played Hypixel profile and player. */
    static void put(KuudraProfileData profile) {
        String profileId = currentProfileId();
        // Without a known profile ID, put stores nothing rather than filing data under an unknown
        // key.
        if (profileId.isEmpty()) {
            return;
        }
        JsonObject player = playerData(true);
        if (player == null) {
            return;
        }
        player.add(profileId, profile.toJson());
        // The whole data tree is written back on every put, including entries for other players
        // and profiles.
        write(FILE, data);
    }

    private static String playerKey() {
        // A UUID in its standard 36-character form becomes 32 hex characters once the four hyphens
        // are removed.
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    private static @Nullable JsonObject playerData(final boolean create) {
        String playerKey = playerKey();
        JsonElement json = data.get(playerKey);
        if (json == null) {
            // The hyphenated UUID key is also accepted; a player object found that way is returned
            // and changed in place, so it stays under the hyphenated key when saved.
            json = data.get(Minecraft.getInstance().getUser().getProfileId().toString());
        }
        if (json != null && json.isJsonObject()) {
            return json.getAsJsonObject();
        }
        if (!create) {
            return null;
        }
        JsonObject player = new JsonObject();
        // New player objects are always added under the hyphen-free key, replacing any non-object
        // value stored there.
        data.add(playerKey, player);
        return player;
    }

    /** Returns the learned Hypixel profile ID, falling back to the only stored profile when there is exactly one. */
    static String currentProfileId() {
        String playerKey = playerKey();
        // A profile ID learned from chat takes priority; without one, a player with exactly one
        // stored profile uses that profile's key, and anyone else gets "".
        if (profiles.has(playerKey)) {
            return profiles.get(playerKey).getAsString();
        }
        JsonObject player = playerData(false);
        if (player != null && player.size() == 1) {
            return player.keySet().iterator().next();
        }
        return "";
    }

    /** Test-only: clears stored data and sets the current profile ID. */
    public static void resetForTesting(final String profileId) {
        data = new JsonObject();
        profiles = new JsonObject();
        // Nothing is written to disk here; only the in-memory objects are replaced.
        if (!profileId.isEmpty()) {
            profiles.addProperty(playerKey(), profileId);
        }
    }

    private static JsonObject read(final Path path) {
        if (!Files.isRegularFile(path)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            // A file that is missing, holds something other than a JSON object, or fails to parse
            // gives an empty object, so corrupt data starts over and is replaced on the next
            // write.
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (final Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to read {}", path, e);
            return new JsonObject();
        }
    }

    private static void write(final Path path, final JsonObject json) {
        try {
            Files.createDirectories(path.getParent());
            // Writing to a sibling ".tmp" file and then moving it over the target keeps readers
            // from ever seeing a half-written file; if the file system can't move atomically, the
            // move throws and the error is logged.
            Path temporaryPath = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporaryPath, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
            Files.move(temporaryPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final Exception e) {
            // Failures are only logged, so callers carry on with their in-memory state even when
            // saving fails.
            SkyMe.LOGGER.error("[SkyMe] Failed to save {}", path, e);
        }
    }
}
