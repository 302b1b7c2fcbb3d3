/*
 * Keeps progress figures for the local player's scoreboard variables, drawn from cached profile
 * data and from stat lines read locally. A handler registered in init runs on every tenth client
 * tick. If a read has called want() since the last pass, the handler may fetch the player's
 * profiles, and select keeps one member object from them. The same handler scans open stats menus,
 * reads the tab list on every fortieth tick, and saves changed stats to a JSON file once no
 * container is open. Read methods such as skill, dungeon, heart and reputation prefer a live
 * helper's value where one exists, then walk dotted paths in the cached member object.
 */
package dev.altevo.skyme.features.misc.hudqol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationApi;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonProfileStorage;
import dev.altevo.skyme.features.crimson.reputationhelper.FactionType;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvLevels;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Progress values for the local player's scoreboard variables.
 *
 * Two sources get blended per field:
 *  - the player's own profile data fetched through the profile viewer
 *  - stat lines read locally from the SkyBlock menu, stats menus and the tab list
 */
public final class PlayerProgress {
    private PlayerProgress() {}

    // ---------------------------------------------------------------
    // Profile data read side
    // ---------------------------------------------------------------

    /** One progression bar: how far into the current level, how far to the next, and whether it is at the cap. */
    public record Progress(int level, long has, long need, boolean maxed) {
        /**
         * Points still missing to the next level: zero when maxed, and never negative even when
         * has already exceeds need.
         */
        long left() {
            return maxed ? 0L : Math.max(0L, need - has);
        }

        /**
         * Share of the bar from 0 to 100. A zero or negative need counts as full, so it never
         * divides by zero; for example has 250 and need 1000 gives 25.0.
         */
        double percent() {
            return maxed || need <= 0L ? 100.0 : Math.min(100.0, has * 100.0 / need);
        }
    }

    // refresh interval once profile data is loaded, retry interval while it is still missing
    private static final long REFRESH = 300000;

    private static final long RETRY = 60000;
    private static final Gson GSON = new Gson();
    /**
     * Matches an optionally tagged class milestone chat line. The glyph group is one of nine
     * consecutive characters, which the chat handler turns into 1 to 9 by its offset from the
     * first.
     */
    private static final Pattern MILESTONE = Pattern.compile("^(?:\\[\\w+] )?(?:Healer|Mage|Berserk|Archer|Tank) Milestone (?<glyph>[\u2776-\u277e]):.*");

    /**
     * Volatile so the member and profile written in the fetch's completion callback are seen by
     * the tick handler and the read methods.
     */
    private static volatile @Nullable JsonObject member = null;
    private static volatile @Nullable JsonObject profile = null;
    private static volatile long requestedAt = 0;
    private static volatile boolean loading = false;
    private static volatile boolean wanted = false;
    /**
     * Zero means no milestone was announced since the last join.
     */
    private static int milestone = 0;
    private static int ticks = 0;

