package dev.altevo.skyme.features.dungeons.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.SkyblockState;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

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
 * Persistent personal-best splits, keyed by player and profile: player -> profile ->
 * split name -> ticks. The current profile comes from SkyBlock's "Profile ID: {uuid}"
 * chat line, cached per player; a player's only profile is used when no line was
 * ever seen.
 */
final class DungeonSplitBests {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The exact prefix of SkyBlock's profile id chat line. */
    private static final String PROFILE_ID_PREFIX = "Profile ID: ";

    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path FILE = CONFIG_DIR.resolve("skyme").resolve("dungeon_split_bests.json");
    /** Last announced profile id, per player. */
    private static final Path PROFILE_FILE = CONFIG_DIR.resolve("skyme").resolve("dungeon_split_profile.json");
    /** Skyblocker's file, read once to inherit old bests. */
    private static final Path SKYBLOCKER_FILE = CONFIG_DIR.resolve("skyblocker").resolve("dungeon_split_bests.json");

    /** player -> profile -> split -> ticks */
    private static JsonObject data = new JsonObject();
    /** player -> last announced profile id */
    private static JsonObject profiles = new JsonObject();

    private DungeonSplitBests() {}

    static void init() {
        // Must run before read(FILE): on first launch the imported file is what gets loaded into
        // data, rather than an empty object that a later put would write over the import.
        importFromSkyblocker();
        data = read(FILE);
        profiles = read(PROFILE_FILE);
        // Action-bar (overlay) messages are ignored; returning true never blocks or hides a chat
        // message.
        ClientReceiveMessageEvents.ALLOW_GAME.register((text, overlay) -> {
            if (!overlay && SkyblockState.isOnSkyblock()) {
                DungeonsUtil.safe("dungeon split profile id", () -> onChatMessage(text.getString()));
            }
            return true;
        });
    }

    /** Remembers the announced profile id for the current player when it changes. */
    private static void onChatMessage(String message) {
        if (!message.startsWith(PROFILE_ID_PREFIX)) {
            return;
        }
        // Everything after the prefix is the id, e.g. "Profile ID: abc" gives "abc".
        String profileId = message.substring(PROFILE_ID_PREFIX.length());
        String key = playerKey();
        // Compared with the effective id, which may be inferred from a lone profile; a match
        // writes nothing.
        if (profileId.equals(currentProfileId())) {
            return;
        }
        profiles.addProperty(key, profileId);
        write(PROFILE_FILE, profiles);
    }

