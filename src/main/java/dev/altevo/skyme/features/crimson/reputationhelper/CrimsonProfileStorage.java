/*
 * Keeps Crimson Isle and sack data for each player UUID and profile name in one JSON document,
 * held in memory in the static root and written to disk on demand. init must run first: it loads
 * the file once and hooks the client tick, disconnect and stopping events so that changes flagged
 * through markDirty reach the disk in batches. Callers get the current profile's data from
 * profileSpecific, which creates missing entries on the fly, edit its public fields and then call
 * markDirty. importFromSkyHanni fills still-empty entries from SkyHanni JSON files once, guarded
 * by a flag kept in the same document.
 */
package dev.altevo.skyme.features.crimson.reputationhelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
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
 * The profile-specific storage for the whole Crimson Isle feature, kept in one JSON file:
 * {@code config/skyme/crimson-profile-storage.json}. Data is kept per player (by UUID) and
 * then per profile (by name).
 * <p>
 * The saved data is the reputation helper's mini boss list, kuudra tiers list and counted
 * reputation, the dojo score list, the Crimson Isle faction, the Crimson Isle quest list
 * and the sack content check.
 * <p>
 * {@link #importFromSkyHanni} copies the matching data out of a SkyHanni config folder once:
 * the Crimson Isle reputation helper data, the Crimson Isle faction, the Crimson Isle quest
 * list, the dojo score list and the sack content check.
 */
public final class CrimsonProfileStorage {

    /**
     * Pretty printing keeps the file readable, and disableHtmlEscaping writes characters such as <
     * > & = ' as they are instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
        .resolve("skyme").resolve("crimson-profile-storage.json");
    /**
     * Shared by every method here; load swaps in the parsed document, and until then, or when
     * there is no file, it is an empty root.
     */
    private static Root root = new Root();
    /**
     * Set by markDirty and cleared at the start of save, so the tick, disconnect and stopping
     * hooks only write when something changed since the last save.
     */
    private static boolean dirty = false;
    private static boolean initialized = false;
    /**
     * Only counts ticks on which the storage is dirty and is never reset, so it keeps running
     * across saves.
     */
    private static int ticks = 0;

    private CrimsonProfileStorage() {
    }

    public static synchronized void init() {
        // The flag plus synchronized make repeated init calls harmless; without it every call
        // would register another set of event listeners and save several times per trigger.
        if (initialized) {
            return;
        }
        initialized = true;
        // profileSpecific reads the profile name through MiscProfileStorage, so that storage is
        // initialised before this one is loaded.
        MiscProfileStorage.init();
        load();
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Because of the short-circuit the counter only advances while dirty, so the first
            // save after a change comes 1 to 200 dirty ticks later: if the counter stands at 390
            // when markDirty runs, the save happens 10 ticks later at 400.
            if (dirty && ++ticks % 200 == 0) { // batch the writes, one every 200 ticks while dirty
                save();
            }
        });
        // Saving on disconnect and on client stop writes changes made since the last 200-tick
        // batch instead of waiting for the next one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, minecraft) -> {
            if (dirty) {
                save();
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> {
            if (dirty) {
                save();
            }
        });
    }

    /** The profile specific storage of the current player and profile, null while there is none. */
    public static @Nullable ProfileData profileSpecific() {
        Minecraft mc = Minecraft.getInstance();
        String profile = MiscProfileStorage.profileName();
        // No profile name yet (an empty string) or no player entity means there is nothing to
        // attach data to, so callers must handle null.
        if (profile.isEmpty() || mc.player == null) {
            return null;
        }
        String uuid = mc.player.getUUID().toString();
        // Both computeIfAbsent calls add empty entries to the root without marking it dirty; they
        // are written along with the next save.
        return root.players.computeIfAbsent(uuid, useless -> new PlayerData())
            .profiles.computeIfAbsent(profile, useless -> new ProfileData());
    }

    public static void markDirty() {
        dirty = true;
    }

    private static void load() {
        // A missing file keeps the empty default root.
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which keeps the default root instead of
            // replacing it with null.
            Root loaded = GSON.fromJson(reader, Root.class);
            if (loaded != null) {
                root = loaded;
            }
            if (root.players == null) { // maps missing from the file are left null by Gson
                root.players = new LinkedHashMap<>();
            }
            for (PlayerData playerData : root.players.values()) {
                if (playerData.profiles == null) {
                    playerData.profiles = new LinkedHashMap<>();
                }
                for (ProfileData data : playerData.profiles.values()) {
                    // fillNulls replaces lists and maps absent from the file so callers can use
                    // every field without null checks.
                    data.fillNulls();
                }
            }
        } catch (Exception exception) {
            // Any read or parse error is only logged; the game continues with the root as it
            // stands at that point.
            SkyMe.LOGGER.error("[SkyMe] Failed to load the Crimson Isle profile storage", exception);
        }
    }

    /** Write the storage to disk right now. */
    public static synchronized void save() {
        // Cleared before writing, so a failed write is not retried until the next markDirty.
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            // Writing to a sibling temp file and then moving it replaces the real file in one
            // step, so an interrupted write leaves the previous file intact.
            Path tmpPath = PATH.resolveSibling("crimson-profile-storage.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmpPath, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // If the file system cannot move atomically the move throws and the error is logged
            // below.
            Files.move(tmpPath, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the Crimson Isle profile storage", exception);
        }
    }

    /**
     * Import the data out of a SkyHanni config folder; runs at most once, a later import can
     * never overwrite existing SkyMe data. Values SkyMe already has are kept, missing entries
     * are filled from SkyHanni.
     */
    public static synchronized void importFromSkyHanni(Path configFolder) {
        // The flag is part of the saved document, so the import happens once per storage file,
        // also across restarts.
        if (root.importedFromSkyHanni) {
            return;
        }
        int imported = 0;
        // config.json keeps players under storage.players, storage.json directly under players;
        // config.json is read first, so for a profile present in both, storage.json only fills
        // what config.json left empty.
        for (String sourceName : List.of("skyhanni/config.json", "skyhanni/storage.json")) {
            // An unreadable or missing file gives null, which object passes through as null, so
            // that source is skipped.
            JsonObject source = readJson(configFolder.resolve(sourceName));
            JsonObject players = sourceName.endsWith("config.json")
                ? object(object(source, "storage"), "players")
                : object(source, "players");
            if (players == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> playerEntry : players.entrySet()) {
                JsonObject playerObject = playerEntry.getValue().isJsonObject()
                    ? playerEntry.getValue().getAsJsonObject() : null;
                JsonObject profilesObject = playerObject == null ? null : object(playerObject, "profiles");
                // Keys that UUID.fromString rejects are skipped along with players that have no
                // profiles object.
                if (!isUuid(playerEntry.getKey()) || profilesObject == null) {
                    continue;
                }
                PlayerData playerData = root.players.computeIfAbsent(playerEntry.getKey(), useless -> new PlayerData());
                for (Map.Entry<String, JsonElement> profileEntry : profilesObject.entrySet()) {
                    if (!profileEntry.getValue().isJsonObject()) {
                        continue;
                    }
                    JsonObject profileObject = profileEntry.getValue().getAsJsonObject();
                    // The profile entry is created even when nothing ends up being imported into
                    // it.
                    ProfileData profileData = playerData.profiles.computeIfAbsent(profileEntry.getKey(),
                        useless -> new ProfileData());
                    // the Crimson Isle faction
                    if (profileData.crimsonIsleFaction == null
                        && profileObject.get("crimsonIsleFaction") != null
                        && profileObject.get("crimsonIsleFaction").isJsonPrimitive()) {
                        // getAsString also turns a numeric or boolean primitive into text.
                        profileData.crimsonIsleFaction = profileObject.get("crimsonIsleFaction").getAsString();
                        imported++;
                    }
                    // the Crimson Isle data: Dojo score, quest and mini boss lists, reputation, ...
                    JsonObject crimsonObject = object(profileObject, "crimsonIsle");
                    // isEmpty ignores dojo scores, so a profile holding only dojo scores still
                    // counts as empty and its whole Crimson Isle block, dojo scores included, is
                    // replaced by the imported one.
                    if (crimsonObject != null && profileData.crimsonIsle.isEmpty()) {
                        // Gson fills the fields whose names match the SkyHanni keys; fillNulls
                        // then restores any list or map left null.
                        CrimsonIsleStorage imported2 = GSON.fromJson(crimsonObject, CrimsonIsleStorage.class);
                        if (imported2 != null) {
                            imported2.fillNulls();
                            profileData.crimsonIsle = imported2;
                            imported++;
                        }
                    }
                }
            }
        }
        // the sack content check
        JsonObject sacks = readJson(configFolder.resolve("skyhanni/sacks.json"));
        JsonObject sackPlayers = sacks == null ? null : object(sacks, "players");
        if (sackPlayers != null) {
            for (Map.Entry<String, JsonElement> playerEntry : sackPlayers.entrySet()) {
                JsonObject playerObject = playerEntry.getValue().isJsonObject()
                    ? playerEntry.getValue().getAsJsonObject() : null;
                JsonObject profilesObject = playerObject == null ? null : object(playerObject, "profiles");
                if (!isUuid(playerEntry.getKey()) || profilesObject == null) {
                    continue;
                }
                PlayerData playerData = root.players.computeIfAbsent(playerEntry.getKey(), useless -> new PlayerData());
                for (Map.Entry<String, JsonElement> profileEntry : profilesObject.entrySet()) {
                    JsonObject profileObject = profileEntry.getValue().isJsonObject()
                        ? profileEntry.getValue().getAsJsonObject() : null;
                    JsonObject items = profileObject == null ? null : object(profileObject, "sackContents");
                    if (items == null) {
                        continue;
                    }
                    ProfileData profileData = playerData.profiles.computeIfAbsent(profileEntry.getKey(),
                        useless -> new ProfileData());
                    // Sack data is imported per profile as a whole: any existing sack entry means
                    // the SkyHanni sacks for that profile are skipped.
                    if (!profileData.sackContents.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<String, JsonElement> itemEntry : items.entrySet()) {
                        // A JSON null value yields a null item, which is left out of the map.
                        SackItem item = GSON.fromJson(itemEntry.getValue(), SackItem.class);
                        if (item != null) {
                            profileData.sackContents.put(itemEntry.getKey(), item);
                        }
                    }
                    // Counts one per imported profile, not per item: a profile with 30 sack items
                    // adds 1.
                    imported++;
                }
            }
        }
        // Set and saved even when no SkyHanni data was found, so an empty folder also uses up the
        // single import.
        root.importedFromSkyHanni = true;
        save();
        SkyMe.LOGGER.info("[SkyMe] Imported {} SkyHanni Crimson Isle / sack data entries", imported);
    }

    private static @Nullable JsonObject readJson(Path path) {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // A top level that is not an object, such as an array, is treated like a missing file.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", path, exception);
            return null;
        }
    }

    /**
     * Decides whether a player key is a UUID by letting UUID.fromString parse it.
     */
    private static boolean isUuid(String text) {
        try {
            UUID.fromString(text);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Returns null for a null parent, a missing key or a non-object value, which lets lookups
     * chain as in object(object(source, "storage"), "players").
     */
    private static @Nullable JsonObject object(@Nullable JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement element = parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    // -- the on disk data model --

    private static final class Root {
        /**
         * Saved with the data so the one-time import survives restarts.
         */
        boolean importedFromSkyHanni = false;
        /**
         * LinkedHashMap keeps insertion order, so the saved file lists players in the order they
         * were added.
         */
        Map<String, PlayerData> players = new LinkedHashMap<>();
    }

    private static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
    }

    /**
     * Callers edit these public fields directly and must call markDirty afterwards, or the change
     * is only written by a later unrelated save.
     */
    public static final class ProfileData {
        public @Nullable String crimsonIsleFaction = null;
        public CrimsonIsleStorage crimsonIsle = new CrimsonIsleStorage();
        /** sack key -&gt; the last scanned sack item, count plus scan status */
        public Map<String, SackItem> sackContents = new LinkedHashMap<>();

        /**
         * Runs after Gson fills the object, since fields absent from the JSON can be null.
         */
        void fillNulls() {
            if (crimsonIsle == null) {
                crimsonIsle = new CrimsonIsleStorage();
            }
            crimsonIsle.fillNulls();
            if (sackContents == null) {
                sackContents = new LinkedHashMap<>();
            }
        }
    }

    public static final class CrimsonIsleStorage {
        public List<String> quests = new ArrayList<>();
        public List<String> miniBossesDoneToday = new ArrayList<>();
        public List<String> kuudraTiersDone = new ArrayList<>();
        public Map<String, Integer> reputation = new LinkedHashMap<>();
        public Map<String, Integer> dojoScores = new LinkedHashMap<>();

        void fillNulls() {
            if (quests == null) {
                quests = new ArrayList<>();
            }
            if (miniBossesDoneToday == null) {
                miniBossesDoneToday = new ArrayList<>();
            }
            if (kuudraTiersDone == null) {
                kuudraTiersDone = new ArrayList<>();
            }
            if (reputation == null) {
                reputation = new LinkedHashMap<>();
            }
            if (dojoScores == null) {
                dojoScores = new LinkedHashMap<>();
            }
        }

        /**
         * Dojo scores are not part of this check.
         */
        boolean isEmpty() {
            return quests.isEmpty() && miniBossesDoneToday.isEmpty() && kuudraTiersDone.isEmpty() && reputation.isEmpty();
        }
    }

    /**
     * One sack item of the sack content check: the stored {@code amount}, the {@code lastChange}
     * and the scan {@code status} ({@link SackStatus}).
     */
    public record SackItem(int amount, int lastChange, @Nullable SackStatus status) {

        /** The scan status; a missing status counts as {@link SackStatus#MISSING}. */
        public SackStatus getStatus() {
            return status == null ? SackStatus.MISSING : status;
        }

        /** True for the CORRECT and ALRIGHT statuses. */
        public boolean statusIsCorrectOrAlright() {
            SackStatus itemStatus = getStatus();
            return itemStatus == SackStatus.CORRECT || itemStatus == SackStatus.ALRIGHT;
        }
    }

    /**
     * Gson stores enum constants by name, so renaming a constant makes stored items with that
     * status fail to load back into it.
     */
    public enum SackStatus {
        MISSING,
        CORRECT,
        ALRIGHT,
        OUTDATED,
    }
}
