/*
 * Tracks Skyblock skill progress from action-bar gain messages and tab-list skill lines, estimates
 * XP per hour from recent gains, and computes pet and slayer progress for HUD display. Two chat
 * hooks feed action-bar text to onActionBar, and a tick hook runs readTab every 20 ticks; both
 * write into the shared SKILLS_KNOWN map. onActionBar also appends timestamped gains to GAINS,
 * which xpPerHour trims and sums. Pet progress comes from tab lines first, otherwise from the
 * cached pet plus NEU repo leveling data through petProgress. All state is static, and the testing
 * hooks reset it and inject a fixed clock.
 */
package dev.altevo.skyme.features.misc.hudqol;

import dev.altevo.skyme.features.misc.pet.Pet;
import dev.altevo.skyme.features.misc.pet.PetManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEUConstants;
import io.github.moulberry.repo.constants.PetLevelingBehaviourOverride;
import io.github.moulberry.repo.constants.PetLevelingData;
import io.github.moulberry.repo.data.Rarity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class XpProgress {

    // "+1,089.3 Combat (1.4%)" or "+118,593.5 Mining (7.4%)"
    static final Pattern SKILL_PERCENT = Pattern.compile(
            "\\+(?<gained>[\\d.,]+) (?<skill>[A-Za-z]+) \\((?<percent>[\\d.,]+)%\\)");

    // "+64,702 Foraging (0.62M/8.12M)"
    static final Pattern SKILL_XP = Pattern.compile(
            "\\+(?<gained>[\\d.,]+) (?<skill>[A-Za-z]+) \\((?<current>[\\d.,]+[kKmMbB]?)/(?<needed>[\\d.,]+[kKmMbB]?)\\)");

    // "Combat 45: 98.5%" / "Social 40: MAX"
    static final Pattern TAB_SKILL = Pattern.compile(
            "(?:Skills: )?(?<skill>[A-Z][a-z]+) (?<level>\\d+|[IVXLC]+): (?<progress>[\\d.]+%|MAX)");

    // "238.2k/11.0m XP (2.2%)"
    static final Pattern TAB_PET_XP = Pattern.compile(
            "(?<current>[\\d,.]+[kKmMbB]?)/(?<needed>[\\d,.]+[kKmMbB]?) XP \\((?<percent>[\\d.]+)%\\)");

    /**
     * Only names in this list are tracked. Action-bar names are capitalized before the check, but
     * tab names must already match this casing exactly.
     */
    public static final List<String> SKILLS = List.of(
            "Combat", "Mining", "Farming", "Foraging", "Fishing", "Enchanting",
            "Alchemy", "Taming", "Carpentry", "Runecrafting", "Social", "Hunting");

    /**
     * Gains older than five minutes are dropped before the rate is computed.
     */
    private static final long RATE_WINDOW = 300000L;
    /**
     * If no fresh gain arrived within two minutes, xpPerHour reports -1 instead of a stale rate.
     */
    private static final long RATE_IDLE = 120000L;

    /**
     * A level of -1 and a NaN percent mean the value has not been seen yet. xp is set only from
     * the current/needed action-bar form, and max is set only by the tab and cleared by any
     * action-bar gain.
     */
    public static final class Skill {
        public int level = -1;
        public double percent = Double.NaN;
        public String xp = "";
        public boolean max = false;
    }

    /**
     * Keyed by capitalized skill name. Entries are created lazily and removed only by
     * resetForTesting.
     */
    private static final Map<String, Skill> SKILLS_KNOWN = new HashMap<>();

    // [timeMs, tenthsGained]
    private static final Deque<long[]> GAINS = new ArrayDeque<>();
    /**
     * Switching to a different skill clears GAINS, so the rate always covers a single skill.
     */
    private static @Nullable String lastSkill = null;
    /**
     * Full text of the last matched part, compared to skip repeated displays of the same gain.
     */
    private static String lastSkillText = "";
    /**
     * Set on every fresh part, even when the gained amount fails to parse.
     */
    private static long lastGain = 0;
    private static int ticks = 0;

    private XpProgress() {
    }

    /**
     * Hooking both ALLOW_GAME and GAME_CANCELED means action-bar text is still read when some
     * handler cancels it. The ALLOW callback always returns true, so this class never blocks a
     * message.
     */
    static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay) {
                safe(() -> onActionBar(message));
            }
            return true;
        });
        ClientReceiveMessageEvents.GAME_CANCELED.register((message, overlay) -> {
            if (overlay) {
                safe(() -> onActionBar(message));
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The counter is incremented before the Skyblock check, so the every-20th-tick cadence
            // keeps running off Skyblock too.
            if (++ticks % 20 != 0 || !SkyblockState.isOnSkyblock()) {
                return;
            }
            safe(() -> readTab(ScoreboardVariables.tabLines()));
        });
        // Only the gain history is cleared on disconnect. SKILLS_KNOWN and lastSkill survive a
        // reconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> GAINS.clear());
    }

    /**
     * Swallows RuntimeException so that a parse failure in one message or tab scan does not escape
     * into event dispatch.
     */
    private static void safe(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ignored) {
        }
    }

    // null → the real clock; tests inject instants
    private static @Nullable Long testNow = null;

    private static long now() {
        return testNow != null ? testNow : System.currentTimeMillis();
    }

    // Several actionbar parts are joined with 3+ spaces, so split, then match each part.
    static void onActionBar(Component component) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        final String stripped = ChatFormatting.stripFormatting(component.getString());
        if (stripped == null) {
            return;
        }
        // Only the first part that matches a pattern and names a tracked skill is handled, because
        // the loop returns after it. Health or defense parts around it are skipped.
        for (String part : stripped.split(" {3,}")) {
            part = part.trim();
            final Matcher percentMatcher = SKILL_PERCENT.matcher(part);
            final Matcher xpMatcher = SKILL_XP.matcher(part);
            final boolean percent = percentMatcher.matches();
            if (!percent && !xpMatcher.matches()) {
                continue;
            }
            final Matcher matcher = percent ? percentMatcher : xpMatcher;
            // Normalizes case, so "COMBAT" and "combat" both become "Combat".
            final String skill = capitalize(matcher.group("skill"));
            if (!SKILLS.contains(skill)) {
                continue;
            }
            // an identical consecutive line is not counted as a new gain
            final boolean fresh = !part.equals(lastSkillText);
            lastSkillText = part;
            final Skill tracked = SKILLS_KNOWN.computeIfAbsent(skill, key -> new Skill());
            tracked.max = false;
            if (percent) {
                final Double p = MiscText.formatDoubleOrNull(matcher.group("percent"));
                if (p != null) {
                    tracked.percent = p;
                }
            } else {
                final Double current = MiscText.formatDoubleOrNull(matcher.group("current"));
                final Double needed = MiscText.formatDoubleOrNull(matcher.group("needed"));
                tracked.xp = matcher.group("current") + "/" + matcher.group("needed");
                // The percent is updated only when both numbers parse and needed is positive, and
                // it is capped at 100. For example, 5/20 gives 25. Otherwise the previous percent
                // is kept.
                if (current != null && needed != null && needed > 0) {
                    tracked.percent = Math.min(100, current * 100 / needed);
                }
            }
            // The history is cleared before the new gain is appended, so the first gain of a new
            // skill starts a fresh window.
            if (!skill.equals(lastSkill)) {
                GAINS.clear();
            }
            lastSkill = skill;
            // Gains are stored as rounded tenths so they sum exactly as longs. If "gained" parses
            // as 1089.3, the entry holds 10893.
            if (fresh) {
                final Double gained = MiscText.formatDoubleOrNull(matcher.group("gained"));
                final long now = now();
                lastGain = now;
                if (gained != null) {
                    GAINS.addLast(new long[]{now, Math.round(gained * 10)});
                }
            }
            return;
        }
    }

    static void readTab(List<String> lines) {
        for (String line : lines) {
            final Matcher matcher = TAB_SKILL.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            final String name = matcher.group("skill");
            if (!SKILLS.contains(name)) {
                continue;
            }
            final Skill skill = SKILLS_KNOWN.computeIfAbsent(name, key -> new Skill());
            final String levelRaw = matcher.group("level");
            // Roman levels are converted, so "XLV" and "45" both give level 45.
            skill.level = Character.isDigit(levelRaw.charAt(0))
                    ? Integer.parseInt(levelRaw) : MiscText.romanToDecimal(levelRaw);
            final String progressRaw = matcher.group("progress");
            skill.max = progressRaw.equals("MAX");
            if (skill.max) {
                skill.percent = 100;
            } else {
                // Drops the trailing '%'. A tab read overwrites any percent set from the action
                // bar for the same skill.
                final Double p = MiscText.formatDoubleOrNull(progressRaw.substring(0, progressRaw.length() - 1));
                if (p != null) {
                    skill.percent = p;
                }
            }
        }
    }

    public static @Nullable String lastSkill() {
        return lastSkill;
    }

    public static @Nullable Skill skill(String name) {
        return SKILLS_KNOWN.get(name);
    }

    /**
     * Trims expired gains first. A rate is returned only with at least two gains and a recent last
     * gain; otherwise the result is -1.
     */
    public static long xpPerHour() {
        final long now = now();
        while (!GAINS.isEmpty() && now - GAINS.peekFirst()[0] > RATE_WINDOW) {
            GAINS.pollFirst();
        }
        if (GAINS.size() >= 2 && now - lastGain <= RATE_IDLE) {
            final long start = GAINS.peekFirst()[0];
            long tenths = 0;
            for (long[] gain : GAINS) {
                tenths += gain[1];
            }
            // the span counts as at least a minute so a short burst doesn't inflate the rate
            return Math.round(tenths / 10.0 * 3.6E06 / Math.max(60000L, now - start));
        }
        return -1;
    }

    // [current, needed, percent] from the tab's pet section, falling back to the pet cache
    public static String[] petXp(List<String> lines) {
        // Once a line starting with "Pet:" or "Pet " is seen, every later line is scanned. The
        // first MAX LEVEL line or XP line found wins.
        boolean inPet = false;
        for (String line : lines) {
            if (line.startsWith("Pet:") || line.startsWith("Pet ")) {
                inPet = true;
            }
            if (!inPet) {
                continue;
            }
            if (line.equals("MAX LEVEL")) {
                return new String[]{"", "", "MAX"};
            }
            final Matcher matcher = TAB_PET_XP.matcher(line);
            if (matcher.matches()) {
                return new String[]{matcher.group("current"), matcher.group("needed"), matcher.group("percent")};
            }
        }
        return fromPetCache();
    }

    private static String[] fromPetCache() {
        // A pet with zero or negative exp, or with no tier, yields three empty strings rather than
        // a progress value.
        final Pet pet = PetManager.displayedPet();
        if (pet != null && pet.petInfo != null && pet.petInfo.tier != null && !(pet.petInfo.exp <= 0.0)) {
            final double[] progress = petProgress(pet.petInfo.type, pet.petInfo.tier, pet.petInfo.exp);
            if (progress == null) {
                return new String[]{"", "", ""};
            }
            if (progress[1] <= 0.0) {
                return new String[]{"", "", "MAX"};
            }
            // Locale.ROOT keeps '.' as the decimal separator, for example 50 of 200 gives "25.0".
            return new String[]{MiscText.shortFormat(progress[0]), MiscText.shortFormat(progress[1]),
                    String.format(Locale.ROOT, "%.1f", progress[0] * 100.0 / progress[1])};
        }
        return new String[]{"", "", ""};
    }

    // [level, maxLevel, xpLeftToMax]
    public static double @Nullable [] petMaxProgress(@Nullable String type, String tier, double exp) {
        final List<Integer> costs = petCosts(type, tier);
        if (costs == null) {
            return null;
        }
        final int maxLevel = costs.size() + 1;
        int level = 1;
        double remaining = exp;
        double total = 0.0;
        boolean levelling = true;
        for (int cost : costs) {
            total += cost;
            if (levelling && remaining >= cost) {
                remaining -= cost;
                level++;
                continue;
            }
            levelling = false;
        }
        return new double[]{level, maxLevel, Math.max(0.0, total - exp)};
    }

    /**
     * Takes the rarity's slice of the shared cost table, maxLevel - 1 entries long because level 1
     * costs nothing. For example, offset 6 with maxLevel 100 takes indices 6 to 104. A pet-type
     * override can change the offset and max level, and replace or append costs. The result is
     * trimmed to maxLevel - 1.
     */
    private static @Nullable List<Integer> petCosts(@Nullable String type, String tier) {
        final NEUConstants constants = NeuRepoManager.getConstants();
        final PetLevelingData data = constants == null ? null : constants.getPetLevelingData();
        if (data == null || data.getPetExpCostForLevel() == null || data.getPetLevelStartOffset() == null) {
            return null;
        }
        final Rarity rarity;
        try {
            rarity = Rarity.valueOf(tier.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        final PetLevelingBehaviourOverride override = type != null && data.getPetLevelingBehaviourOverrides() != null
                ? data.getPetLevelingBehaviourOverrides().get(type) : null;
        final Integer offset = (override != null && override.getPetLevelStartOffset() != null
                ? override.getPetLevelStartOffset() : data.getPetLevelStartOffset()).get(rarity);
        if (offset == null) {
            return null;
        }
        final int maxLevel = override != null && override.getMaxLevel() != null ? override.getMaxLevel() : 100;
        final List<Integer> allCosts = data.getPetExpCostForLevel();
        List<Integer> costs = new ArrayList<>(allCosts.subList(Math.min(offset, allCosts.size()),
                Math.min(allCosts.size(), offset + maxLevel - 1)));
        if (override != null && override.getPetExpCostModifier() != null) {
            if (override.getPetExpCostModifierType() == PetLevelingBehaviourOverride.PetExpModifierType.REPLACE) {
                costs = new ArrayList<>(override.getPetExpCostModifier());
            } else {
                costs.addAll(override.getPetExpCostModifier());
            }
        }
        return costs.size() > maxLevel - 1 ? costs.subList(0, maxLevel - 1) : costs;
    }

    // [xpIntoLevel, xpForLevel]; [0, 0] at max level
    static double @Nullable [] petProgress(@Nullable String type, String tier, double exp) {
        final NEUConstants constants = NeuRepoManager.getConstants();
        final PetLevelingData data = constants == null ? null : constants.getPetLevelingData();
        if (data == null || data.getPetExpCostForLevel() == null || data.getPetLevelStartOffset() == null) {
            return null;
        }
        final Rarity rarity;
        try {
            rarity = Rarity.valueOf(tier.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        final PetLevelingBehaviourOverride override = type != null && data.getPetLevelingBehaviourOverrides() != null
                ? data.getPetLevelingBehaviourOverrides().get(type) : null;
        final Integer offset = (override != null && override.getPetLevelStartOffset() != null
                ? override.getPetLevelStartOffset() : data.getPetLevelStartOffset()).get(rarity);
        if (offset == null) {
            return null;
        }
        final int maxLevel = override != null && override.getMaxLevel() != null ? override.getMaxLevel() : 100;
        final List<Integer> allCosts = data.getPetExpCostForLevel();
        List<Integer> costs = new ArrayList<>(allCosts.subList(Math.min(offset, allCosts.size()),
                Math.min(allCosts.size(), offset + maxLevel - 1)));
        if (override != null && override.getPetExpCostModifier() != null) {
            if (override.getPetExpCostModifierType() == PetLevelingBehaviourOverride.PetExpModifierType.REPLACE) {
                costs = new ArrayList<>(override.getPetExpCostModifier());
            } else {
                costs.addAll(override.getPetExpCostModifier());
            }
        }
        double remaining = exp;
        for (int i = 0; i < costs.size() && i < maxLevel - 1; i++) {
            final int cost = costs.get(i);
            if (remaining < cost) {
                return new double[]{remaining, cost};
            }
            remaining -= cost;
        }
        return new double[]{0.0, 0.0};
    }

    // [level, xpIntoLevel, xpForLevel]; [level, 0, 0] at max level
    public static int @Nullable [] slayer() {
        final SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        if (quest == null || quest.level < 0) {
            return null;
        }
        final int[] milestones = quest.slayerType.levelMilestones;
        if (quest.level < milestones.length && quest.xpRemaining >= 0) {
            final int start = quest.level == 0 ? 0 : milestones[quest.level - 1];
            final int end = milestones[quest.level];
            final int into = Math.max(0, end - quest.xpRemaining - start);
            return new int[]{quest.level, into, end - start};
        }
        // A level below the table with a negative xpRemaining returns null. A level at or past the
        // table's end reports max.
        return quest.level >= milestones.length ? new int[]{quest.level, 0, 0} : null;
    }

    public static String bar(double percent, int width) {
        // The percent is clamped so the filled count stays within the width, assuming the width is
        // not negative. For example, 45% of width 10 is 4.5, which rounds to 5 green blocks and 5
        // dark gray ones.
        final int filled = (int) Math.round(Math.clamp(percent, 0.0, 100.0) / 100.0 * width);
        return "\u00a7a" + "\u25a0".repeat(filled) + "\u00a78" + "\u25a0".repeat(width - filled);
    }

    private static String capitalize(String s) {
        // Lowercases everything after the first character, so "mINING" becomes "Mining". An empty
        // string is returned unchanged.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Clears all tracked state except the tick counter, and sets the injected clock; null restores
     * the real clock.
     */
    public static void resetForTesting(@Nullable Long testNow) {
        SKILLS_KNOWN.clear();
        GAINS.clear();
        lastSkill = null;
        lastSkillText = "";
        lastGain = 0;
        XpProgress.testNow = testNow;
    }

    public static void setNowForTesting(@Nullable Long testNow) {
        XpProgress.testNow = testNow;
    }

    /**
     * Wraps raw text as a literal component. It still passes through the skyblockFeaturesActive
     * check in onActionBar.
     */
    public static void actionBarForTesting(String text) {
        onActionBar(Component.literal(text));
    }

    public static void tabForTesting(List<String> lines) {
        readTab(lines);
    }

    public static double @Nullable [] petProgressForTesting(String type, String tier, double exp) {
        return petProgress(type, tier, exp);
    }
}