    /**
     * Copies Skyblocker's bests into SkyMe's file once, and only when SkyMe has no
     * file of its own yet.
     */
    private static void importFromSkyblocker() {
        // Set to true even when nothing was imported or the import failed, so Skyblocker's file is
        // only ever tried once.
        if (SkyMeConfigManager.get().dungeonsExtra.importedSkyblockerSplitBests) {
            return;
        }
        try {
            // An existing SkyMe file is never overwritten by the import.
            if (!Files.exists(FILE) && Files.isRegularFile(SKYBLOCKER_FILE)) {
                JsonObject imported = read(SKYBLOCKER_FILE);
                // An empty, unreadable or non-object Skyblocker file reads as an empty object and
                // is not copied.
                if (!imported.isEmpty()) {
                    write(FILE, imported);
                    SkyMe.LOGGER.info("[SkyMe] Imported dungeon split personal bests from Skyblocker");
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's dungeon split personal bests", e);
        }
        SkyMeConfigManager.get().dungeonsExtra.importedSkyblockerSplitBests = true;
        SkyMeConfigManager.save();
    }

    /** The Mojang profile id — unlike the display name, unique to the account. */
    private static String playerKey() {
        // Dashes are stripped, so new entries are keyed by the 32-character form of the UUID.
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    private static @Nullable JsonObject playerData(boolean create) {
        String key = playerKey();
        JsonElement element = data.get(key);
        // An entry found under the dashed key is returned and edited in place under that key; only
        // newly created entries use the undashed key.
        if (element == null) {
            // Fall back to the dashed form of the same UUID.
            element = data.get(Minecraft.getInstance().getUser().getProfileId().toString());
        }
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        // With create false, data is never modified.
        if (!create) {
            return null;
        }
        JsonObject created = new JsonObject();
        data.add(key, created);
        return created;
    }

    /** The current profile id — SkyBlock's own "Profile ID:" chat line wins, outright. */
    static String currentProfileId() {
        String key = playerKey();
        if (profiles.has(key)) {
            return profiles.get(key).getAsString();
        }
        // No chat line ever seen: best effort is the player's one and only profile.
        JsonObject playerJson = playerData(false);
        if (playerJson != null && playerJson.size() == 1) {
            return playerJson.keySet().iterator().next();
        }
        // With no stored id and zero or several profiles, "" is the key, so get and put then read
        // and write a profile literally named "".
        return "";
    }

    static @Nullable JsonObject profile(String profileKey, boolean create) {
        JsonObject playerJson = playerData(create);
        if (playerJson == null) {
            return null;
        }
        // A non-object value counts as missing; with create it is replaced by an empty profile.
        if (playerJson.get(profileKey) instanceof JsonObject profileData) {
            return profileData;
        }
        if (!create) {
            return null;
        }
        JsonObject newProfile = new JsonObject();
        playerJson.add(profileKey, newProfile);
        return newProfile;
    }

    /** Writes all bests to disk. */
    static void save() {
        write(FILE, data);
    }

    /** The current profile's bests: split group -> split name -> ticks. */
    static Object2ObjectMap<String, Object2LongMap<String>> get() {
        Object2ObjectMap<String, Object2LongMap<String>> result = new Object2ObjectOpenHashMap<>();
        JsonObject playerJson = playerData(false);
        if (playerJson == null) {
            return result;
        }
        JsonElement profileElement = playerJson.get(currentProfileId());
        if (profileElement == null || !profileElement.isJsonObject()) {
            return result;
        }
        // Groups that are not objects are dropped from the result; bad split values are dropped
        // one by one.
        for (var profileEntry : profileElement.getAsJsonObject().entrySet()) {
            if (!profileEntry.getValue().isJsonObject()) {
                continue;
            }
            Object2LongMap<String> splits = new Object2LongOpenHashMap<>();
            for (var split : profileEntry.getValue().getAsJsonObject().entrySet()) {
                try {
                    // getAsLong throws on arrays, objects, nulls or non-numeric strings.
                    splits.put(split.getKey(), split.getValue().getAsLong());
                } catch (Exception ignored) {
                    // Malformed entry — skip it.
                }
            }
            result.put(profileEntry.getKey(), splits);
        }
        return result;
    }

    /** Replaces the current profile's bests and rewrites the whole file. */
    static void put(Object2ObjectMap<String, Object2LongMap<String>> map) {
        // The whole profile is rebuilt from the map, so any group absent from the map is removed
        // from disk.
        JsonObject profileJson = new JsonObject();
        for (var entry : map.object2ObjectEntrySet()) {
            JsonObject splitsJson = new JsonObject();
            for (var split : entry.getValue().object2LongEntrySet()) {
                splitsJson.addProperty(split.getKey(), split.getLongValue());
            }
            profileJson.add(entry.getKey(), splitsJson);
        }
        JsonObject playerJson = playerData(true);
        if (playerJson == null) {
            return;
        }
        // The profile key is resolved at write time, so a profile id announced since the last get
        // sends these bests to the new profile.
        playerJson.add(currentProfileId(), profileJson);
        write(FILE, data);
    }

    private static JsonObject read(Path path) {
        if (!Files.isRegularFile(path)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // A file holding JSON other than an object, or failing to parse, yields an empty
            // object; the next write then replaces the file with that state.
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to read {}", path, e);
            return new JsonObject();
        }
    }

    private static void write(Path path, JsonObject json) {
        try {
            Files.createDirectories(path.getParent());
            // Writing to a sibling temp file and then moving it means an interrupted write leaves
            // the previous file intact.
            Path tmpPath = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmpPath, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
            // If the filesystem cannot move atomically, this throws, the error is logged and the
            // .tmp file stays behind.
            Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save {}", path, e);
        }
    }
}
