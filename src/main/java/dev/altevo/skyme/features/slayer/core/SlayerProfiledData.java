/*
 * Keeps JSON trees keyed by dashless player UUID and then by profile id, one file per instance
 * under the config's skyme folder. init should run first: it copies two Skyblocker files once,
 * loads the player-to-profile map and hooks game chat so each "Profile ID: " line updates and
 * saves that map. An instance's load and save move its whole tree to and from disk, and get walks
 * player then profile, optionally creating both objects. Read and write failures are logged and
 * never thrown, so a broken file reads as an empty object.
 */
package dev.altevo.skyme.features.slayer.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.SkyblockState;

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
 * A JSON store keyed by player and then by profile. On first launch the
 * slayer data files of Skyblocker are imported from {@code config/skyblocker/}.
 *
 * <p>The current profile is learned from {@code Profile ID: <id>} chat lines.
 */
public final class SlayerProfiledData {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PROFILE_ID_PREFIX = "Profile ID: ";

    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path SKYME_DIR = CONFIG_DIR.resolve("skyme");
    private static final Path SKYBLOCKER_DIR = CONFIG_DIR.resolve("skyblocker");
    private static final Path PROFILE_FILE = SKYME_DIR.resolve("slayer_profile.json");

    /** {@code player uuid -> current profile id}, for all players seen. */
    private static JsonObject profiles = new JsonObject();

    private final Path file;
    /**
     * Starts empty and is replaced wholesale by load, so get before load sees no stored players.
     */
    private JsonObject data = new JsonObject();

    @Nullable
    private static String testProfileId;

    public SlayerProfiledData(String fileName) {
        this.file = SKYME_DIR.resolve(fileName);
    }

    /** Imports the Skyblocker data and starts following {@code Profile ID:} lines. */
    public static void init() {
        importFromSkyblocker();
        profiles = read(PROFILE_FILE);
        // The handler always returns true, so no message is ever blocked; only non-overlay game
        // messages seen on Skyblock are inspected.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay && SkyblockState.isOnSkyblock()) {
                Slayers.safe("slayer profile id", () -> onChatMessage(message.getString()));
            }
            return true;
        });
    }

    private static void onChatMessage(String stripped) {
        // The line must begin exactly with the prefix, and everything after it is taken verbatim
        // as the id.
        if (!stripped.startsWith(PROFILE_ID_PREFIX)) return;
        String id = stripped.substring(PROFILE_ID_PREFIX.length());
        String player = playerKey();
        // An unchanged id returns early, so repeated "Profile ID" lines do not rewrite the file.
        if (profiles.has(player) && profiles.get(player).getAsString().equals(id)) return;

        profiles.addProperty(player, id);
        write(PROFILE_FILE, profiles);
    }

    private static void importFromSkyblocker() {
        // The flag is set after the loop whatever each file's outcome, so a skipped or failed
        // import is not retried on later launches.
        if (Slayers.config().importedSkyblockerData) return;

        for (String fileName : new String[]{"slayer_personal_best.json", "slayers_data.json"}) {
            try {
                Path target = SKYME_DIR.resolve(fileName);
                Path source = SKYBLOCKER_DIR.resolve(fileName);
                // An existing SkyMe file is never overwritten, and a missing source is skipped.
                if (Files.exists(target) || !Files.isRegularFile(source)) continue;

                JsonObject data = read(source);
                // An empty or unreadable source reads as an empty object and is not copied.
                if (!data.isEmpty()) {
                    write(target, data);
                    SkyMe.LOGGER.info("[SkyMe] Imported {} from Skyblocker", fileName);
                }
            }
            catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's {}", fileName, e);
            }
        }
        Slayers.config().importedSkyblockerData = true;
        SkyMeConfigManager.save();
    }

    public void load() {
        data = read(file);
    }

    public void save() {
        write(file, data);
    }

    /**
     * The data of the current profile, as last seen in a {@code Profile ID:}
     * line (or the only profile present, if none has been seen yet).
     *
     * @param create create the player and profile objects if they don't exist yet
     * @return the profile data, or null if it doesn't exist and isn't created
     */
    @Nullable
    public JsonObject get(boolean create) {
        JsonObject playerData = playerData(create);
        // With create false, a missing player or profile gives null; with create true, both are
        // added to the in-memory tree and persist only on a later save.
        return playerData == null ? null : profileData(playerData, currentProfileId(playerData), create);
    }

    /** @see #get(boolean) */
    @Nullable
    public JsonObject get(String profileId, boolean create) {
        JsonObject playerData = playerData(create);
        return playerData == null ? null : profileData(playerData, profileId, create);
    }

    @Nullable
    private static JsonObject profileData(JsonObject playerData, String profileId, boolean create) {
        JsonElement element = playerData.get(profileId);
        // A value that is not an object, such as a string, counts as absent; with create it is
        // replaced by a new object.
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        if (!create) return null;

        JsonObject profileData = new JsonObject();
        playerData.add(profileId, profileData);
        return profileData;
    }

    @Nullable
    private JsonObject playerData(boolean create) {
        String player = playerKey();
        // The dashless UUID key is tried first, then the dashed form; anything created goes under
        // the dashless key.
        JsonElement element = data.get(player);
        if (element == null) {
            element = data.get(Minecraft.getInstance().getUser().getProfileId().toString());
        }
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        if (!create) return null;

        JsonObject playerData = new JsonObject();
        data.add(player, playerData);
        return playerData;
    }

    private static String currentProfileId(JsonObject playerData) {
        // The test pin wins over both the chat-learned id and the stored data.
        if (testProfileId != null) return testProfileId;

        String player = playerKey();
        if (profiles.has(player)) return profiles.get(player).getAsString();
        // With no id seen yet, a player holding exactly one profile, say {"abc": {...}}, resolves
        // to "abc".
        if (playerData.size() == 1) return playerData.keySet().iterator().next();

        // No profile seen yet and no single stored profile: use an empty key.
        return "";
    }

    private static String playerKey() {
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    /** Pins the current profile for tests. */
    public static void setProfileForTesting(@Nullable String profileId) {
        testProfileId = profileId;
    }

    private static JsonObject read(Path file) {
        // A missing file gives an empty object without logging.
        if (!Files.isRegularFile(file)) return new JsonObject();

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // Valid JSON that is not an object, such as an array, is also treated as empty.
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }
        catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to read {}", file, e);
            return new JsonObject();
        }
    }

    private static void write(Path file, JsonObject data) {
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling ".tmp" file and then moving it means an interrupted write
            // leaves the previous file intact; if the filesystem cannot move atomically,
            // Files.move throws, the error is logged and the old file stays.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (Exception e) {
            // Callers cannot tell that a save failed; the in-memory data is kept as it was.
            SkyMe.LOGGER.error("[SkyMe] Failed to save {}", file, e);
        }
    }
}
