package dev.altevo.skyme.features.fishing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.pet.Pet;
import dev.altevo.skyme.features.misc.pet.PetCache;
import dev.altevo.skyme.features.misc.pet.PetManager;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the player's active pet resolvable when {@link PetCache} has not caught up yet, using the tab list's pet
 * widget and pet-related chat messages (autopet, despawn, summon).
 *
 * <p>Priority: tab list &rarr; pending autopet &rarr; remembered pet of a profile the cache does not track &rarr;
 * pet cache.</p>
 *
 * <p>The last known pet of each profile is persisted so it can be used after a profile switch.</p>
 */
public final class PetTracker {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("pet_tracker.json");

    private static final String PROFILE_ID_PREFIX = "Profile ID: ";
    private static final Pattern AUTOPET =
            Pattern.compile("^Autopet equipped your \\[Lvl (?<level>\\d+)] (?<name>.+?)! VIEW RULE$");
    private static final Pattern DESPAWN = Pattern.compile("^You despawned your (?<name>.+?)!$");
    private static final Pattern SUMMON = Pattern.compile("^You summoned your (?<name>.+?)!$");
    /**
     * The name stops before any ✦ or [, and everything from ✦ onward is dropped. Surrounding
     * whitespace is allowed.
     */
    private static final Pattern TAB_PET =
            Pattern.compile("^\\s*\\[Lvl (?<level>\\d+)] (?<name>[^✦\\[]+?)\\s*(?:✦.*)?$");

    /** Sorts the player list entries in tab list display order. */
    private static final Comparator<PlayerInfo> TAB_ORDER = Comparator
            .comparingInt((PlayerInfo entry) -> -entry.getTabListOrder())
            .thenComparingInt(entry -> entry.getGameMode() == GameType.SPECTATOR ? 1 : 0)
            .thenComparing(entry -> entry.getTeam() != null ? entry.getTeam().getName() : "")
            .thenComparing(entry -> entry.getProfile().name(), String::compareToIgnoreCase);

    /** {@link #autopetVersion} value while the autopet switch is not yet pinned to a cache version. */
    private static final int PENDING = -1;

    /** The pet named by the most recent reading of the tab's pet widget; null = tab says no pet. */
    private static @Nullable String tabPetName;
    private static int tabPetLevel = 0;

    /** Whether the last tab scan found a pet widget line. */
    private static boolean tabPetSeen = false;

    /** The pet named by the last autopet message, or null. */
    private static @Nullable String autopetName;
    private static int autopetLevel = 0;

    /** {@link #cacheVersion} the autopet switch is pinned to, or {@link #PENDING}. */
    private static int autopetVersion = PENDING;

    /** Whether a despawn message was seen; only valid while {@link #despawnedVersion} matches. */
    private static boolean despawned = false;
    private static int despawnedVersion = 0;

    /** The pet the last summon message named; only valid while {@link #summonedVersion} matches. */
    private static @Nullable String summonedName;
    private static int summonedVersion = 0;

    /** Bumps on each pet-cache change after the first poll. */
    private static int cacheVersion = 0;

    /** {@link PetCache} state seen at the last poll. */
    private static int seenChangeCount = Integer.MIN_VALUE;
    /**
     * The pet is compared by reference, so a new Pet instance counts as a change even when it is
     * equal.
     */
    private static @Nullable Pet seenCurrentPet;

    /** {@code uuid:profileId} of the current profile, or null if chat has not told it yet. */
    private static @Nullable String profileKey;

    /** What survives a restart. */
    private static Data data = new Data();

    private static int ticks = 0;

    private PetTracker() {}

