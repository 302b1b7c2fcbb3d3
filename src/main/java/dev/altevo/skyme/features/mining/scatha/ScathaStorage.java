package dev.altevo.skyme.features.mining.scatha;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.util.AsyncFileWriter;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/** Tracks your lifetime Scatha farming stats, per player and profile: worm kills, the pet drops,
 *  the attribute drops, and the achievements. The file is skyme/scatha-stats.json.
 *
 *  The backing JSON is one Root class, serialized as-is. Collections a file leaves out may load as
 *  null; [fillNulls] restores their empty defaults. */
public final class ScathaStorage {

    /**
     * Pretty-printed, with HTML escaping off, so characters such as '<' and '=' are written as-is.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("scatha-stats.json");

    public static final class ProfileData {
        public int stonewormKills = 0;
        public int scathaKills = 0;
        public int bestiaryRank = -1;
        public int rarePets = 0;
        public int epicPets = 0;
        public int legendaryPets = 0;
        public int blockBrans = 0;
        /**
         * Null means no pet has been recorded, and sinceLastPet then returns -1.
         */
        public @Nullable Integer scathaKillsAtLastPet = null;
        public boolean dryStreakUnsure = false;
        public @Nullable String today = null;
        public int todayStoneworms = 0;
        public int todayScathas = 0;
        public int todaySpawnStreak = 0;
        public int todayBlockBrans = 0;
        public @Nullable String lastFarmedDay = null;
        public int farmingStreak = 0;
        public int farmingStreakBest = 0;
        public @Nullable Float magicFind = null;
        public @Nullable Float bestiaryMagicFind = null;
        public @Nullable Float petLuck = null;
        public Set<String> stews = new LinkedHashSet<>();
        public Map<String, Integer> attributes = new LinkedHashMap<>();
        public Map<String, Long> achievements = new LinkedHashMap<>();
        public Map<String, Integer> achievementRepeats = new LinkedHashMap<>();
        public Map<String, Float> achievementBest = new LinkedHashMap<>();
        public int axisTipsShown = 0;

        /** Install the collection defaults for the fields left null, so mutation never needs a
         *  null check. Run it on every profile loaded from disk. */
        void fillNulls() {
            if (stews == null) stews = new LinkedHashSet<>();
            if (attributes == null) attributes = new LinkedHashMap<>();
            if (achievements == null) achievements = new LinkedHashMap<>();
            if (achievementRepeats == null) achievementRepeats = new LinkedHashMap<>();
            if (achievementBest == null) achievementBest = new LinkedHashMap<>();
        }

        public int pets() {
            return rarePets + epicPets + legendaryPets;
        }

        public int sinceLastPet() {
            // Clamped at 0 so a kill count below the snapshot never goes negative. For example,
            // 120 kills with 95 at the last pet gives 25.
            return scathaKillsAtLastPet == null ? -1 : Math.max(0, scathaKills - scathaKillsAtLastPet);
        }
    }

    private static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
    }

    /** The file. */
    private static final class Root {
        Map<String, PlayerData> players = new LinkedHashMap<>();
    }

    private static Root root = new Root();
    private static boolean dirty = false;
    private static int ticks = 0;
    private static @Nullable ProfileData testProfile = null;
    /** What to read when there's no profile to read; it is never saved. */
    private static final ProfileData UNKNOWN = new ProfileData();

    private ScathaStorage() {}

    static void init() {
        MiscProfileStorage.init();
        load();
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // && short-circuits, so the counter advances only on dirty ticks. The file is saved on
            // every 200th of them, about 10 s at 20 ticks a second.
            if (dirty && ++ticks % 200 == 0) save();
        });
        // Dirty data is flushed on disconnect and on shutdown, so changes since the last timed
        // save are kept.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, mc) -> {
            if (dirty) save();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            if (dirty) save();
        });
    }

    /** The stats of your current SkyBlock profile; an empty one until you choose a profile. */
    public static ProfileData profile() {
        // A test profile takes precedence over the real one.
        if (testProfile != null) return testProfile;
        Minecraft mc = Minecraft.getInstance();
        String profile = MiscProfileStorage.profileName();
        // All callers share UNKNOWN when there is no profile name or no player. Writes to it are
        // never saved.
        if (profile.isEmpty() || mc.player == null) return UNKNOWN;
        // Keyed by player UUID, then by profile name. Entries are created on first access and
        // reach the file on the next save.
        ProfileData data = root.players.computeIfAbsent(mc.player.getUUID().toString(), uuid -> new PlayerData())
                .profiles.computeIfAbsent(profile, name -> new ProfileData());
        // Rerun on every access, so callers can always assume the collections are non-null.
        data.fillNulls();
        return data;
    }

    static void markDirty() {
        dirty = true;
    }

    /** Swap in a transient profile for the tests; null puts the real one back. */
    public static void setProfileForTesting(@Nullable ProfileData data) {
        testProfile = data;
        if (data != null) data.fillNulls();
    }

    private static void load() {
        // A missing file leaves the empty Root in place.
        if (!Files.isRegularFile(PATH)) return;
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(reader, Root.class);
            // Gson returns null for an empty file, in which case the empty Root is kept.
            if (loaded != null) root = loaded;
            // Fill the map slots a hand-trimmed file may have dropped.
            if (root.players == null) root.players = new LinkedHashMap<>();
            for (PlayerData data : root.players.values()) {
                if (data.profiles == null) data.profiles = new LinkedHashMap<>();
                for (ProfileData profile : data.profiles.values()) profile.fillNulls();
            }
        } catch (Exception e) {
            // On failure the error is only logged, and root keeps whatever it held before.
            SkyMe.LOGGER.error("[SkyMe] Failed to load the Scatha farming stats", e);
        }
    }

    static synchronized void save() {
        // dirty is cleared before serializing. The JSON string is built here on the calling
        // thread, and only that string is handed to the writer.
        dirty = false;
        AsyncFileWriter.write(PATH, GSON.toJson(root), "[SkyMe] Failed to save the Scatha farming stats");
    }
}
