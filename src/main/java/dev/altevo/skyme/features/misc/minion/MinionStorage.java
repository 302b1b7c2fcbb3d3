/*
 * Keeps minion data in memory as a tree: Root, then PlayerData keyed by player UUID, then
 * ProfileData keyed by profile name. The tree is loaded once from minion-storage.json in the skyme
 * config directory and written back while marked dirty. init must run first: it loads the file,
 * registers a tick hook that saves every 200 dirty ticks, and saves on disconnect and client stop.
 * Callers take the current profile's data from profileSpecific, change it and call markDirty.
 * importFromSkyHanni can seed missing profiles once from another install's config.json.
 */
package dev.altevo.skyme.features.misc.minion;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/** One shared store for the minion data SkyMe keeps around, flushed to disk every few seconds. */
public final class MinionStorage {
    /**
     * HTML escaping is off, so characters such as < or & in display names are written literally
     * instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("minion-storage.json");

    /**
     * load replaces the whole root object; profileSpecific and the import change it in place.
     */
    private static Root root = new Root();
    private static boolean dirty = false;
    private static boolean initialized = false;
    /**
     * The tick hook evaluates !dirty first, so this counter only advances on dirty ticks and keeps
     * its value across saves. A change made when the counter is at 150 is therefore saved after 50
     * ticks, not 200.
     */
    private static int ticks = 0;

    private MinionStorage() {
    }

