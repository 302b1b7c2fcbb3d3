/*
 * Keeps one JSON document of tracker data in the game config directory, keyed by player UUID and
 * then by profile name, plus shared tracker display modes and a list of Jacob contests. init loads
 * it once and hooks three client events to write it back. Callers get the current profile's data
 * from profileSpecific, change it in place and call markDirty so a later save writes it. Every
 * accessor reads the one static root, which load may replace outright.
 */
package dev.altevo.skyme.features.combat.tracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.end.DraconicSacrificeTracker;
import dev.altevo.skyme.features.combat.end.DragonProfitTracker;
import dev.altevo.skyme.features.combat.end.EnderNodeTracker;
import dev.altevo.skyme.features.combat.ghost.GhostTracker;
import dev.altevo.skyme.features.fishing.extras.FishingProfitTracker;
import dev.altevo.skyme.features.fishing.extras.SeaCreatureCatchTracker;
import dev.altevo.skyme.features.mining.skyhanni.CorpseTracker;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerProfitTracker;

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

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Persists all per-profile tracker data across sessions.
 * <p>
 * Data is organised as playerUUID → profileName → data. {@link #init()} also
 * initialises {@link MiscProfileStorage}.
 */
public final class CombatProfileStorage {
    /**
     * Pretty printing keeps the file readable; with HTML escaping off, characters such as <, > and
     * & in item names are written as they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("combat-profile-storage.json");

    /**
     * Starts with empty defaults and is replaced only when load parses the file to a non-null
     * value.
     */
    private static Root root = new Root();
    /**
     * Set by markDirty and cleared at the start of save; the three event handlers write only while
     * it is true.
     */
    private static boolean dirty = false;
    private static boolean initialized = false;
    /**
     * Counts only ticks on which dirty is true, because the && stops the increment otherwise. If
     * ticks is 195 when data is marked dirty, the fifth dirty tick brings it to 200 and saves. The
     * count is not reset after a save.
     */
    private static int ticks = 0;

    private CombatProfileStorage() {
    }

    // ── Top-level ─────────────────────────────────────────────────────────────

    private static final class Root {
        Map<String, PlayerData> players = new LinkedHashMap<>();
        Map<String, String> trackerDisplayModes = new LinkedHashMap<>();
        /**
         * Can be null after load, because load does not repair it; knownJacobContests() fills it
         * on demand.
         */
        List<JacobContest> knownJacobContests = new ArrayList<>();
    }

    public static final class JacobContest {
        public long startTime;
        public List<String> crops = new ArrayList<>();
        public @Nullable String boostedCrop;

        public JacobContest() {
        } // Gson no-arg

        public JacobContest(long startTime, List<String> crops, @Nullable String boostedCrop) {
            this.startTime = startTime;
            // Copies the list so later changes to the caller's list do not alter the stored
            // contest.
            this.crops = new ArrayList<>(crops);
            this.boostedCrop = boostedCrop;
        }
    }

    private static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
    }

    // ── Per-profile data ──────────────────────────────────────────────────────

    public static final class ProfileData {
        // Combat trackers
        public GhostTracker.Data ghostTracker = new GhostTracker.Data();
        public long ghostBestiaryKills = 0L;
        public DraconicSacrificeTracker.Data draconicSacrificeTracker = new DraconicSacrificeTracker.Data();
        public Map<String, SlayerRngMeterStorage> slayerRngMeter = new java.util.LinkedHashMap<>();

        // Mining
        public CorpseTracker.Data corpseTracker = new CorpseTracker.Data();

        // Slayer profit
        public Map<String, SlayerProfitTracker.Data> slayerProfitData = new java.util.LinkedHashMap<>();

        // Fishing
        public FishingProfitTracker.Data fishingProfitTracker = new FishingProfitTracker.Data();
        public SeaCreatureCatchTracker.Data seaCreatureTracker = new SeaCreatureCatchTracker.Data();
        // Trophy fish counts
        public Map<String, Map<String, Integer>> trophyFishes = new java.util.LinkedHashMap<>();
        /**
         * Null means no value is known yet, which differs from an explicit false.
         */
        public @Nullable Boolean fishingBaitSackEnabled = null;

        // Crop milestones
        public Map<String, Long> cropMilestoneCounter = new java.util.LinkedHashMap<>();

        // Garden Greenhouse
        public long greenhouseNextCycle = 0L;

        // Dragon fight
        public EnderNodeTracker.Data enderNodeTracker = new EnderNodeTracker.Data();
        public DragonProfitTracker.Data dragonProfitTracker = new DragonProfitTracker.Data();

        /** Ensure all nullable containers are non-null after loading from disk. */
        void fillNulls() {
            // A field written as null in the file is read back as null. Each outer object is
            // replaced before its inner maps are checked, so no step dereferences null.
            if (enderNodeTracker == null) enderNodeTracker = new EnderNodeTracker.Data();
            if (enderNodeTracker.items == null) enderNodeTracker.items = new LinkedHashMap<>();
            if (enderNodeTracker.lootCount == null) enderNodeTracker.lootCount = new LinkedHashMap<>();
            if (dragonProfitTracker == null) dragonProfitTracker = new DragonProfitTracker.Data();
            if (dragonProfitTracker.items == null) dragonProfitTracker.items = new LinkedHashMap<>();
            if (dragonProfitTracker.dragonKills == null) dragonProfitTracker.dragonKills = new LinkedHashMap<>();
            if (corpseTracker == null) corpseTracker = new CorpseTracker.Data();
            // Runs after the null check above, so the nested repair always has an object.
            corpseTracker.fillNulls();
            if (ghostTracker == null) ghostTracker = new GhostTracker.Data();
            if (ghostTracker.items == null) ghostTracker.items = new LinkedHashMap<>();
            if (draconicSacrificeTracker == null) draconicSacrificeTracker = new DraconicSacrificeTracker.Data();
            if (draconicSacrificeTracker.items == null) draconicSacrificeTracker.items = new LinkedHashMap<>();
            if (draconicSacrificeTracker.sacrificedItemsMap == null) draconicSacrificeTracker.sacrificedItemsMap = new LinkedHashMap<>();
            if (slayerRngMeter == null) slayerRngMeter = new LinkedHashMap<>();
            if (slayerProfitData == null) slayerProfitData = new LinkedHashMap<>();
            // Runs after slayerProfitData is known to be non-null, and repairs each slayer's item
            // map.
            for (SlayerProfitTracker.Data sd : slayerProfitData.values()) {
                if (sd.items == null) sd.items = new LinkedHashMap<>();
            }
            if (fishingProfitTracker == null) fishingProfitTracker = new FishingProfitTracker.Data();
            if (fishingProfitTracker.items == null) fishingProfitTracker.items = new LinkedHashMap<>();
            if (seaCreatureTracker == null) seaCreatureTracker = new SeaCreatureCatchTracker.Data();
            seaCreatureTracker.fillNulls();
            if (trophyFishes == null) trophyFishes = new LinkedHashMap<>();
            if (cropMilestoneCounter == null) cropMilestoneCounter = new LinkedHashMap<>();
        }
    }

    /** Per-slayer RNG drop meter state. */
    public static final class SlayerRngMeterStorage {
        /**
         * -1 for the numbers and "?" for the item mean the meter values are not known yet.
         */
        public long currentMeter = -1L;
        public long gainPerBoss = -1L;
        public long goalNeeded = -1L;
        public String itemGoal = "?";

        public SlayerRngMeterStorage() {
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public static synchronized void init() {
        if (initialized) return;
        // Set before any other step, so a second call returns at once and the event handlers are
        // registered only once.
        initialized = true;
        // Runs before load because profileSpecific reads the profile name that MiscProfileStorage
        // supplies.
        MiscProfileStorage.init();
        load();
        // At 20 client ticks a second, 200 dirty ticks is about ten seconds between automatic
        // writes.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (dirty && ++ticks % 200 == 0) save();
        });
        // Disconnect and shutdown flush pending changes without waiting for the tick interval.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, c) -> {
            if (dirty) save();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (dirty) save();
        });
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns the profile-specific data for the current player and profile.
     * Returns {@code null} if player or profile name is unavailable.
     */
    public static @Nullable ProfileData profileSpecific() {
        Minecraft mc = Minecraft.getInstance();
        String profileName = MiscProfileStorage.profileName();
        // Returns null on screens where no player exists or the profile name is still empty.
        if (profileName.isEmpty() || mc.player == null) return null;
        String uuid = mc.player.getUUID().toString();
        // Creates the player and profile entries the first time they are used. Creating them does
        // not mark storage dirty, so they reach disk with the next save.
        PlayerData playerData = root.players.computeIfAbsent(uuid, k -> new PlayerData());
        ProfileData pd = playerData.profiles.computeIfAbsent(profileName, k -> new ProfileData());
        // Repairs on every call, so data loaded from disk is always complete before a caller uses
        // it.
        pd.fillNulls();
        return pd;
    }

    /** Persisted display modes of the trackers. */
    public static Map<String, String> trackerDisplayModes() {
        // Returns the live map, so a caller that changes it must call markDirty for the change to
        // be written.
        return root.trackerDisplayModes;
    }

    /** The known Jacob contests; never null. */
    public static List<JacobContest> knownJacobContests() {
        if (root.knownJacobContests == null) root.knownJacobContests = new ArrayList<>();
        return root.knownJacobContests;
    }

    /** Replaces the known Jacob contests and marks storage as dirty. */
    public static void setKnownJacobContests(List<JacobContest> jacobContest) {
        // Stores a copy, so the caller's list can change later without affecting what is saved.
        root.knownJacobContests = new ArrayList<>(jacobContest);
        markDirty();
    }

    /** Marks storage as modified; actual write happens on the next auto-save interval, disconnect or client stop. */
    public static void markDirty() {
        // Only sets the flag; the write happens later on the client thread through save.
        dirty = true;
    }

    // ── I/O ───────────────────────────────────────────────────────────────────

    private static void load() {
        // With no file present, the default empty root stays in use.
        if (!Files.isRegularFile(PATH)) return;
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(reader, Root.class);
            // Gson returns null for an empty file; in that case the current root is kept.
            if (loaded != null) root = loaded;
            // Repairs top-level maps that the file holds as null, so the accessors can use them
            // without checks.
            if (root.players == null) root.players = new LinkedHashMap<>();
            if (root.trackerDisplayModes == null) root.trackerDisplayModes = new LinkedHashMap<>();
            for (PlayerData pd : root.players.values()) {
                if (pd.profiles == null) pd.profiles = new LinkedHashMap<>();
            }
        } catch (Exception e) {
            // Any read or parse error is logged, and root keeps whatever value it held before the
            // error.
            SkyMe.LOGGER.error("[SkyMe] Failed to load combat profile storage", e);
        }
    }

    public static synchronized void save() {
        // Cleared before writing, so a failed write is not retried until something calls markDirty
        // again.
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            // The data is written to a sibling temp file and then moved over the real one. The
            // real file therefore holds either the old content or the new content, never a partial
            // write.
            Path tmp = PATH.resolveSibling("combat-profile-storage.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // If the file system cannot move atomically, the move throws and the catch below logs
            // the failure.
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save combat profile storage", e);
        }
    }
}