    public static void init() {
        load();

        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            onMessage(message, overlay);
            return true;
        });
        // Both events are needed so that messages cancelled by other handlers are still read.
        ClientReceiveMessageEvents.GAME_CANCELED.register(PetTracker::onMessage);

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // read the cache first so the tab scan below works with its latest state
            pollCache();

            // The cache is polled every tick, but the tab list is read and the pet remembered only
            // every 40th tick, and only on Skyblock.
            if (++ticks % 40 != 0 || !SkyblockState.isOnSkyblock()) {
                return;
            }

            readTabList(mc);
            remember();
        });
    }

    /** Finds the "Pet:" line in the tab list and reads the pet from the line after it. */
    private static void readTabList(Minecraft mc) {
        // Reset first, so if no pet line is found, resolve() falls through to the other sources.
        // The old tabPetName is kept but ignored.
        tabPetSeen = false;

        if (mc.getConnection() == null) return;
        boolean expectPetNext = false;

        // Sorting matters because the pet is read from the entry right after "Pet:". Entries
        // without a display name are skipped, even between those two.
        for (PlayerInfo info : mc.getConnection().getListedOnlinePlayers().stream().sorted(TAB_ORDER).toList()) {
            Component displayName = info.getTabListDisplayName();
            if (displayName == null) continue;

            String stripped = ChatFormatting.stripFormatting(displayName.getString());
            if (stripped == null) continue;

            if (stripped.trim().equals("Pet:")) {
                expectPetNext = true;
                continue;
            }

            // Only the first entry after "Pet:" is examined. If it matches neither form,
            // tabPetSeen stays false.
            if (expectPetNext) {
                onTabPetLine(stripped);
                return;
            }
        }
    }

    private static void onTabPetLine(String line) {
        Matcher matcher = TAB_PET.matcher(line);

        if (matcher.matches()) {
            tabPetName = matcher.group("name").trim();
            tabPetLevel = Integer.parseInt(matcher.group("level"));
            tabPetSeen = true;
            return;
        }

        if (line.trim().equals("No pet selected")) {
            tabPetName = null;
            tabPetLevel = 0;
            tabPetSeen = true;
        }
    }

    private static void onMessage(Component message, boolean overlay) {
        // Action-bar messages are ignored.
        if (overlay) return;
        String text = ChatFormatting.stripFormatting(message.getString());
        if (text == null) return;

        if (text.startsWith(PROFILE_ID_PREFIX)) {
            onProfileId(text.substring(PROFILE_ID_PREFIX.length()).trim());
            return;
        }

        Matcher matcher;
        if ((matcher = AUTOPET.matcher(text)).matches()) {
            despawned = false; // the autopet overrides an earlier despawn
            String name = matcher.group("name").replace("✦", "").trim();
            int level = Integer.parseInt(matcher.group("level"));

            autopetName = name;
            autopetLevel = level;
            autopetVersion = PENDING;

            // one tick later, pin the switch to the cache version unless the cache already shows this pet
            Scheduler.schedule(() -> {
                // Bails out if a newer autopet replaced this one or this one is already pinned.
                if (!name.equals(autopetName) || autopetLevel != level || autopetVersion != PENDING) return;
                pollCache();

                // If the cache already shows the pet, the autopet is dropped and the cache is
                // used. Otherwise it is pinned, so the next cache change makes it stale.
                if (name.equals(PetManager.activePetName()) && level == PetManager.activePetLevel()) {
                    autopetName = null;
                } else {
                    autopetVersion = cacheVersion;
                }
            }, 1);
            return;
        }

        if (DESPAWN.matcher(text).matches()) {
            autopetName = null;
            summonedName = null;
            // Without this poll, a cache change that came before the message would bump the
            // version later and immediately invalidate this despawn.
            pollCache(); // count earlier cache updates before pinning the version

            despawned = true;
            despawnedVersion = cacheVersion;
            return;
        }

        if ((matcher = SUMMON.matcher(text)).matches()) {
            despawned = false; // the summon overrides an earlier despawn

            pollCache(); // count earlier cache updates before pinning the version

            summonedName = matcher.group("name").replace("✦", "").trim();
            summonedVersion = cacheVersion;
        }
    }

    /** Tracks the current profile and claims it for the cache if no profile was recorded yet. */
    private static void onProfileId(String profileId) {
        if (profileId.isEmpty()) return;

        UUID uuid = Minecraft.getInstance().getUser().getProfileId();
        // The UUID is stored without dashes. With no UUID, the key is just ":" followed by the
        // profile id.
        String key = (uuid != null ? uuid.toString().replace("-", "") : "") + ":" + profileId;

        // the profile id may be announced again without a profile change
        if (key.equals(profileKey)) return;

        // a switch (not the very first announcement) makes the old profile's autopet irrelevant
        if (profileKey != null) {
            autopetName = null;
        }

        profileKey = key;
        // Only the first profile seen claims the cache. Later claims happen in pollCache.
        if (data.cacheProfile == null) {
            data.cacheProfile = key;
            save();
        }
    }

    /** Bumps {@link #cacheVersion} when the pet cache changed since the last poll. */
    private static void pollCache() {
        int changeCount = PetCache.changeCount();
        Pet currentPet = PetCache.getCurrentPet();

        if (changeCount == seenChangeCount && currentPet == seenCurrentPet) return;

        // MIN_VALUE marks that no poll has happened yet.
        boolean first = seenChangeCount == Integer.MIN_VALUE;
        seenChangeCount = changeCount;
        seenCurrentPet = currentPet;

        if (first) return; // the first poll only records the baseline

        cacheVersion++;

        // a cache change while on another profile means the cache now tracks that profile
        if (profileKey != null && !profileKey.equals(data.cacheProfile)) {
            // Saved immediately, so after a restart the cache is still attributed to this profile.
            data.cacheProfile = profileKey;
            save();
        }
    }

    /** A resolved active pet; name is null for no pet. */
    private record Resolved(@Nullable String name, int level, boolean fromMemory) {}

    /** Figures out the active pet from the best available source. */
    private static Resolved resolve() {
        // the tab widget is the most direct source
        if (tabPetSeen) {
            return new Resolved(tabPetName, tabPetLevel, false);
        }

        // an autopet switch that is pending or still matches the cache version
        if (autopetName != null && (autopetVersion == PENDING || autopetVersion == cacheVersion)) {
            // The autopet is trusted while still pending, or while no cache change has happened
            // since it was pinned.
            return new Resolved(autopetName, autopetLevel, false);
        }

        // the cache tracks another profile, so use what was remembered for this one
        if (profileKey != null && !profileKey.equals(data.cacheProfile)) {
            // A profile with nothing remembered resolves to no pet.
            Remembered remembered = data.profiles.get(profileKey);
            return remembered != null
                    ? new Resolved(remembered.name, remembered.level, true)
                    : new Resolved(null, 0, true);
        }

        return new Resolved(PetManager.activePetName(), PetManager.activePetLevel(), false);
    }

    /** Persists the resolved pet for the current profile if it changed. */
    private static void remember() {
        if (profileKey == null) return;

        Resolved resolved = resolve();

        // Values from memory are not written back, so memory never feeds itself.
        if (resolved.fromMemory()) {
            return;
        }

        Remembered remembered = data.profiles.get(profileKey);
        // Writes only on a change, so the 40-tick cycle does not rewrite the file each time.
        if (remembered != null && Objects.equals(remembered.name, resolved.name())
                && remembered.level == resolved.level()) return;

        data.profiles.put(profileKey, new Remembered(resolved.name(), resolved.level()));
        save();
    }

    /** Current active pet name, or null if there is none. */
    public static @Nullable String activePetName() {
        pollCache();
        return resolve().name();
    }

    /** Whether it is known that no pet is active. */
    public static boolean noPetKnown() {
        pollCache();

        if (tabPetSeen) return tabPetName == null;
        // A despawn counts only while the cache has not changed since it was seen. A later autopet
        // or summon message clears it.
        if (despawned && despawnedVersion == cacheVersion) return true;

        if (autopetName != null && (autopetVersion == PENDING || autopetVersion == cacheVersion)) {
            return false;
        }

        // On a profile the cache does not track, an absence of pet is never asserted.
        if (profileKey != null && !profileKey.equals(data.cacheProfile)) return false;

        return PetCache.noPetKnown();
    }

    /** The tab pet, else the most recently summoned pet while still current, else the active pet. */
    public static @Nullable String currentPetName() {
        pollCache();

        if (tabPetSeen) return tabPetName;
        // A summon name counts only until the next cache change.
        if (summonedName != null && summonedVersion == cacheVersion) return summonedName;
        return activePetName();
    }

    public static int activePetLevel() {
        pollCache();
        return resolve().level();
    }

    /** Level of the active pet when it is a slug, 0 otherwise. */
    public static int slugLevel() {
        pollCache();

        Resolved resolved = resolve();
        String name = resolved.name();
        // Locale.ENGLISH keeps upper-casing independent of the user's locale. Any name containing
        // "slug" in any case matches.
        return name != null && name.toUpperCase(Locale.ENGLISH).contains("SLUG") ? resolved.level() : 0;
    }

    private static void load() {
        if (!Files.isRegularFile(FILE)) return;

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            // Gson yields null for an empty file, and the defaults are kept.
            Data loaded = GSON.fromJson(reader, Data.class);
            if (loaded == null) return;
            if (loaded.profiles == null) loaded.profiles = new HashMap<>();
            // Null entries are dropped, so later lookups never return a null Remembered.
            loaded.profiles.values().removeIf(Objects::isNull);

            data = loaded;
        } catch (Exception ex) {
            SkyMe.LOGGER.warn("[SkyMe] Could not load {}", FILE, ex);
        }
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception ex) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save {}", FILE, ex);
        }
    }

    /** The file's format. */
    private static final class Data {
        @Nullable String cacheProfile;
        Map<String, Remembered> profiles = new HashMap<>();
    }

    private static final class Remembered {
        @Nullable String name;
        int level;

        /** For GSON. */
        Remembered() {
        }

        Remembered(@Nullable String name, int level) {
            this.name = name;
            this.level = level;
        }
    }

    public static void handleChatForTesting(Component message) {
        onMessage(message, false);
    }

    /** Feeds the tab scanner its pet line directly; null = no pet line found. */
    public static void setTabPetLineForTesting(@Nullable String line) {
        // Cleared first, so a null line behaves like a tab list without a pet line.
        tabPetSeen = false;
        if (line != null) onTabPetLine(line);
    }

    /** Forgets all state and re-bases the cache. */
    public static void resetForTesting() {
        tabPetSeen = false;
        tabPetName = null;
        autopetName = null;
        autopetVersion = PENDING;
        despawned = false;
        summonedName = null;
        profileKey = null;
        data = new Data();
        // seenChangeCount is not reset, so this poll bumps the version only if the cache changed
        // since the last poll.
        pollCache();
    }
}