    static void init() {
        // Loaded before any handler is registered, so values saved earlier show before a menu or
        // the tab list has been read.
        loadStats();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The body runs only on every tenth tick; the tab read below additionally needs the
            // counter to be a multiple of 40.
            if (++ticks % 10 != 0) {
                return;
            }
            try {
                if (wanted) {
                    refresh(client);
                }
                // Cleared even when refresh returned early because of throttling or a pending
                // request, so a later fetch happens only after some read calls want() again.
                wanted = false;

                if (client.gui.screen() instanceof AbstractContainerScreen<?> container && isStatsMenu(container.getTitle().getString())) {
                    readMenu(container);
                }

                if (ticks % 40 == 0 && SkyblockState.isOnSkyblock()) {
                    readTab(ScoreboardVariables.tabLines());
                }

                // Saving waits until no container screen is open, so scanning a menu writes the
                // file once after it closes rather than on every changed value.
                if (statsDirty && !(client.gui.screen() instanceof AbstractContainerScreen)) {
                    saveStats();
                }
            } catch (RuntimeException ignored) {
                // a malformed GUI here must never take the tick loop down
            }
        });

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) {
                return;
            }
            String raw = ChatFormatting.stripFormatting(message.getString());
            Matcher matcher = raw == null ? null : MILESTONE.matcher(raw.trim());
            if (matcher != null && matcher.matches()) {
                // The glyph's offset from the first milestone character plus one gives the number,
                // so the first glyph yields 1 and the last yields 9.
                milestone = matcher.group("glyph").charAt(0) - '\u2776' + 1;
            }
        });

        // Each new connection clears the milestone, so milestone() returns 0 until a fresh
        // announcement arrives.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> milestone = 0);
    }

    /** Mark the cached data as needed right now, the reads below call this themselves. */
    static void want() {
        wanted = true;
    }

    /** Pull the profiles for the local player, throttled and one request in flight. */
    private static void refresh(Minecraft client) {
        // Skipped while a request is already pending, without a player, or when not on SkyBlock.
        if (loading || client.player == null || !SkyblockState.isOnSkyblock()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Until a member is cached, attempts are spaced RETRY ms apart (one minute), and
        // afterwards REFRESH ms apart (five minutes). For example, a failed request at t=0 allows
        // the next attempt at t=60000.
        if (now - requestedAt < (member == null ? RETRY : REFRESH)) {
            return;
        }
        // Stamped before the call, so a failed fetch still waits out the interval.
        requestedAt = now;
        loading = true;

        UUID uuid = client.player.getUUID();
        ProfileViewer.profiles(uuid).whenComplete((data, error) -> {
            // Cleared on success and failure alike; on an error or null data the previously cached
            // member stays in place.
            loading = false;
            if (error == null && data != null) {
                select(uuid, data);
            }
        });
    }

    /** Pick our member object out of the returned profiles, the selected profile first. */
    static void select(UUID uuid, JsonObject data) {
        // Profiles that lack our member entry, or whose entry has a deletion_notice, are skipped.
        // A profile marked selected wins at once; otherwise the first eligible profile is used,
        // and if none qualifies the old cache is kept.
        if (!(data.get("profiles") instanceof JsonArray profiles)) {
            return;
        }
        // Member keys are the UUID without dashes.
        String id = uuid.toString().replace("-", "");
        JsonObject first = null;
        JsonObject firstMember = null;
        for (JsonElement element : profiles) {
            if (!(element instanceof JsonObject candidate)
                    || !(candidate.get("members") instanceof JsonObject members)
                    || !(members.get(id) instanceof JsonObject mine)
                    || mine.has("deletion_notice")) {
                continue;
            }
            if (candidate.has("selected") && candidate.get("selected").getAsBoolean()) {
                profile = candidate;
                member = mine;
                return;
            }
            if (first == null) {
                first = candidate;
                firstMember = mine;
            }
        }
        if (first != null) {
            profile = first;
            member = firstMember;
        }
    }

    /** Read one field, walking dotted paths like {@code skill_tree.experience.mining}. */
    private static @Nullable JsonElement path(String dotted) {
        // Every read requests fresh data this way, which is what keeps the tick handler fetching.
        want();
        JsonElement element = member;
        // Descends one key per dot segment. A missing key or a non-object step returns null, and
        // so does any path while no member is cached.
        for (String key : dotted.split("\\.")) {
            if (!(element instanceof JsonObject object) || !object.has(key)) {
                return null;
            }
            element = object.get(key);
        }
        return element;
    }

    private static long number(String dotted) {
        JsonElement element = path(dotted);
        try {
            // Returns -1 for a missing, non-primitive or non-numeric value; fractions are
            // truncated by the cast.
            return element == null || !element.isJsonPrimitive() ? -1 : (long) element.getAsDouble();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static String text(String dotted) {
        JsonElement element = path(dotted);
        // Missing or non-primitive values become an empty string, which title and faction treat as
        // unknown.
        return element == null || !element.isJsonPrimitive() ? "" : element.getAsString();
    }

    static @Nullable Progress skill(String name) {
        XpProgress.Skill live = XpProgress.skill(name);
        // Live data from XpProgress takes precedence. A maxed live skill returns a full bar, and a
        // current/needed xp text is split on the slash and parsed.
        if (live != null && live.level >= 0 && live.max) {
            return new Progress(live.level, 0, 0, true);
        }
        if (live != null && live.level >= 0 && live.xp.contains("/")) {
            String[] parts = live.xp.split("/");
            Double has = MiscText.formatDoubleOrNull(parts[0].trim());
            Double need = MiscText.formatDoubleOrNull(parts[1].trim());
            // If either side fails to parse or need is not positive, this falls through to the
            // profile data below.
            if (has != null && need != null && need > 0) {
                return new Progress(live.level, has.longValue(), need.longValue(), false);
            }
        }

        // The profile key is SKILL_ plus the upper-cased name, so Mining reads
        // player_data.experience.SKILL_MINING.
        long xp = number("player_data.experience.SKILL_" + name.toUpperCase(java.util.Locale.ROOT));
        if (xp < 0) {
            return null;
        }
        // Runecrafting is passed to LevelFinder under the name Runecraft.
        LevelFinder.LevelInfo info = LevelFinder.getLevelInfo(name.equals("Runecrafting") ? "Runecraft" : name, xp);
        int cap = skillCap(name);
        // Levels at or above the cap are clamped to the cap and shown as a full bar.
        if (info.level >= cap) {
            return new Progress(cap, 0, 0, true);
        }
        return new Progress(info.level, info.levelXP, info.nextLevelXP, false);
    }

    /**
     * Foraging uses HomeSkillCaps when a member is cached and 57 otherwise. Taming adds one per
     * sacrificed pet type up to ten, so four types give 54. Farming adds the Jacob's perk value,
     * with a missing value (-1) counted as 0.
     */
    private static int skillCap(String name) {
        return switch (name) {
            case "Foraging" -> {
                JsonObject current = member;
                yield current == null ? 57 : HomeSkillCaps.foraging(profile, current);
            }
            case "Runecrafting", "Social" -> 25;
            case "Taming" -> {
                JsonElement sacrificed = path("pets_data.pet_care.pet_types_sacrificed");
                yield 50 + (sacrificed != null && sacrificed.isJsonArray()
                        ? Math.min(10, sacrificed.getAsJsonArray().size()) : 0);
            }
            case "Farming" -> 50 + (int) Math.max(0, number("jacobs_contest.perks.farming_level_cap"));
            case "Mining", "Combat", "Enchanting" -> 60;
            default -> 50;
        };
    }

    /** Catacombs when {@code dungeonClass} is null, the chosen class otherwise. */
    static @Nullable Progress dungeon(@Nullable String dungeonClass) {
        // A null class reads Catacombs experience; any other value is inserted into the
        // player_classes path as given.
        long xp = number(dungeonClass == null
                ? "dungeons.dungeon_types.catacombs.experience"
                : "dungeons.player_classes." + dungeonClass + ".experience");
        if (xp < 0) {
            return null;
        }
        LevelFinder.LevelInfo info = LevelFinder.getLevelInfo("Catacombs", xp);
        // Only classes are capped at 50; Catacombs keeps whatever level LevelFinder reports.
        if (dungeonClass != null && info.level >= 50) {
            return new Progress(50, 0, 0, true);
        }
        return new Progress(info.level, info.levelXP, info.nextLevelXP, false);
    }

    /** Heart of the Forest when {@code foraging} is set, Heart of the Mountain otherwise. */
    static @Nullable Progress heart(boolean foraging) {
        long xp = number(foraging ? "skill_tree.experience.foraging" : "skill_tree.experience.mining");
        // Heart of the Mountain falls back to mining_core.experience when the skill tree entry is
        // missing; Heart of the Forest has no fallback.
        if (xp < 0 && !foraging) {
            xp = number("mining_core.experience");
        }
        if (xp < 0) {
            return null;
        }
        PvLevels.Level level = PvLevels.of(foraging ? HOTF : PvLevels.HOTM, xp);
        return new Progress(level.level(), level.xpInLevel(), level.xpForNext(), level.maxed());
    }

    /** SkyBlock level, where every 100 xp is a level. */
    static @Nullable Progress skyblockLevel() {
        long xp = number("leveling.experience");
        // For example, 12345 xp gives level 123 with 45 of 100 towards the next.
        return xp < 0 ? null : new Progress((int) (xp / 100), xp % 100, 100, false);
    }

    static long magicalPower() {
        return number("accessory_bag_storage.highest_magical_power");
    }

    static String powerStone() {
        return title(text("accessory_bag_storage.selected_power"));
    }

    static String selectedClass() {
        return title(text("dungeons.selected_dungeon_class"));
    }

    static String faction() {
        // The live reputation helper's faction wins when it has one.
        FactionType live = CrimsonIsleReputationApi.factionType();
        if (live != null) {
            return live.factionName;
        }
        String faction = text("nether_island_player_data.selected_faction");
        // Only mages and barbarians are mapped; anything else, including a missing value, gives an
        // empty string.
        return faction.equals("mages") ? "Mage" : faction.equals("barbarians") ? "Barbarian" : "";
    }

    /** Raw faction points, the local tracker wins over the profile data. */
    static @Nullable Long reputation(FactionType faction) {
        // The local tracker is keyed by the enum constant's name, while the profile field below
        // uses the faction's apiName plus _reputation.
        CrimsonProfileStorage.ProfileData local = CrimsonProfileStorage.profileSpecific();
        Integer value = local == null ? null : local.crimsonIsle.reputation.get(faction.name());
        if (value != null) {
            return value.longValue();
        }

        JsonElement element = path("nether_island_player_data." + faction.apiName + "_reputation");
        try {
            return element == null || !element.isJsonPrimitive() ? null : (long) element.getAsDouble();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Xp table handed to PvLevels.of for Heart of the Forest, in place of PvLevels.HOTM.
     */
    static final long[] HOTF = {0, 3000, 9000, 25000, 60000, 100000, 150000, 200000};
    /**
     * Matched to REP_TITLES by index, so both arrays must keep the same length and ascending
     * points for repTier.
     */
    static final long[] REP_POINTS = {-3000, -1000, 0, 1000, 3000, 6000, 12000};
    static final String[] REP_TITLES = {"Hostile", "Unfriendly", "Neutral", "Friendly", "Trusted", "Honored", "Hero"};

    /** Index into {@link #REP_TITLES} for the given points. */
    static int repTier(long points) {
        // Keeps the last threshold not above the points, which relies on ascending order. Points
        // below the first threshold still give tier 0. For example, 4500 passes 3000 but not 6000,
        // giving tier 4, Trusted.
        int tier = 0;
        for (int i = 0; i < REP_POINTS.length; i++) {
            if (points >= REP_POINTS[i]) {
                tier = i;
            }
        }
        return tier;
    }

    /** The dungeon class milestone, 1 to 9, 0 until one was announced since joining. */
    static int milestone() {
        return milestone;
    }

    /**
     * Lower-cases the text, splits on underscores, capitalises each non-empty word and joins with
     * spaces, so some_power_name becomes Some Power Name.
     */
    private static String title(String raw) {
        if (raw.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String word : raw.toLowerCase(java.util.Locale.ROOT).split("_")) {
            if (!word.isEmpty()) {
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------
    // Stats read locally from menus and the tab list
    // ---------------------------------------------------------------

    private static final Pattern STAT_LINE = Pattern.compile("^\\s*(?:[^A-Za-z0-9\\s]+\\s*)?(?<name>[A-Z][A-Za-z ]*[a-z])\\s*:?\\s*[^\\d+\\-\\s]*\\s*(?<value>[+-]?[\\d,]+(?:\\.\\d+)?%?)\\s*$");
    /**
     * Last seen value text per variable name, kept with any sign, commas or percent sign; filled
     * from the saved file and from menu and tab reads.
     */
    private static final Map<String, String> STATS = new ConcurrentHashMap<>();
    /**
     * Lower-cased label mapped to its variable name; a label registered twice points to the later
     * variable.
     */
    private static final Map<String, String> STAT_NAMES = new LinkedHashMap<>();
    private static final Path STATS_FILE = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("scoreboard_stats.json");
    private static boolean statsDirty = false;

    /** Register a {@code {stat}} variable: the map value and every {@code Label:} alias it reads from. */
    static void stat(String name, String... labels) {
        for (String label : labels) {
            // Lower-cased so the lookup in read ignores case.
            STAT_NAMES.put(label.toLowerCase(java.util.Locale.ROOT), name);
        }
    }

    /** A stat value read from the sb menu or tab, empty until it has been seen once. */
    static String stat(String name) {
        String value = STATS.get(name);
        return value == null ? "" : value;
    }

    private static boolean isStatsMenu(String title) {
        return title.contains("Stats") || title.equals("SkyBlock Menu") || title.startsWith("Your SkyBlock Profile");
    }

    private static void readMenu(AbstractContainerScreen<?> container) {
        for (Slot slot : container.getMenu().slots) {
            ItemStack item = slot.getItem();
            // Empty slots carry no lore and are skipped.
            if (item.isEmpty()) {
                continue;
            }
            for (String line : ItemUtils.getLoreStrings(item)) {
                read(line);
            }
        }
    }

    static void readTab(List<String> lines) {
        for (String line : lines) {
            read(line);
        }
    }

    /** Read one {@code Label: value} line, anything that is not a registered stat line is ignored. */
    static void read(String line) {
        String stripped = ChatFormatting.stripFormatting(line);
        // Lines longer than 60 characters after stripping are ignored outright.
        if (stripped == null || stripped.length() > 60) {
            return;
        }
        // STAT_LINE allows a leading symbol run, then a capitalised label ending in a lowercase
        // letter, an optional colon, a non-digit glyph run, and a signed number with optional
        // commas, decimals and percent sign. For example, Strength: 245 gives name Strength and
        // value 245.
        Matcher matcher = STAT_LINE.matcher(stripped);
        if (!matcher.matches()) {
            return;
        }

        String name = STAT_NAMES.get(matcher.group("name").trim().toLowerCase(java.util.Locale.ROOT));
        if (name == null) {
            return;
        }
        String value = matcher.group("value");
        // STATS.put returns the previous value, so only a new or changed value sets the dirty
        // flag; seeing the same value every tick triggers no save.
        if (!value.equals(STATS.put(name, value))) {
            statsDirty = true;
        }
    }

    private static void loadStats() {
        try {
            // Without a saved file, STATS starts empty.
            if (!Files.isRegularFile(STATS_FILE)) {
                return;
            }
            Map<String, String> saved = GSON.fromJson(Files.readString(STATS_FILE), new TypeToken<Map<String, String>>() {}.getType());
            if (saved != null) {
                STATS.putAll(saved);
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable or malformed file is only logged, and the stats start empty.
            SkyMe.LOGGER.warn("[SkyMe] Couldn't read the saved scoreboard stats");
        }
    }

    private static void saveStats() {
        // Cleared before writing, so a failed write is not retried until some value changes again.
        statsDirty = false;
        try {
            Files.createDirectories(STATS_FILE.getParent());
            // Serialises a snapshot copy of the concurrent map.
            Files.writeString(STATS_FILE, GSON.toJson(new LinkedHashMap<>(STATS)));
        } catch (IOException ignored) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't save the scoreboard stats");
        }
    }

    public static void setMemberForTesting(@Nullable JsonObject testMember) {
        member = testMember;
        profile = null;
        // A far-future stamp keeps refresh from ever firing over the injected member; passing null
        // resets it to 0 so fetching can resume.
        requestedAt = testMember == null ? 0 : Long.MAX_VALUE / 2;
    }

    public static void setMilestoneForTesting(int value) {
        milestone = value;
    }

    public static void readForTesting(String line) {
        read(line);
    }

    public static void clearStatsForTesting() {
        STATS.clear();
    }
}