    /** Loads the store and starts the save ticks, idempotent. */
    public static synchronized void init() {
        // The synchronized flag check keeps the tick, disconnect and stopping hooks from being
        // registered twice.
        if (initialized) return;
        initialized = true;
        // Initialised before anything else because profileSpecific reads the profile name from it.
        MiscProfileStorage.init();
        load();
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            if (!dirty || ++ticks % 200 != 0) return;
            save();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, minecraft) -> {
            if (dirty) save();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> {
            if (dirty) save();
        });
    }

    /** The data of the current player and profile, {@code null} while there is no profile or player. */
    public static @Nullable ProfileData profileSpecific() {
        Minecraft minecraft = Minecraft.getInstance();
        String profile = MiscProfileStorage.profileName();
        // An empty profile name means no profile is known yet, so nothing is created under an
        // empty key.
        if (profile.isEmpty() || minecraft.player == null) return null;
        String uuid = minecraft.player.getUUID().toString();
        // Missing player and profile entries are created in root here but not marked dirty. A new
        // empty profile is only written with the next save caused by some other change.
        ProfileData data = root.players.computeIfAbsent(uuid, k -> new PlayerData())
                .profiles.computeIfAbsent(profile, k -> new ProfileData());
        // Gson can leave fields null when the file holds explicit nulls, so every handed-out
        // profile is patched first.
        data.fillNulls();
        return data;
    }

    public static void markDirty() {
        dirty = true;
    }

    private static void load() {
        // Without a file the default empty Root stays in place.
        if (!Files.isRegularFile(PATH)) return;
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, in which case the current root is kept.
            Root parsed = GSON.fromJson(reader, Root.class);
            if (parsed != null) root = parsed;
            // An explicit JSON null overrides the field initialisers, so each level is patched
            // down to the profiles.
            if (root.players == null) root.players = new LinkedHashMap<>();
            for (PlayerData player : root.players.values()) {
                if (player.profiles == null) player.profiles = new LinkedHashMap<>();
                for (ProfileData profile : player.profiles.values()) profile.fillNulls();
            }
        } catch (Exception e) {
            // If parsing throws, root is never reassigned and keeps the object it held before.
            SkyMe.LOGGER.error("[SkyMe] Failed to load minion storage", e);
        }
    }

    /** Writes the store through a temp file. */
    public static synchronized void save() {
        // dirty is cleared before writing, so a markDirty call during the write schedules another
        // save. A failed write does not set dirty again, so the data is written only after the
        // next change.
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            // The temp file sits next to the target, so the move stays within one directory, which
            // an atomic move needs.
            Path temp = PATH.resolveSibling("minion-storage.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // The target is replaced in one step, so the file is never left half written. If the
            // file system cannot move atomically, Files.move throws and the error is logged.
            Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save minion storage", e);
        }
    }

    /**
     * One-time import of a SkyHanni install's minion data: minions with their display names
     * and last-clicked times, and the inferno minion profit tracker. Profiles that are already
     * stored are left untouched.
     */
    public static synchronized void importFromSkyHanni(Path configDirectory) {
        // The flag is stored in the file, so once an import has succeeded it is not repeated after
        // a restart.
        if (root.importedFromSkyHanni) return;
        Path config = configDirectory.resolve("skyhanni/config.json");
        if (!Files.isRegularFile(config)) return;
        try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject storage = object(json, "storage");
            JsonObject players = object(storage, "players");
            // Without a storage.players object the method returns before setting the flag, so a
            // later call tries again.
            if (players == null) return;
            int imported = 0;
            for (Map.Entry<String, JsonElement> playerEntry : players.entrySet()) {
                if (!isUuid(playerEntry.getKey()) || !playerEntry.getValue().isJsonObject()) continue;
                JsonObject profiles = object(playerEntry.getValue().getAsJsonObject(), "profiles");
                if (profiles == null) continue;
                // The player entry is added even when none of its profiles ends up imported.
                PlayerData data = root.players.computeIfAbsent(playerEntry.getKey(), k -> new PlayerData());
                for (Map.Entry<String, JsonElement> profileEntry : profiles.entrySet()) {
                    // Profiles already in the store take priority; the import never overwrites
                    // them.
                    if (data.profiles.containsKey(profileEntry.getKey())) continue;
                    if (!profileEntry.getValue().isJsonObject()) continue;
                    JsonObject profile = profileEntry.getValue().getAsJsonObject();
                    ProfileData imported2 = new ProfileData();
                    // Only minions keyed by a parsable location are taken over.
                    JsonObject minions = object(profile, "minions");
                    if (minions != null) for (Map.Entry<String, JsonElement> entry : minions.entrySet()) {
                        if (!entry.getValue().isJsonObject() || MinionFeatures.parseLocation(entry.getKey()) == null) continue;
                        JsonObject minion = entry.getValue().getAsJsonObject();
                        MinionData minionData = new MinionData();
                        // Missing fields fall back to the MinionData defaults. The fuel fields are
                        // not read from the source and keep their defaults.
                        minionData.displayName = minion.has("displayName") ? minion.get("displayName").getAsString() : "";
                        minionData.lastClicked = minion.has("lastClicked") ? minion.get("lastClicked").getAsLong() : 0;
                        imported2.minions.put(entry.getKey(), minionData);
                    }
                    JsonObject tracker = object(profile, "infernoMinionProfitTracker");
                    if (tracker != null) {
                        if (tracker.has("totalFuelCost"))
                            imported2.infernoTracker.totalFuelCost = tracker.get("totalFuelCost").getAsDouble();
                        JsonObject items = object(tracker, "items");
                        if (items != null) for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                            if (!entry.getValue().isJsonObject()) continue;
                            JsonObject item = entry.getValue().getAsJsonObject();
                            MinionItemTracker.TrackedItem tracked = new MinionItemTracker.TrackedItem();
                            tracked.timesGained = item.has("timesGained") ? item.get("timesGained").getAsLong() : 0;
                            tracked.totalAmount = item.has("totalAmount") ? item.get("totalAmount").getAsLong() : 0;
                            tracked.hidden = item.has("hidden") && item.get("hidden").getAsBoolean();
                            imported2.infernoTracker.items.put(entry.getKey(), tracked);
                        }
                    }
                    // A profile with neither a minions nor a tracker object is skipped, so no
                    // empty ProfileData is stored.
                    if (minions == null && tracker == null) continue;
                    data.profiles.put(profileEntry.getKey(), imported2);
                    imported++;
                }
            }
            root.importedFromSkyHanni = true;
            // The imported data and the flag are written at once instead of waiting for the dirty
            // tick.
            save();
            SkyMe.LOGGER.info("[SkyMe] Imported minion data of {} SkyHanni profile(s)", imported);
        } catch (Exception e) {
            // A failure part way leaves the profiles imported so far in root, with the flag still
            // false.
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni minion data", e);
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for strings it cannot parse, which marks the
     * key as not being a player UUID.
     */
    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Tolerates a null parent so that lookups can chain. For example, object(object(json,
     * "storage"), "players") is null when either level is missing or is not an object.
     */
    private static @Nullable JsonObject object(@Nullable JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement element = parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    // --- Data model (minion-storage.json) ---------------------------------------------------

    private static final class Root {
        /**
         * Set only by a successful importFromSkyHanni run and persisted with the rest of the
         * store.
         */
        boolean importedFromSkyHanni = false;
        Map<String, PlayerData> players = new LinkedHashMap<>(); // playerUUID -> data
    }

    private static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>(); // profileName -> data
    }

    /**
     * profileSpecific hands out instances of this class directly, so callers change them in place
     * and must call markDirty to have the changes saved.
     */
    public static final class ProfileData {
        /** Keyed by minion location. */
        public Map<String, MinionData> minions = new LinkedHashMap<>();

        public InfernoMinionProfitTracker.Data infernoTracker = new InfernoMinionProfitTracker.Data();

        /**
         * Restores defaults for fields that Gson set to null, including nested fields inside the
         * tracker data.
         */
        void fillNulls() {
            if (minions == null) minions = new LinkedHashMap<>();
            if (infernoTracker == null) infernoTracker = new InfernoMinionProfitTracker.Data();
            infernoTracker.fillNulls();
        }
    }

    /**
     * One stored minion, keyed in ProfileData.minions by its location string. Gson serialises
     * these fields to JSON and reads them back.
     */
    public static final class MinionData {
        /** Name shown for the minion. */
        public String displayName = "";

        /** {@code 0} when unknown. */
        public long lastClicked = 0;

        /** When the fuel runs out, {@code 0} when unknown. */
        public long fuelEnd = 0;

        /** Name of the fuel, {@code ""} when none. */
        public String fuelName = "";

        /** Whether {@link #fuelEnd} is exact rather than estimated. */
        public boolean fuelExact = false;

        /** Whether the fuel reminder for the current fuel was already sent. */
        public boolean fuelHourSent = false;
    }
}
