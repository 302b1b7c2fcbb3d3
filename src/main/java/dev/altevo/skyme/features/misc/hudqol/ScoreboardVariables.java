/*
 * Keeps a static, insertion-ordered registry of named scoreboard placeholders, each with an
 * example string, an editor category and a supplier that computes its live text from game,
 * tab-list, sidebar and tracker state. The static initializer fills the registry through add and
 * the progress, reputation and stat registrars, setting the shared `adding` field before each
 * group so that later add calls inherit that category. value looks an id up by checking test
 * overrides first, then a per-tick memo, and otherwise runs the supplier, turning exceptions and
 * null into an empty string and memoizing the result. The resolve methods pass templates to
 * ScoreboardTemplates with a live, a live-with-example-fallback or an example-only lookup. init
 * must run so that the end-of-tick hook clears the memo and the lazily built tab-line list.
 */
package dev.altevo.skyme.features.misc.hudqol;

import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.crimson.reputationhelper.FactionType;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.dungeons.score.DungeonScore;
import dev.altevo.skyme.features.dungeons.score.DungeonsMayor;
import dev.altevo.skyme.features.dungeons.secrets.DungeonPlayerManager;
import dev.altevo.skyme.features.fishing.PetTracker;
import dev.altevo.skyme.features.fishing.skyhanni.SeaCreatureDetection;
import dev.altevo.skyme.features.garden.CurrentJacobCrop;
import dev.altevo.skyme.features.garden.extras.GardenPests;
import dev.altevo.skyme.features.garden.extras.NextJacobContest;
import dev.altevo.skyme.features.helpers.world.waypoint.Location;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.kuudra.core.KuudraRunState;
import dev.altevo.skyme.features.mining.CommissionKillGlow;
import dev.altevo.skyme.features.mining.GlaciteColdOverlay;
import dev.altevo.skyme.features.mining.skyhanni.PowderType;
import dev.altevo.skyme.features.misc.TpsCounter;
import dev.altevo.skyme.features.misc.bits.BitsApi;
import dev.altevo.skyme.features.misc.buffs.BuffAlerts;
import dev.altevo.skyme.features.misc.pet.PetManager;
import dev.altevo.skyme.features.misc.quiver.QuiverApi;
import dev.altevo.skyme.features.misc.reminders.Reminders;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.shinventory.ShSkyBlockTime;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerApi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The variable registry behind the scoreboard editor: every <code>{placeholder}</code> a template
 * can use, with a translated description, a preview value and the code that produces it live.
 *
 * <p>Values are read lazily from the scoreboard, the tab list and other cached state, and are
 * memoized until the end of the client tick. Values that aren't known render {@code ""}.
 *
 * <p>Adding a variable means adding one {@link #add} line; the editor reflects the new
 * description, example and category automatically.
 */
public final class ScoreboardVariables {
    /** Editor section a variable is grouped under. */
    public enum Category {
        /**
         * Declaration order matters: all() sorts by the enum's natural order, which is its
         * ordinal, so the editor lists sections in the order written here, for example TIME before
         * LOCATION and STATS_COMBAT last.
         */
        TIME, LOCATION, MONEY, PET, LEVELS, SKILLS, MINING, FORAGING, SLAYER, MAYOR,
        DUNGEONS, CRIMSON, GARDEN, FISHING,
        STATS_WISDOM, STATS_MISC, STATS_FISHING, STATS_FORAGING, STATS_HUNTING, STATS_FARMING,
        STATS_MINING, STATS_COMBAT;

        /** Translated section header shown in the editor's variable list. */
        public Component label() {
            // Locale.ROOT keeps the lowercasing independent of the system locale, so STATS_WISDOM
            // always produces the key suffix "stats_wisdom".
            return Component.translatable("skyme.misc.hudQol.scoreboardEditor.category."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    /** One placeholder. */
    public record Variable(String id, String example, Supplier<String> value, Category category) {
        /** Translated description of this placeholder. */
        public Component description() {
            // The key is KEY plus the raw id, so the id "pet_xp" is looked up as
            // "skyme.misc.hudQol.scoreboardEditor.var.pet_xp"; renaming an id also changes the
            // translation key it reads.
            return Component.translatable(KEY + id);
        }
    }

    private static final String KEY = "skyme.misc.hudQol.scoreboardEditor.var.";
    /**
     * Insertion order is the order of registration, which all() keeps inside each section;
     * registering an existing id again replaces its variable and category but keeps its original
     * position.
     */
    private static final Map<String, Variable> VARIABLES = new LinkedHashMap<>();

    /**
     * Matches a tab line such as "[280] Name ..." and captures the level plus the first word of
     * the name; skyblockLevel accepts only a line whose captured name equals the player's own
     * name.
     */
    private static final Pattern SKYBLOCK_LEVEL = Pattern.compile("^\\[(?<level>\\d+)] (?<name>\\w+).*");
    /**
     * The amount is kept as text, with separators and an optional k or M suffix, so "Soulflow:
     * 1.2k" yields "1.2k".
     */
    private static final Pattern SOULFLOW = Pattern.compile("Soulflow: (?<amount>[\\d,.]+[kKmM]?).*");
    private static final Pattern PROFILE = Pattern.compile("Profile: (?<name>\\w+).*");
    /**
     * matches() requires the whole line, so any text after the closing parenthesis stops the line
     * from matching.
     */
    private static final Pattern VISITORS = Pattern.compile("Visitors: \\((?<count>\\d+)\\)");
    private static final Pattern NEXT_VISITOR = Pattern.compile("Next Visitor: (?<info>.+)");
    /**
     * From "Secrets Found: 45.5%" this captures "45.5"; the secrets slot adds the "%" back itself.
     */
    private static final Pattern SECRETS_PERCENT = Pattern.compile("Secrets Found: (?<percent>\\d+\\.?\\d*)%");
    private static final Pattern GEMS = Pattern.compile("Gems: (?<amount>[\\d,]+)");
    /**
     * Only digits are captured, so "Team Deaths: 1" yields "1".
     */
    private static final Pattern TEAM_DEATHS = Pattern.compile("Team Deaths: (?<deaths>\\d+)");

    /**
     * Locale.ENGLISH fixes month abbreviations and the AM/PM marker, so the date reads "22 Oct
     * 2026" on any system locale.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter CLOCK_24 = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    private static final DateTimeFormatter CLOCK_12 = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

    /** Per-tick memo of resolved values, cleared at the end of each client tick. */
    private static final Map<String, String> CACHE = new HashMap<>();
    /** Stripped tab lines, collected once per tick and only if a tab variable is asked for. */
    private static @Nullable List<String> tabCache = null;
    /** Fixed values substituted wholesale when testing (see the test accessors below). */
    private static @Nullable Map<String, String> overrides = null;
    /** Section the add() calls currently fill. */
    private static Category adding = Category.TIME;

    private ScoreboardVariables() {
    }

    /**
     * Must be called once during client setup; without the hook the memo is never cleared and
     * every value stays frozen at its first resolution.
     */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Clearing at the end of each tick means a placeholder's supplier runs at most once
            // per tick and is run again on the next tick.
            CACHE.clear();
            tabCache = null;
        });
    }

    private static void add(String id, String example, Supplier<String> value) {
        // The category comes from the shared `adding` field, so a group registered without first
        // setting it falls into whatever section was set last.
        VARIABLES.put(id, new Variable(id, example, value, adding));
    }

    /** How many placeholders are registered in {@code category}. */
    public static int count(Category category) {
        // Linear scan over the whole registry on each call; 0 for a category with no
        // registrations.
        int count = 0;
        for (Variable variable : VARIABLES.values()) {
            if (variable.category() == category) count++;
        }
        return count;
    }

    /** Every placeholder, grouped by section, in registration order. */
    public static List<Variable> all() {
        List<Variable> list = new ArrayList<>(VARIABLES.values());
        // Stable sort groups the sections without reordering within one.
        list.sort(Comparator.comparing(Variable::category));
        // List.copyOf returns an unmodifiable copy, so callers cannot reorder or change the
        // registry through it.
        return List.copyOf(list);
    }

    /** Placeholder by id, or {@code null} when unknown. */
    public static @Nullable Variable get(String id) {
        return VARIABLES.get(id);
    }

    /**
     * Current resolved value. Never {@code null}: empty when the fact isn't known right now or
     * the value failed to compute.
     */
    public static String value(String id) {
        // Overrides are checked before the memo and even for ids that are not registered, so a
        // test map can supply values for any id.
        if (overrides != null && overrides.containsKey(id)) return overrides.get(id);
        String cached = CACHE.get(id);
        // Empty strings are memoized as well, so a value that failed or was unknown is not retried
        // until the tick ends.
        if (cached != null) return cached;
        Variable variable = VARIABLES.get(id);
        String value;
        if (variable == null) {
            value = "";
        } else {
            String computed;
            try {
                // Any RuntimeException thrown inside a supplier, such as from tracker state that
                // isn't ready yet, becomes "" here instead of reaching the renderer.
                computed = variable.value().get();
            } catch (RuntimeException e) {
                computed = "";
            }
            value = computed == null ? "" : computed;
        }
        // Unknown ids are memoized too, as "".
        CACHE.put(id, value);
        return value;
    }

    /** Rendering path: memoized live values; no substitute examples. */
    static ScoreboardTemplates.Resolved resolveCached(String template) {
        // Goes through value, so repeated placeholders in one template, or in several templates
        // within the same tick, reuse one computed result.
        return ScoreboardTemplates.resolve(template, ScoreboardVariables::value);
    }

    /** Live resolution; same as {@link #resolveCached}. */
    static ScoreboardTemplates.Resolved resolveLive(String template) {
        return resolveCached(template);
    }

    /** Live value, or the registry example when the live value is empty. */
    static ScoreboardTemplates.Resolved resolveWithExamples(String template) {
        return ScoreboardTemplates.resolve(template, id -> {
            String live = value(id);
            // Because an unknown live value and a genuinely empty one both come back as "", both
            // are replaced by the example text.
            return live.isEmpty() ? example(id) : live;
        });
    }

    /**
     * Preview resolution: every value is the registry example. Server-free, deterministic.
     */
    static ScoreboardTemplates.Resolved resolveExample(String template) {
        // Touches no game state, so the same template always resolves to the same text.
        return ScoreboardTemplates.resolve(template, ScoreboardVariables::example);
    }

    /** Preview value of a placeholder; empty for unknown ids. */
    private static String example(String id) {
        Variable variable = VARIABLES.get(id);
        // Unknown ids give "" rather than null, matching what value returns.
        return variable == null ? "" : variable.example();
    }

    // ---------------------------------------------------------------- helpers

    private static boolean skyblock() {
        return SkyblockState.isOnSkyblock();
    }

    // ------------------------------------------------------------ registrations

    static {
        // Set before the first add so the opening group lands in TIME.
        adding = Category.TIME;
        add("clock", "18:40", ScoreboardVariables::clock);
        add("date", "22 Oct 2026", () -> LocalDate.now().format(DATE));
        add("sb_date", "Late Winter 5th", () -> {
            ShSkyBlockTime time = ShSkyBlockTime.now();
            // The day goes through ordinal, so day 5 reads "5th" after the month name.
            return ShSkyBlockTime.monthName(time.month()) + " " + ordinal(time.day());
        });
        add("sb_time", "6:40pm", () -> {
            ShSkyBlockTime time = ShSkyBlockTime.now();
            // Converts the 24-hour SkyBlock hour to 12-hour form: 18 becomes 6, while 0 and 12
            // both become 12.
            int hour = time.hour() % 12;
            if (hour == 0) hour = 12;
            // Minutes are floored to a multiple of ten and zero-padded, and the suffix comes from
            // the unconverted hour, so hour 18 minute 47 gives "6:40pm" and hour 0 minute 5 gives
            // "12:00am".
            return hour + ":" + String.format(Locale.ROOT, "%02d", time.minute() / 10 * 10)
                    + (time.hour() < 12 ? "am" : "pm");
        });
        add("sb_year", "401", () -> String.valueOf(ShSkyBlockTime.now().year()));
        add("fps", "144", () -> String.valueOf(Minecraft.getInstance().getFps()));
        add("ping", "45ms", ScoreboardVariables::ping);
        add("tps", "19.8", () -> {
            Minecraft client = Minecraft.getInstance();
            // The TPS estimate is read only while a connection exists; a null estimate renders "".
            Double tps = client.getConnection() != null ? TpsCounter.tps() : null;
            return tps == null ? "" : String.format(Locale.ROOT, "%.1f", tps);
        });
        add("coords", "12, 70, -34", () -> {
            LocalPlayer player = Minecraft.getInstance().player;
            // Block coordinates are the floored integer position, joined with ", ".
            return player == null ? "" : player.getBlockX() + ", " + player.getBlockY()
                    + ", " + player.getBlockZ();
        });
        add("memory", "38%", () -> {
            Runtime runtime = Runtime.getRuntime();
            // Used heap as a whole-number percentage of the maximum heap, with integer division
            // truncating: 1,900 MB used of a 5,000 MB maximum gives 190,000 / 5,000 = 38, shown as
            // "38%".
            return (runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory() + "%";
        });

        adding = Category.LOCATION;
        add("island", "Dwarven Mines", () -> skyblock() ? islandName() : "");
        // known() blanks values such as "Unknown" or "None" so the slot shows nothing instead.
        add("location", "Village", () -> skyblock() ? known(Slayers.area()) : "");
        add("server", "mini123AB", SkyblockState::serverName);
        add("profile", "Banana", ScoreboardVariables::profile);

        adding = Category.LEVELS;
        add("skyblock_level", "280", ScoreboardVariables::skyblockLevel);

        adding = Category.MONEY;
        // The first sidebar line that starts with either prefix wins, and a trailing " (...)" is
        // cut, so "Purse: 1,234,567 (+50)" gives "1,234,567".
        add("purse", "1,234,567", () -> sidebar(
                "Purse: ", "Piggy: "));
        add("bank", "1.2B / 50M", () -> {
            String bank = CustomScoreboard.bank();
            // Formatting codes are stripped from the bank text before display.
            return bank == null ? "" : strip(bank);
        });
        // A bit count of zero renders "" rather than "0"; the getter is called again to format the
        // value.
        add("bits", "12,345", () -> skyblock() && BitsApi.bits() > 0
                ? MiscText.addSeparators(BitsApi.bits()) : "");
        add("bits_available", "4,200", () -> skyblock() && BitsApi.bitsAvailable() > 0
                ? MiscText.addSeparators(BitsApi.bitsAvailable()) : "");
        add("copper", "1,234", () -> sidebar("Copper: "));
        add("motes", "5,678", () -> sidebar("Motes: "));
        add("soulflow", "1,234", () -> tabMatch(SOULFLOW, "amount"));

        adding = Category.PET;
        add("pet", "Golden Dragon", ScoreboardVariables::pet);
        add("pet_level", "200", () -> {
            int level = PetManager.activePetLevel();
            // Falls back to PetTracker only when PetManager reports no level, meaning zero or
            // below.
            if (level <= 0) level = PetTracker.activePetLevel();
            return level > 0 ? String.valueOf(level) : "";
        });
        // Time left is measured from the current time; zero or negative remaining time renders "".
        add("cookie", "3d 4h", () -> left(BuffAlerts.cookieLeft(System.currentTimeMillis())));
        add("god_potion", "1d 2h", () -> left(BuffAlerts.godPotionLeft(System.currentTimeMillis())));

        adding = Category.MINING;
        add("mithril_powder", "1,234,567", () -> powder(PowderType.MITHRIL, false));
        add("gemstone_powder", "890,123", () -> powder(PowderType.GEMSTONE, false));
        add("glacite_powder", "456,789", () -> powder(PowderType.GLACITE, false));
        add("powders", "§21.2M §d890k §b456k", () -> {
            // One composed slot of compact amounts, colored per powder type.
            String mithril = powder(PowderType.MITHRIL, true);
            String gemstone = powder(PowderType.GEMSTONE, true);
            String glacite = powder(PowderType.GLACITE, true);
            // Empty only when all three powders are unknown; otherwise a missing one shows "0", so
            // only mithril at 1.2M gives "§21.2M §d0 §b0".
            if (mithril.isEmpty() && gemstone.isEmpty() && glacite.isEmpty()) return "";
            return "§2" + or(mithril, "0") + " §d" + or(gemstone, "0") + " §b" + or(glacite, "0");
        });
        // Cold is shown negated with a snowflake, so a cold value of 5 gives "-5❄", and zero gives
        // "".
        add("cold", "-5❄", () -> GlaciteColdOverlay.cold() > 0 ? "-" + GlaciteColdOverlay.cold() + "❄" : "");
        add("heat", "45♨", () -> sidebar("Heat: "));
        add("commissions", "2/4", ScoreboardVariables::commissions);

        adding = Category.SLAYER;
        add("slayer", "Voidgloom Seraph IV",
                () -> SlayerApi.latestCategory == null ? "" : SlayerApi.latestCategory);
        add("slayer_progress", "1,234/2,000 Combat XP", () -> {
            String progress = SlayerApi.latestProgress;
            // Empty when there is no progress text, when it reads "no slayer", or when the slayer
            // category is empty; any exception in this check is caught by value and also yields
            // "".
            if (progress == null || progress.isBlank() || progress.equals("no slayer")
                    || SlayerApi.latestCategory.isEmpty()) {
                return "";
            }
            // Parentheses are removed, so "(1,234/2,000 Combat XP)" becomes "1,234/2,000 Combat
            // XP".
            return progress.replace("(", "").replace(")", "");
        });

        adding = Category.MAYOR;
        add("mayor", "Diana", () -> {
            String mayor = DungeonsMayor.getMayorName();
            DungeonsMayor.Minister minister = DungeonsMayor.getMinister();
            // With no minister, or with an empty mayor name, the mayor string is returned as it
            // is; otherwise the minister follows in gray, as in "Diana §7(Paul)".
            if (minister == null || mayor.isEmpty()) return mayor;
            return mayor + " §7(" + minister.name() + ")";
        });
        add("minister", "Paul", () -> {
            DungeonsMayor.Minister minister = DungeonsMayor.getMinister();
            return minister == null ? "" : minister.name();
        });

        adding = Category.DUNGEONS;
        add("dungeon_floor", "F7", () -> {
            if (!SkyblockState.isInDungeon()) return "";
            String floor = DungeonScore.getCurrentFloor();
            // The "NONE" floor marker is treated the same as no floor.
            return floor == null || floor.equals("NONE") ? "" : floor;
        });
        add("secrets", "45.5%", () -> {
            String percent = SkyblockState.isInDungeon() ? tabMatch(SECRETS_PERCENT, "percent") : "";
            // The percent sign is added back only when the tab line matched.
            return percent.isEmpty() ? "" : percent + "%";
        });
        add("room_secrets", "3/5", () -> {
            // Needs a positive maximum and a non-negative found count, so rooms without secrets
            // and unknown counts render "".
            if (!SkyblockState.isInDungeon() || SbaDungeonManager.getMaxSecrets() <= 0
                    || SbaDungeonManager.getSecrets() < 0) {
                return "";
            }
            return SbaDungeonManager.getSecrets() + "/" + SbaDungeonManager.getMaxSecrets();
        });
        add("deaths", "1", () -> SkyblockState.isInDungeon() ? tabMatch(TEAM_DEATHS, "deaths") : "");
        // Crypts and score render only after the run has started, not during the pre-start phase
        // of a dungeon.
        add("crypts", "5", () -> SkyblockState.isInDungeon() && DungeonScore.isDungeonStarted()
                ? String.valueOf(DungeonScore.currentCrypts()) : "");
        add("score", "300", () -> SkyblockState.isInDungeon() && DungeonScore.isDungeonStarted()
                ? String.valueOf(DungeonScore.getScore()) : "");

        adding = Category.CRIMSON;
        // Tier 0 counts as unknown; tier 5 gives "T5".
        add("kuudra_tier", "T5", () -> SkyblockState.mode().equals("kuudra") && KuudraRunState.tier() > 0
                ? "T" + KuudraRunState.tier() : "");

        adding = Category.GARDEN;
        add("pests", "3", () -> SkyblockState.mode().equals("garden")
                ? String.valueOf(GardenPests.scoreboardPests()) : "");
        add("visitors", "4", () -> SkyblockState.mode().equals("garden")
                ? tabMatch(VISITORS, "count") : "");
        add("next_visitor", "2m 3s", () -> SkyblockState.mode().equals("garden")
                ? tabMatch(NEXT_VISITOR, "info") : "");
        add("plot", "4", () -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null || !SkyblockState.mode().equals("garden")) return "";
            // The plot is looked up from the player's exact position; standing outside any plot
            // renders "".
            GardenPests.Plot plot = GardenPests.getPlot(player.getX(), player.getY(), player.getZ());
            return plot == null ? "" : plot.name();
        });
        add("jacob", "Wheat, Carrot, Cactus in 12m", ScoreboardVariables::jacob);
        add("jacob_crop", "Wheat", () -> CurrentJacobCrop.CURRENT_CROP_CONTEST == null
                ? "" : CurrentJacobCrop.CURRENT_CROP_CONTEST);

        adding = Category.TIME;
        // Registered late but placed in TIME; because all() uses a stable sort, this slot is
        // listed after the earlier TIME slots in the editor.
        add("dark_auction", "23m", () -> skyblock()
                ? BuffAlerts.format(Reminders.untilStart(System.currentTimeMillis(), 0L)) : "");

        adding = Category.SKILLS;
        add("skill", "Combat 50", () -> {
            // Every skill-derived slot below is based on the skill that XpProgress reports as most
            // recent.
            String name = XpProgress.lastSkill();
            if (name == null) return "";
            XpProgress.Skill skill = XpProgress.skill(name);
            // A negative level means the level is unknown, so only the name is shown, for example
            // "Combat"; otherwise it reads "Combat 50".
            return skill == null || skill.level < 0 ? name : name + " " + skill.level;
        });
        add("skill_progress", "45.2%", () -> skillPercent(XpProgress.lastSkill()));
        add("skill_xp", "1,234/5,000", () -> {
            String name = XpProgress.lastSkill();
            XpProgress.Skill skill = name == null ? null : XpProgress.skill(name);
            return skill == null ? "" : skill.xp;
        });
        add("skill_bar", "§a■■■■■§8■■■■■", () -> skillBar(XpProgress.lastSkill()));
        add("xp_per_hour", "123,456", () -> {
            // A negative rate means no rate is known yet.
            long rate = XpProgress.xpPerHour();
            return rate < 0 ? "" : MiscText.addSeparators(rate);
        });
        // One slot per skill in XpProgress.SKILLS.
        for (String name : XpProgress.SKILLS) {
            // Each id is "skill_" plus the lowercase skill name; level 50 at 45.2% gives "50
            // (45.2%)", a maxed skill gives "50 (MAX)", and a NaN percent gives just "50".
            add("skill_" + name.toLowerCase(Locale.ROOT), "50 (45.2%)", () -> {
                XpProgress.Skill skill = XpProgress.skill(name);
                if (skill == null || skill.level < 0) return "";
                if (skill.max) return skill.level + " (MAX)";
                return Double.isNaN(skill.percent) ? String.valueOf(skill.level)
                        : skill.level + " (" + percent(skill.percent) + ")";
            });
        }

        adding = Category.PET;
        add("pet_xp", "1.2M/2.5M", () -> {
            // The array is read as index 0 current XP text, index 1 needed XP text, and index 2
            // percent text or "MAX"; an empty first entry means there is no readout.
            String[] parts = XpProgress.petXp(tab());
            return parts[0].isEmpty() ? "" : parts[0] + "/" + parts[1];
        });
        add("pet_progress", "52.6%", () -> {
            String[] parts = XpProgress.petXp(tab());
            // Empty percent gives "", "MAX" is passed through, and otherwise "52.6" becomes
            // "52.6%".
            return parts[2].isEmpty() ? "" : parts[2].equals("MAX") ? "MAX" : parts[2] + "%";
        });
        add("pet_bar", "§a■■■■■§8■■■■■", () -> {
            String[] parts = XpProgress.petXp(tab());
            if (parts[2].isEmpty()) return "";
            // MAX counts as 100 so the bar is drawn full; percent text that cannot be parsed
            // renders "".
            Double value = parts[2].equals("MAX") ? Double.valueOf(100d) : MiscText.formatDoubleOrNull(parts[2]);
            return value == null ? "" : XpProgress.bar(value, 10);
        });

        adding = Category.SLAYER;
        add("slayer_level", "7", () -> {
            int[] data = XpProgress.slayer();
            // Index 0 of the slayer data is read as the level.
            return data == null ? "" : String.valueOf(data[0]);
        });
        add("slayer_xp", "12,345/80,000", () -> {
            int[] data = XpProgress.slayer();
            if (data == null) return "";
            // A zero third entry is treated as having no next threshold, shown as "MAX"; otherwise
            // it reads "12,345/80,000".
            return data[2] == 0 ? "MAX"
                    : MiscText.addSeparators(data[1]) + "/" + MiscText.addSeparators(data[2]);
        });
        add("slayer_bar", "§a■■■■■§8■■■■■", () -> {
            int[] data = XpProgress.slayer();
            if (data == null) return "";
            // With 12,345 of 80,000 the fill is 12,345 * 100.0 / 80,000, about 15.4 percent of a
            // 10-cell bar; a zero threshold is drawn as 100 so the division never runs.
            return XpProgress.bar(data[2] == 0 ? 100 : data[1] * 100.0 / data[2], 10);
        });

        adding = Category.FISHING;
        add("sea_creatures", "3/10", () -> {
            if (!skyblock()) return "";
            // Only creatures flagged as the player's own are counted, shown against a fixed "/10";
            // zero renders "".
            long own = SeaCreatureDetection.seaCreatures().stream().filter(entry -> entry.isOwn).count();
            return own > 0 ? own + "/10" : "";
        });

        adding = Category.LOCATION;
        add("players_nearby", "4", ScoreboardVariables::playersNearby);

        adding = Category.MONEY;
        add("gems", "250", () -> skyblock() ? tabMatch(GEMS, "amount") : "");

        adding = Category.PET;
        add("pet_xp_left", "1.3M", () -> petLeft(false));
        add("pet_progress_left", "47.4%", () -> petLeft(true));
        // Zero arrows render "" rather than "0".
        add("arrows", "1,234", () -> skyblock() && QuiverApi.currentAmount() > 0
                ? MiscText.addSeparators(QuiverApi.currentAmount()) : "");
        add("arrow_type", "Flint Arrow", () -> skyblock() && QuiverApi.currentArrow() != null
                ? QuiverApi.currentArrow().arrow() : "");

        adding = Category.LEVELS;
        // With level false, this registers five slots: sblevel_xp, _xp_left, _xp_total, _percent
        // and _percent_left.
        progress("sblevel", false, PlayerProgress::skyblockLevel);

        adding = Category.LEVELS;
        add("magical_power", "1,420", () -> skyblock() && PlayerProgress.magicalPower() >= 0
                ? MiscText.addSeparators(PlayerProgress.magicalPower()) : "");
        add("power_stone", "Bloody", () -> skyblock() ? PlayerProgress.powerStone() : "");

        adding = Category.SKILLS;
        // Each progress call registers six slots; setting the category before every call keeps
        // each group in its intended section.
        progress("skill_combat", true, () -> PlayerProgress.skill("Combat"));
        adding = Category.SKILLS;
        progress("skill_farming", true, () -> PlayerProgress.skill("Farming"));
        adding = Category.SKILLS;
        progress("skill_fishing", true, () -> PlayerProgress.skill("Fishing"));
        adding = Category.SKILLS;
        progress("skill_mining", true, () -> PlayerProgress.skill("Mining"));
        adding = Category.SKILLS;
        progress("skill_foraging", true, () -> PlayerProgress.skill("Foraging"));
        adding = Category.SKILLS;
        progress("skill_enchanting", true, () -> PlayerProgress.skill("Enchanting"));
        adding = Category.SKILLS;
        progress("skill_alchemy", true, () -> PlayerProgress.skill("Alchemy"));
        adding = Category.SKILLS;
        progress("skill_runecrafting", true, () -> PlayerProgress.skill("Runecrafting"));
        adding = Category.SKILLS;
        progress("skill_carpentry", true, () -> PlayerProgress.skill("Carpentry"));
        adding = Category.SKILLS;
        progress("skill_taming", true, () -> PlayerProgress.skill("Taming"));
        adding = Category.SKILLS;
        progress("skill_social", true, () -> PlayerProgress.skill("Social"));
        adding = Category.SKILLS;
        progress("skill_hunting", true, () -> PlayerProgress.skill("Hunting"));

        adding = Category.MINING;
        // heart(false) feeds the hotm slots in MINING and heart(true) feeds the hotf slots in
        // FORAGING.
        progress("hotm", true, () -> PlayerProgress.heart(false));
        adding = Category.FORAGING;
        progress("hotf", true, () -> PlayerProgress.heart(true));

        adding = Category.DUNGEONS;
        // The cata slots pass null to dungeon, while the class slots pass the class name in
        // lowercase.
        progress("cata", true, () -> PlayerProgress.dungeon(null));
        adding = Category.DUNGEONS;
        progress("class_healer", true, () -> PlayerProgress.dungeon("healer"));
        adding = Category.DUNGEONS;
        progress("class_mage", true, () -> PlayerProgress.dungeon("mage"));
        adding = Category.DUNGEONS;
        progress("class_berserk", true, () -> PlayerProgress.dungeon("berserk"));
        adding = Category.DUNGEONS;
        progress("class_tank", true, () -> PlayerProgress.dungeon("tank"));
        adding = Category.DUNGEONS;
        progress("class_archer", true, () -> PlayerProgress.dungeon("archer"));

        // No category change here, so these slots stay in DUNGEONS.
        add("dungeon_class", "Mage", ScoreboardVariables::dungeonClass);
        add("run_time", "12m 34s", () -> SkyblockState.isInDungeon() ? sidebar("Time Elapsed: ") : "");
        add("score_rank", "S+", ScoreboardVariables::scoreRank);
        // A milestone of zero renders "".
        add("damage_milestone", "3", () -> SkyblockState.isInDungeon()
                && PlayerProgress.milestone() > 0 ? String.valueOf(PlayerProgress.milestone()) : "");

        adding = Category.CRIMSON;
        add("faction", "Mage", () -> skyblock() ? PlayerProgress.faction() : "");
        // Reputation slots for each faction.
        for (FactionType faction : FactionType.values()) reputation(faction);

        // Stat slots: each id is registered with the tab labels it is read under; alternative
        // labels of one stat share the id.
        adding = Category.STATS_WISDOM;
        // Each stat call registers its labels with PlayerProgress during class initialization,
        // before any slot can be read.
        stat("wisdom_combat", "45", "Combat Wisdom");
        stat("wisdom_farming", "60", "Farming Wisdom");
        stat("wisdom_fishing", "30", "Fishing Wisdom");
        stat("wisdom_mining", "55", "Mining Wisdom");
        stat("wisdom_foraging", "40", "Foraging Wisdom");
        stat("wisdom_enchanting", "25", "Enchanting Wisdom");
        stat("wisdom_alchemy", "20", "Alchemy Wisdom");
        stat("wisdom_carpentry", "15", "Carpentry Wisdom");
        stat("wisdom_runecrafting", "10", "Runecrafting Wisdom");
        stat("wisdom_taming", "35", "Taming Wisdom");
        stat("wisdom_social", "12", "Social Wisdom");
        stat("wisdom_hunting", "18", "Hunting Wisdom");

        adding = Category.STATS_MISC;
        stat("stat_speed", "400", "Speed");
        stat("stat_magic_find", "240", "Magic Find");
        stat("stat_pet_luck", "85", "Pet Luck");
        stat("stat_heat_resistance", "30", "Heat Resistance");
        stat("stat_cold_resistance", "25", "Cold Resistance");
        stat("stat_respiration", "3", "Respiration");
        stat("stat_pressure_resistance", "20", "Pressure Resistance");
        stat("stat_fear", "10", "Fear");

        adding = Category.STATS_FISHING;
        stat("stat_fishing_speed", "120", "Fishing Speed");
        stat("stat_sea_creature_chance", "25%", "Sea Creature Chance");
        // Both labels map to the same id, so whichever label the tab shows fills this one slot.
        stat("stat_trophy_chance", "30%", "Trophy Fish Chance", "Trophy Chance");
        stat("stat_treasure_chance", "4%", "Treasure Chance");

        adding = Category.STATS_FORAGING;
        stat("stat_sweep", "50", "Sweep");
        stat("stat_foraging_fortune", "300", "Foraging Fortune");
        stat("stat_fig_fortune", "80", "Fig Fortune");
        stat("stat_mangrove_fortune", "80", "Mangrove Fortune");
        stat("stat_helix_fortune", "60", "Helix Fortune");

        adding = Category.STATS_HUNTING;
        stat("stat_tracking", "40", "Tracking");
        stat("stat_hunting_fortune", "120", "Hunting Fortune", "Hunter Fortune");
        stat("stat_charm_chance", "15%", "Charm Chance");

        adding = Category.STATS_FARMING;
        stat("stat_bonus_pest_chance", "60%", "Bonus Pest Chance");
        stat("stat_overbloom", "30", "Overbloom");
        stat("stat_farming_fortune", "1,500", "Farming Fortune");
        stat("stat_wheat_fortune", "200", "Wheat Fortune");
        stat("stat_carrot_fortune", "200", "Carrot Fortune");
        stat("stat_potato_fortune", "200", "Potato Fortune");
        stat("stat_cocoa_fortune", "200", "Cocoa Beans Fortune", "Cocoa Bean Fortune");

        adding = Category.STATS_MINING;
        stat("stat_mining_speed", "2,500", "Mining Speed");
        stat("stat_mining_spread", "50", "Mining Spread");
        stat("stat_gemstone_spread", "20", "Gemstone Spread");
        stat("stat_pristine", "15", "Pristine");
        stat("stat_mining_fortune", "300", "Mining Fortune");
        stat("stat_ore_fortune", "120", "Ore Fortune");
        stat("stat_block_fortune", "80", "Block Fortune");
        stat("stat_dwarven_metal_fortune", "100", "Dwarven Metal Fortune");
        stat("stat_gemstone_fortune", "150", "Gemstone Fortune");

        adding = Category.STATS_COMBAT;
        stat("stat_health", "1,250", "Health");
        stat("stat_defense", "650", "Defense");
        stat("stat_true_defense", "45", "True Defense");
        stat("stat_strength", "512", "Strength");
        stat("stat_crit_chance", "75%", "Crit Chance", "Critical Chance");
        stat("stat_crit_damage", "450%", "Crit Damage", "Critical Damage");
        stat("stat_attack_speed", "45%", "Bonus Attack Speed", "Attack Speed");
        stat("stat_ferocity", "30", "Ferocity");
        stat("stat_swing_range", "3.5", "Swing Range");
        stat("stat_intelligence", "800", "Intelligence");
        stat("stat_ability_damage", "25%", "Ability Damage");
        stat("stat_health_regen", "100", "Health Regen", "Health Regeneration");
        stat("stat_vitality", "100", "Vitality");
        stat("stat_mending", "100", "Mending");
    }

    /**
     * Progress slots (level, xp, xp left, xp total, percent, percent left) for one player-progress
     * measure; {@code _level} is optional.
     */
    private static void progress(String id, boolean level,
            Supplier<PlayerProgress.@Nullable Progress> source) {
        // The _level slot exists only when level is true; every slot reads through progressValue,
        // which blanks it off SkyBlock or when the source returns null.
        if (level) add(id + "_level", "50", () -> progressValue(source, value -> String.valueOf(value.level())));
        // A maxed measure shows "MAX" for xp and xp_total, while xp_left and the percentages still
        // show numbers.
        add(id + "_xp", "12,345", () -> progressValue(source, value -> value.maxed()
                ? "MAX" : MiscText.addSeparators(value.has())));
        add(id + "_xp_left", "7,655", () -> progressValue(source,
                value -> MiscText.addSeparators(value.left())));
        add(id + "_xp_total", "20,000", () -> progressValue(source, value -> value.maxed()
                ? "MAX" : MiscText.addSeparators(value.need())));
        add(id + "_percent", "61.7%", () -> progressValue(source, value -> percent(value.percent())));
        // The left percentage is 100 minus the progress, so 61.7 gives "38.3%".
        add(id + "_percent_left", "38.3%", () -> progressValue(source,
                value -> percent(100 - value.percent())));
    }

    private static String progressValue(Supplier<PlayerProgress.@Nullable Progress> source,
            Function<PlayerProgress.Progress, String> renderer) {
        // Checked before calling the source, so sources are never queried off SkyBlock.
        if (!skyblock()) return "";
        PlayerProgress.Progress progress = source.get();
        return progress == null ? "" : renderer.apply(progress);
    }

    /** Reputation slots for one faction type's point/tier readout. */
    private static void reputation(FactionType type) {
        // Only MAGE maps to "mage"; any other faction type registers its slots under "barbarian".
        String id = type == FactionType.MAGE ? "mage" : "barbarian";
        // The last entry of REP_POINTS is used as the total at the top of the whole reputation
        // track.
        long maxPoints = PlayerProgress.REP_POINTS[PlayerProgress.REP_POINTS.length - 1];
        add(id + "_rep", "8,450", () -> rep(type, MiscText::addSeparators));
        // The tier is shown one-based, so a repTier index of 5 renders "6".
        add(id + "_rep_tier", "6", () -> rep(type, points -> String.valueOf(PlayerProgress.repTier(points) + 1)));
        add(id + "_rep_title", "Honored", () -> rep(type,
                points -> PlayerProgress.REP_TITLES[PlayerProgress.repTier(points)]));
        add(id + "_rep_next_title", "Hero", () -> rep(type, points -> {
            int tier = PlayerProgress.repTier(points);
            // At the last title there is no next one, and "MAX" is shown instead.
            return tier + 1 < PlayerProgress.REP_TITLES.length ? PlayerProgress.REP_TITLES[tier + 1] : "MAX";
        }));
        // In-tier readouts: progress into the current tier, its size, what is left of it, and the
        // matching percentages.
        add(id + "_rep_in_tier", "2,450", () -> rep(type, points ->
                MiscText.addSeparators(points - PlayerProgress.REP_POINTS[PlayerProgress.repTier(points)])));
        // With tier thresholds of 6,000 and 12,000 and 8,450 points, the in-tier value is 2,450,
        // the tier size is 6,000, the amount to the next tier is 3,550 and the percentage is 2,450
        // * 100 / 6,000, about 40.8%.
        add(id + "_rep_tier_size", "6,000", () -> rep(type, points -> {
            int tier = PlayerProgress.repTier(points);
            return tier + 1 < PlayerProgress.REP_POINTS.length
                    ? MiscText.addSeparators(PlayerProgress.REP_POINTS[tier + 1]
                    - PlayerProgress.REP_POINTS[tier]) : "MAX";
        }));
        add(id + "_rep_to_next", "3,550", () -> rep(type, points -> {
            int tier = PlayerProgress.repTier(points);
            // At the top tier nothing is left, so this shows "0" where the tier size shows "MAX".
            return tier + 1 < PlayerProgress.REP_POINTS.length
                    ? MiscText.addSeparators(PlayerProgress.REP_POINTS[tier + 1] - points) : "0";
        }));
        add(id + "_rep_percent", "40.8%", () -> rep(type, points -> percent(tierPercent(points))));
        add(id + "_rep_percent_left", "59.2%", () -> rep(type, points -> percent(100 - tierPercent(points))));
        // Floored at zero, so totals at or beyond the track maximum show "0".
        add(id + "_rep_to_max", "3,550", () -> rep(type,
                points -> MiscText.addSeparators(Math.max(0, maxPoints - points))));
        // Max-scaled overall progress — how far along the whole rep track (MAX row) this total is.
        add(id + "_rep_max_percent", "70.4%", () -> rep(type,
                points -> percent(Math.clamp(points * 100.0 / maxPoints, 0, 100))));
        // Clamped to 0 through 100, so totals past the maximum give "0.0%" left.
        add(id + "_rep_max_percent_left", "29.6%", () -> rep(type,
                points -> percent(100 - Math.clamp(points * 100.0 / maxPoints, 0, 100))));
    }

    private static String rep(FactionType faction, LongFunction<String> renderer) {
        if (!skyblock()) return "";
        // A null reputation means the points are unknown, and the slot renders "".
        Long points = PlayerProgress.reputation(faction);
        return points == null ? "" : renderer.apply(points);
    }

    /** Percent along the tier that {@code points} sits in (100 at the top tier). */
    private static double tierPercent(long points) {
        int tier = PlayerProgress.repTier(points);
        // At the top tier there is no next threshold, so progress counts as 100.
        if (tier + 1 >= PlayerProgress.REP_POINTS.length) return 100;
        long floor = PlayerProgress.REP_POINTS[tier];
        // The clamp keeps points below the tier floor at 0 and points above the next threshold at
        // 100.
        return Math.clamp((points - floor) * 100.0
                / (PlayerProgress.REP_POINTS[tier + 1] - floor), 0, 100);
    }

    /** Registers the stat's labels with PlayerProgress and adds a slot reading it back. */
    private static void stat(String id, String example, String... labels) {
        // The two-argument call registers labels; the one-argument call inside the supplier reads
        // the value back.
        PlayerProgress.stat(id, labels);
        add(id, example, () -> skyblock() ? PlayerProgress.stat(id) : "");
    }

    private static String playersNearby() {
        Minecraft client = Minecraft.getInstance();
        // Needs both a player and a loaded level, and SkyBlock, before counting.
        if (client.player == null || client.level == null || !skyblock()) return "";
        // Real players have version 4 UUIDs, NPCs don't; counts those within 30 blocks.
        int count = 0;
        for (Player player : client.level.players()) {
            // The local player is skipped; 900 is 30 squared because distanceToSqr returns the
            // squared distance.
            if (player != client.player && player.getUUID().version() == 4
                    && player.distanceToSqr(client.player) <= 900) {
                count++;
            }
        }
        return String.valueOf(count);
    }

    /** How much pet XP (or percent) is left, from the tab readout. */
    private static String petLeft(boolean percent) {
        String[] parts = XpProgress.petXp(tab());
        if (parts[2].isEmpty()) return "";
        // A maxed pet has nothing left: "0%" for the percent form and "0" otherwise.
        if (parts[2].equals("MAX")) return percent ? "0%" : "0";
        if (percent) {
            Double progress = MiscText.formatDoubleOrNull(parts[2]);
            // For "52.6" this gives 100 - 52.6 = 47.4, shown as "47.4%"; text that cannot be
            // parsed renders "".
            return progress == null ? "" : percent(100 - progress);
        }
        Double has = MiscText.formatDoubleOrNull(parts[0]);
        Double need = MiscText.formatDoubleOrNull(parts[1]);
        if (has == null || need == null) return "";
        // Needed minus current XP, floored at zero and compactly formatted; if either side cannot
        // be parsed, the slot renders "".
        return MiscText.shortFormat(Math.max(0, need - has));
    }

    private static String dungeonClass() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !skyblock()) return "";
        if (SkyblockState.isInDungeon()) {
            DungeonClass current = DungeonPlayerManager.getClassFromPlayer(player);
            // An UNKNOWN class in a run falls through to the last selected class.
            if (current != DungeonClass.UNKNOWN) return current.displayName();
        }
        // Outside a run: the user's last picked class is the best fact available.
        return PlayerProgress.selectedClass();
    }

    /** Score rank: S+ from 300, S from 270, A from 230, B from 160, C from 100, else D. */
    private static String scoreRank() {
        // Off a dungeon or before the run starts this renders ""; a score of 285 is below 300 and
        // at least 270, so it gives "S".
        if (!SkyblockState.isInDungeon() || !DungeonScore.isDungeonStarted()) return "";
        int score = DungeonScore.getScore();
        if (score >= 300) return "S+";
        if (score >= 270) return "S";
        if (score >= 230) return "A";
        if (score >= 160) return "B";
        if (score >= 100) return "C";
        return "D";
    }

    private static String clock() {
        // The config flag picks the format: 18:40 shows "18:40" in 24-hour mode and "6:40 PM"
        // otherwise.
        return LocalTime.now().format(CustomScoreboard.config().clock24h ? CLOCK_24 : CLOCK_12);
    }

    private static String ping() {
        PerformanceHud.Stats stats = PerformanceHud.stats();
        // The performance HUD ping is used when it is non-negative; otherwise the tab latency for
        // the player's own entry is used, where a latency of zero counts as unknown.
        if (stats.ping() >= 0) return stats.ping() + "ms";
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection == null || client.player == null) return "";
        PlayerInfo info = connection.getPlayerInfo(client.player.getUUID());
        return info != null && info.getLatency() > 0 ? info.getLatency() + "ms" : "";
    }

    private static String islandName() {
        Location location = Location.current();
        // The UNKNOWN location renders "" rather than its name.
        return location == Location.UNKNOWN ? "" : location.toString();
    }

    private static String profile() {
        String active = ItemsChatState.profileName();
        // The chat-derived profile name is used unless it is null, blank or "Unknown"; then the
        // "Profile: " tab line is used.
        if (active != null && !active.isBlank() && !active.equals("Unknown")) return active;
        return tabMatch(PROFILE, "name");
    }

    private static String skyblockLevel() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !skyblock()) return "";
        String own = player.getGameProfile().name();
        for (String line : tab()) {
            Matcher matcher = SKYBLOCK_LEVEL.matcher(line);
            // Returns the level from the first tab line whose name matches the player's own; no
            // match gives "".
            if (matcher.matches() && matcher.group("name").equals(own)) return matcher.group("level");
        }
        return "";
    }

    private static String pet() {
        String pet = PetManager.activePetName();
        // PetTracker is consulted only when PetManager has no name or a blank one.
        if (pet == null || pet.isBlank()) pet = PetTracker.activePetName();
        return pet == null ? "" : strip(pet);
    }

    private static String left(long millis) {
        // Non-positive durations render "" instead of a zero time.
        return millis > 0 ? BuffAlerts.format(millis) : "";
    }

    private static String powder(PowderType type, boolean compact) {
        if (!skyblock()) return "";
        long amount = type.current();
        // Zero or negative amounts render "", which the composite powders slot shows as "0".
        if (amount <= 0) return "";
        return compact ? MiscText.shortFormat(amount) : MiscText.addSeparators(amount);
    }

    private static String commissions() {
        if (!skyblock()) return "";
        List<String[]> rows = CommissionKillGlow.tabCommissions();
        if (rows.isEmpty()) return "";
        // Rows whose second column is "DONE" count as finished, so two done out of four rows gives
        // "2/4".
        long done = rows.stream().filter(row -> "DONE".equals(row[1])).count();
        return done + "/" + rows.size();
    }

    private static String jacob() {
        if (!skyblock()) return "";
        long now = System.currentTimeMillis();
        // A contest that has already started reads "now".
        CombatProfileStorage.JacobContest contest = NextJacobContest.nextContest(now);
        if (contest == null) return "";
        String crops = strip(NextJacobContest.cropsText(contest));
        // A start time at or before now reads "(now)"; otherwise the remaining milliseconds are
        // formatted after "in".
        long left = contest.startTime - now;
        return left <= 0 ? crops + " (now)" : crops + " in " + BuffAlerts.format(left);
    }

    /**
     * Value after the first sidebar line (below the title) starting with one of {@code prefixes},
     * trimmed and cut before any " (" suffix.
     */
    private static String sidebar(String... prefixes) {
        // Nothing is read from the sidebar unless SkyBlock features are active.
        if (!SkyblockState.skyblockFeaturesActive()) return "";
        List<String> lines = SkyblockState.scoreboard();
        // Starts at index 1 so the title line is never matched.
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            for (String prefix : prefixes) {
                if (line.startsWith(prefix)) {
                    String value = line.substring(prefix.length()).trim();
                    // The value is cut before " (" only when that appears after its first
                    // character, so "12m 34s (x)" becomes "12m 34s".
                    int open = value.indexOf(" (");
                    return open > 0 ? value.substring(0, open) : value;
                }
            }
        }
        return "";
    }

    // ----------------------------------------------------------- tab helpers

    /** Stripped tab lines of this tick. */
    static List<String> tabLines() {
        // Package-level access to the same per-tick list that the tab-based slots read.
        return tab();
    }

    private static String skillPercent(@Nullable String skill) {
        XpProgress.Skill data = skill == null ? null : XpProgress.skill(skill);
        // Unknown data or a NaN percent renders ""; a maxed skill shows "MAX".
        if (data == null || Double.isNaN(data.percent)) return "";
        return data.max ? "MAX" : percent(data.percent);
    }

    private static String skillBar(@Nullable String skill) {
        XpProgress.Skill data = skill == null ? null : XpProgress.skill(skill);
        return data == null || Double.isNaN(data.percent) ? "" : XpProgress.bar(data.percent, 10);
    }

    private static String percent(double value) {
        // One decimal and Locale.ROOT, so the decimal separator is always a point: 45.25 is
        // formatted as "45.3%" or "45.2%" according to String.format's rounding.
        return String.format(Locale.ROOT, "%.1f%%", value);
    }

    /** Stripped tab lines, gathered once per tick. */
    private static List<String> tab() {
        // Built lazily on the first tab read of a tick and reused until the tick hook or a test
        // accessor sets it back to null.
        if (tabCache != null) return tabCache;
        List<String> lines = new ArrayList<>();
        for (PlayerInfo info : DungeonsTabList.getPlayerList()) {
            var text = TabListText.text(info);
            // Entries without text, and text that strips to null, are skipped, so the list holds
            // only readable lines, each trimmed.
            if (text == null) continue;
            String plain = ChatFormatting.stripFormatting(text);
            if (plain == null) continue;
            lines.add(plain.trim());
        }
        tabCache = lines;
        return lines;
    }

    /** Named group of the first tab line matching {@code pattern}, trimmed. */
    private static String tabMatch(Pattern pattern, String group) {
        for (String line : tab()) {
            Matcher matcher = pattern.matcher(line);
            // Only the first line that matches the whole pattern is used; later matches are
            // ignored.
            if (matcher.matches()) return matcher.group(group).trim();
        }
        return "";
    }

    private static String strip(String text) {
        String plain = ChatFormatting.stripFormatting(text);
        // Formatting codes are removed before trimming; a null result becomes "".
        return plain == null ? "" : plain.trim();
    }

    /** Blank for null, blank, "Unknown" and "None". */
    private static String known(String value) {
        // The checks are exact and case-sensitive, so "unknown" in lowercase passes through
        // unchanged.
        return value == null || value.isBlank() || value.equals("Unknown")
                || value.equals("None") ? "" : value;
    }

    private static String or(String value, String fallback) {
        // Only an empty value is replaced, not a blank one.
        return value.isEmpty() ? fallback : value;
    }

    /** English ordinal suffix for a month day ("5th", "11th", "22nd"). */
    private static String ordinal(int day) {
        // The teen rule comes first: 11, 12 and 13 (and 111) take "th", while 22 gives 22 % 10 = 2
        // and so "22nd", and 1 gives "1st".
        int mod100 = day % 100;
        String suffix;
        if (mod100 >= 11 && mod100 <= 13) {
            suffix = "th";
        } else {
            suffix = switch (day % 10) {
                case 1 -> "st";
                case 2 -> "nd";
                case 3 -> "rd";
                default -> "th";
            };
        }
        return day + suffix;
    }

    // ----------------------------------------------------------------- testing

    /** Substitute these values for placeholders; {@code null} turns substitution off. */
    public static void setValuesForTesting(@Nullable Map<String, String> values) {
        // Memo and tab cache are cleared so values computed before the switch are not served
        // afterwards.
        overrides = values;
        CACHE.clear();
        tabCache = null;
    }

    /**
     * Live, unmemoized value of one placeholder, bypassing {@link #setValuesForTesting}.
     */
    public static String realValueForTesting(String id) {
        Map<String, String> saved = overrides;
        // Overrides are removed and the memo cleared so the supplier really runs; the finally
        // block restores the overrides even if value throws.
        overrides = null;
        CACHE.clear();
        tabCache = null;
        try {
            return value(id);
        } finally {
            // The live value stays in the memo afterwards, but overrides are checked first, so a
            // restored override still takes precedence.
            overrides = saved;
        }
    }

    /**
     * Resolution of {@code template} against fresh live values, prefixed with {@code EMPTY|} when
     * the resolved template is empty.
     */
    public static String resolveForTesting(String template) {
        // Clears the memo and tab cache so the template resolves against fresh values rather than
        // results from earlier in this tick.
        CACHE.clear();
        tabCache = null;
        ScoreboardTemplates.Resolved resolved = resolveCached(template);
        // The "EMPTY|" prefix lets a test tell an empty resolution apart from its text.
        return (resolved.empty() ? "EMPTY|" : "") + resolved.text();
    }
}
