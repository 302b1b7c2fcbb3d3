/*
 * Computes two player weight scores, returned by senither() and lily(), from a profile member's
 * JSON and from coefficient and XP tables read through NeuRepoManager. Each system turns skill,
 * slayer and dungeon XP into Parts, sums them into Categories, and sums those into a Result whose
 * stage or rank label and colour come from the grand total. The constructor and both getters call
 * compute(), which rebuilds both Results only when the repo generation changes. If the repo files
 * can't be read, both Results are null and failed is set.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Senither's and Lily's weight systems, computed from the NEU repo's
 * coefficients (senither.* and lily.* in constants/weight.json) and XP tables
 * (constants/leveling.json). Recomputed whenever the repo generation changes.
 */
public final class HomeWeight {

    /**
     * Weight from one skill, slayer or dungeon source, kept as the capped base value plus the
     * extra earned past that cap.
     */
    public record Part(String name, double base, double overflow) {
        public double total() {
            return base + overflow;
        }
    }

    /**
     * Built by category(), so base and overflow are the sums over parts.
     */
    public record Category(String name, double base, double overflow, List<Part> parts) {
    }

    /**
     * base and overflow are the sums over the three categories; stageColor is an opaque ARGB value
     * from stageColor().
     */
    public record Result(String system, double base, double overflow, String stage, int stageColor,
                         List<Category> categories) {
        public double total() {
            return base + overflow;
        }

        /**
         * Builds hover lines: a header with the rounded total, then each category with its listed
         * parts, then a footer.
         */
        public List<Component> tooltip() {
            List<Component> out = new ArrayList<>();
            out.add(Component.literal(system + " Weight: ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(PvKit.full(Math.round(total()))).withStyle(ChatFormatting.GOLD)));
            out.add(Component.literal("Without overflow: " + PvKit.full(Math.round(base)))
                    .withStyle(ChatFormatting.GRAY));
            // The colour is masked to its low 24 bits, dropping the alpha byte, so withColor gets
            // a plain RGB value.
            out.add(Component.literal(system.equals("Lily") ? "Rank: " : "Stage: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(stage).withColor(stageColor & 0xFFFFFF)));
            for (Category category : categories) {
                out.add(Component.empty());
                out.add(Component.literal(category.name() + ": " + number(category.base())
                        + (category.overflow() > 0 ? " +" + number(category.overflow()) + " overflow" : ""))
                        .withStyle(ChatFormatting.YELLOW));
                for (Part part : category.parts()) {
                    // Parts worth nothing are hidden, but every category header is still printed.
                    if (part.total() <= 0) continue;
                    out.add(Component.literal("  " + part.name() + ": ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(number(part.base())).withStyle(ChatFormatting.WHITE))
                            .append(part.overflow() > 0
                                    ? Component.literal(" +" + number(part.overflow())).withStyle(ChatFormatting.AQUA)
                                    : Component.empty()));
                }
            }
            out.add(Component.empty());
            out.add(Component.literal("Coefficients from the NEU repo; overflow in aqua")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return out;
        }
    }

    /**
     * The SKILLS order sets the order of tooltip lines, and SKILLS.size() is the divisor for
     * Lily's average skill level.
     */
    private static final List<String> SKILLS = List.of("farming", "mining", "combat",
            "foraging", "fishing", "enchanting", "alchemy", "taming");
    private static final List<String> SLAYERS = List.of("zombie", "spider", "wolf",
            "enderman", "blaze", "vampire");
    private static final List<String> CLASSES = List.of("healer", "mage", "berserk",
            "archer", "tank");
    /**
     * Total XP at skill levels 50 and 60, and at Catacombs level 50; past these points each
     * formula switches from base to overflow.
     */
    private static final double SKILLS_LEVEL_50 = 55_172_425.0;
    private static final double SKILLS_LEVEL_60 = 111_672_425.0;
    private static final double CATACOMBS_LEVEL_50 = 569_809_640.0;

    /**
     * Profile member JSON that every XP accessor reads.
     */
    private final JsonObject member;
    /**
     * Volatile so the getters see results written by compute() on another thread; null until the
     * repo is loaded, and after a failed read.
     */
    private volatile @Nullable Result senither;
    private volatile @Nullable Result lily;
    private volatile boolean failed;

    /**
     * Computes eagerly; if the repo isn't loaded yet, the results stay null and a later getter
     * call fills them in.
     */
    public HomeWeight(JsonObject member) {
        this.member = member;
        compute();
    }

    /**
     * Recomputes first if the repo generation has moved on, so the caller always gets results for
     * the current repo.
     */
    public @Nullable Result senither() {
        compute();
        return senither;
    }

    public @Nullable Result lily() {
        compute();
        return lily;
    }

    /**
     * True only when the member has no skill XP, slayer and dungeon-type sections at all.
     */
    public boolean noData() {
        return PvJson.object(member, "player_data.experience") == null
                && PvJson.object(member, "slayer.slayer_bosses") == null
                && PvJson.object(member, "dungeons.dungeon_types") == null;
    }

    /**
     * Meaningful only while a getter returns null: either the last read failed, or the repo hasn't
     * finished loading.
     */
    public String unavailableReason() {
        return failed ? "The NEU repo's weight data couldn't be read" : "Loading the NEU repo…";
    }

    /**
     * Starts at -1 so the first call with a loaded repo always computes.
     */
    private volatile int computedGeneration = -1;

    // Memoized against the repo generation, so a repo load after construction
    // still fills the results in.
    private synchronized void compute() {
        int generation = NeuRepoManager.generation();
        // Returning before computedGeneration is stored keeps the repo-not-loaded case retryable
        // on the next call.
        if (generation == computedGeneration || !NeuRepoManager.isLoaded()) return;
        computedGeneration = generation;
        // A new generation gets a fresh attempt, even if the previous one failed.
        failed = false;
        try {
            JsonObject weight = json("constants/weight.json");
            JsonObject leveling = json("constants/leveling.json");
            // A missing or unparsable file clears both results, so stale numbers from an older
            // generation are never shown.
            if (weight == null || leveling == null) {
                failed = true;
                lily = null;
                senither = null;
                return;
            }
            JsonArray levelXp = leveling.getAsJsonArray("leveling_xp");
            JsonArray cataXp = leveling.getAsJsonArray("catacombs");
            JsonObject caps = PvJson.object(leveling, "leveling_caps");
            lily = lily(weight, levelXp, cataXp);
            senither = senither(weight, levelXp, cataXp, caps);
        } catch (Exception exception) {
            failed = true;
            lily = null;
            senither = null;
        }
    }

    private static @Nullable JsonObject json(String path) {
        try {
            NEURepoFile file = NeuRepoManager.file(path);
            // Read and parse errors are turned into null, so compute() only has to deal with one
            // failure signal.
            return file == null ? null : file.json(JsonObject.class);
        } catch (Exception exception) {
            return null;
        }
    }

    // ---- Member data accessors ----

    private double skillXp(String skill) {
        // Missing keys count as 0 XP, so an absent section adds nothing to any formula.
        return PvJson.getDouble(member, "player_data.experience.SKILL_" + skill.toUpperCase(Locale.ROOT), 0);
    }

    private double slayerXp(String slayer) {
        return PvJson.getDouble(member, "slayer.slayer_bosses." + slayer + ".xp", 0);
    }

    private double cataXp() {
        return PvJson.getDouble(member, "dungeons.dungeon_types.catacombs.experience", 0);
    }

    private double classXp(String class_) {
        return PvJson.getDouble(member, "dungeons.player_classes." + class_ + ".experience", 0);
    }

    // ---- Shared formula helpers ----

    /** Converts total XP to a fractional level using a per-level XP table, capped at max. */
    static double level(JsonArray xp, double experience, int max) {
        // Walks the table subtracting each level's cost until the remaining XP can't pay for the
        // next level. For example, with a table of 50, 125, 200 and 100 XP: 50 is paid, leaving
        // 50, and 125 is more than 50, so the result is 1 + 50/125 = 1.4.
        double xpLeft = experience;
        for (int i = 0; i < xp.size(); i++) {
            double level = xp.get(i).getAsDouble();
            if (level > xpLeft) {
                return Math.min(max, i + xpLeft / level);
            }
            xpLeft -= level;
        }
        // XP beyond the whole table gives its length, still capped at max; an empty table gives 0.
        return Math.min(xp.size(), max);
    }

    // ---- Senither ----

    private Result senither(JsonObject weight, JsonArray levelXp, JsonArray cataXp,
                            @Nullable JsonObject caps) {
        List<Part> skills = new ArrayList<>();
        for (String skill : SKILLS) {
            JsonArray coefficients = PvJson.array(weight, "senither.skills." + skill);
            double experience = skillXp(skill);
            // Skills with no coefficients or no XP stay listed with zero weight, unlike slayers,
            // which are dropped.
            if (coefficients.size() < 2 || experience <= 0) {
                skills.add(new Part(title(skill), 0, 0));
                continue;
            }
            double adjust = coefficients.get(0).getAsDouble();
            double divisor = coefficients.get(1).getAsDouble();
            // Farming is always capped at 60; every other skill uses its repo cap, or 50 by
            // default.
            int cap = skill.equals("farming") ? 60 : (int) PvJson.getLong(caps, skill, 50);
            double lvl = level(levelXp, experience, cap);
            // Any cap other than 50 uses the level-60 XP as the split point.
            double split = cap == 50 ? SKILLS_LEVEL_50 : SKILLS_LEVEL_60;
            double base = Math.pow(10 * lvl, 0.5 + adjust + lvl / 100) / 1250;
            if (experience <= split) {
                skills.add(new Part(title(skill), base, 0));
            } else {
                // Past the split, base is rounded and overflow grows with the extra XP. For
                // example, an excess equal to the divisor gives an overflow of 1^0.968 = 1.
                skills.add(new Part(title(skill), Math.round(base), Math.pow((experience - split) / divisor, 0.968)));
            }
        }

        List<Part> slayers = new ArrayList<>();
        for (String slayer : SLAYERS) {
            JsonArray coefficients = PvJson.array(weight, "senither.slayer." + slayer);
            // Without both coefficients the slayer is left out of the list entirely.
            if (coefficients.size() < 2) continue;
            double adjust = coefficients.get(0).getAsDouble();
            double divisor = coefficients.get(1).getAsDouble();
            // XP is truncated to an int before any of the steps below.
            int xp = (int) slayerXp(slayer);
            double base = 0;
            double overflow = 0;
            if (xp <= 1_000_000) {
                base = xp == 0 ? 0 : xp / adjust;
            } else {
                // Base is frozen at the value for 1,000,000 XP, and the rest is charged in
                // 1,000,000 chunks.
                base = 1_000_000 / adjust;
                double overflowXp = xp - 1_000_000;
                double divider = divisor;
                int i = 1;
                while (overflowXp > 0) {
                    double reduced = Math.min(overflowXp, 1_000_000);
                    overflow += Math.pow(reduced / (adjust * (1.5 + divisor)), 0.942);
                    overflowXp -= 1_000_000;
                    // Each further chunk uses the original divisor times 2, 3 and so on. For
                    // example, 2,500,000 XP leaves 1,500,000 to charge: one full chunk with the
                    // divisor, then 500,000 with twice the divisor, after which overflowXp drops
                    // below zero and the loop ends.
                    divisor = divider * ++i;
                }
            }
            slayers.add(new Part(title(slayer), base, overflow));
        }

        List<Part> dungeons = new ArrayList<>();
        dungeons.add(senitherDungeon("Catacombs",
                PvJson.getDouble(weight, "senither.dungeons.catacombs", 0), cataXp(), cataXp));
        // Classes are scaled with the Catacombs XP table too, each with its own coefficient.
        for (String class_ : CLASSES) {
            dungeons.add(senitherDungeon(title(class_),
                    PvJson.getDouble(weight, "senither.dungeons.classes." + class_, 0), classXp(class_), cataXp));
        }

        List<Category> categories = List.of(
                category("Skills", skills), category("Slayers", slayers), category("Dungeons", dungeons));
        double total = 0;
        double overflow = 0;
        for (Category category : categories) {
            total += category.base();
            overflow += category.overflow();
        }
        // The stage uses the total with overflow, while Result.base keeps the sum without it.
        String stage = senitherStage(total + overflow);
        return new Result("Senither", total, overflow, stage, stageColor(stage), categories);
    }

    private static Part senitherDungeon(String name, double adjust, double experience, JsonArray cataXp) {
        // Zero or negative XP or coefficient gives an empty part.
        if (experience <= 0 || adjust <= 0) return new Part(name, 0, 0);
        double divisor = CATACOMBS_LEVEL_50 * 4;
        // Level is capped at 50, so above the level-50 XP base no longer grows and only overflow
        // does.
        double base = Math.pow(level(cataXp, experience, 50), 4.5) * adjust;
        if (experience <= CATACOMBS_LEVEL_50) {
            return new Part(name, base, 0);
        }
        // Dividing the excess by divisor / base means an excess equal to divisor / base yields an
        // overflow of exactly 1; base is floored here, unlike the branch below level 50.
        return new Part(name, Math.floor(base), Math.pow((experience - CATACOMBS_LEVEL_50) / (divisor / base), 0.968));
    }

    private static final double LILY_OVERALL_MULTIPLIER = 12;
    private static final double LILY_CATA_LEVEL_STATIC = 0.2;
    private static final String LILY_DUNGEON_PATH_MM = "master_catacombs";
    private static final String LILY_DUNGEON_COMPLETION_PATH = "tier_completions";

    private Result lily(JsonObject weight, JsonArray levelXp, JsonArray cataXp) {
        // Scales every skill part; 1 if the repo omits it.
        double overall = PvJson.getDouble(weight, "lily.skills.overall", 1);

        double expCoeff = 0.0;
        // Average of the truncated levels, capped at 60, over all eight skills, including skills
        // that have no ratio table.
        for (String skill : SKILLS) expCoeff += (int) level(levelXp, skillXp(skill), 60);
        expCoeff /= SKILLS.size();

        List<Part> skills = new ArrayList<>();
        for (String skill : SKILLS) {
            JsonArray ratios = PvJson.array(weight, "lily.skills.ratio_weight." + skill);
            // Skills without ratio weights are omitted from the list.
            if (ratios.isEmpty()) continue;
            double experience = skillXp(skill);
            int roundLevel = (int) level(levelXp, experience, 60);
            // The level indexes the ratio table, clamped to its last entry, which also serves as
            // the top value.
            int ratio = Math.min(roundLevel, ratios.size() - 1);
            double top = ratios.get(ratios.size() - 1).getAsDouble();
            double base = (LILY_OVERALL_MULTIPLIER * Math.pow(expCoeff / 60.0, 2.44780217148309)
                    * ratios.get(ratio).getAsDouble() * top
                    + top * Math.pow(ratio / 60.0, Math.sqrt(2))) * overall;
            double overflow = 0;
            // Overflow applies only past the level-60 XP. With the factor and multiplier missing
            // (both 0), pow(x, 0) = 1 times 0 gives prelim 0, so there is no overflow.
            if (experience > SKILLS_LEVEL_60) {
                double factors = PvJson.getDouble(weight, "lily.skills.factors." + skill, 0);
                double multis = PvJson.getDouble(weight, "lily.skills.overflow_multipliers." + skill, 0);
                double prelim = Math.pow(experience - SKILLS_LEVEL_60, factors)
                        / SKILLS_LEVEL_60 * multis;
                if (prelim > 0) overflow = overall * prelim;
            }
            skills.add(new Part(title(skill), base, overflow));
        }

        List<Part> slayers = new ArrayList<>();
        for (String slayer : SLAYERS) {
            double adjust = PvJson.getDouble(weight, "lily.slayer.deprecation_scaling." + slayer, 0);
            int xp = (int) slayerXp(slayer);
            // Slayers with no scaling factor or no XP are skipped.
            if (adjust <= 0 || xp <= 0) continue;
            slayers.add(new Part(title(slayer), lilySlayer(slayer, xp, adjust), 0));
        }

        // Catacombs weight by level, with a separate curve past the level 50 XP
        double cataExperience = cataXp();
        double cataLevelR = level(cataXp, cataExperience, 50);
        double cataBase = 0;
        if (cataLevelR > 0) {
            // Strictly below the level-50 XP the exponential level curve applies; at or above it,
            // a fixed 4100 plus a curve on the excess XP, doubled.
            if (cataExperience < CATACOMBS_LEVEL_50) {
                double cataStatic = LILY_CATA_LEVEL_STATIC * Math.pow(cataLevelR / 50.0, 1.538679118869934);
                cataBase = PvJson.getDouble(weight, "lily.dungeons.overall", 1)
                        * ((Math.pow(1.1834040128616405, cataLevelR + 1) - 1.05994990217254) * (1 + cataStatic));
            } else {
                double cataPreCaps = 500 * Math.pow((cataExperience - CATACOMBS_LEVEL_50) / (1.4245241E8), 0.5611906023908191);
                cataBase = (4100 + cataPreCaps) * 2;
            }
        }

        List<Part> dungeons = List.of(
                new Part("Experience", cataBase, 0),
                new Part("Catacombs Completions", lilyCompletions(weight, true), 0),
                new Part("Master Mode Completions", lilyCompletions(weight, false), 0));

        List<Category> categories = List.of(
                category("Skills", skills), category("Slayers", slayers), category("Dungeons", dungeons));
        double total = 0;
        double overflow = 0;
        for (Category category : categories) {
            total += category.base();
            overflow += category.overflow();
        }
        String rank = lilyRank(total + overflow);
        return new Result("Lily", total, overflow, rank, stageColor(rank), categories);
    }

    // Lily slayer weight; the tier is found by solving a cubic in the XP
    private static double lilySlayer(String slayer, int xp, double adjust) {
        // Solves the cubic for the tier from XP in units of 100,000, taking the square-root terms
        // at 0 when they would be negative.
        double beginTierScale = xp / 100_000.0;
        double subx = Math.pow(3, -2.5);
        double tierCalculatedPre = 3 * (beginTierScale + Math.sqrt(Math.max(0, (beginTierScale - subx) * (beginTierScale + subx))));
        double tierCalculated = Math.cbrt(tierCalculatedPre)
                + Math.cbrt(3 * (beginTierScale - Math.sqrt(Math.max(0, (beginTierScale - subx) * (beginTierScale + subx))))) - 1;
        // Below 6416 XP the trigonometric root is used; clamping keeps the acos argument in [-1,
        // 1].
        if (xp < 6416) {
            tierCalculated = Math.sqrt(4.0 / 3.0) * Math.cos(Math.acos(Math.clamp(beginTierScale * Math.pow(3, 2.5), -1, 1)) / 3) - 1;
        }
        // Truncated to a whole tier. beginningXp is the XP at the start of that tier. For example,
        // tier 1 gives (1/6 + 1/2 + 1/3) × 100,000 = 100,000, and tier 2 gives (8/6 + 2 + 2/3) ×
        // 100,000 = 400,000.
        int tier = (int) tierCalculated;

        double beginningXp = (Math.pow(tier, 3) / 6 + Math.pow(tier, 2) / 2 + tier / 3.0) * 100_000;

        double hyperbolicWeight = 0;
        // Sums (k² + k) × adjust^k over each completed tier k = 1..tier.
        for (int i = 0; i < tier; i++) {
            hyperbolicWeight += ((Math.pow(i + 1, 2) + (i + 1)) * Math.pow(adjust, (i + 1)));
        }

        double a = 1_000_000 * hyperbolicWeight * (0.05 / adjust);
        double earnedTierSlope = a + (xp - beginningXp) * Math.pow(adjust, tier);

        // Each listed slayer has its own divisor and XP factor; names without a case, vampire
        // among them, give 0.
        double preDeprecationFactor = switch (slayer) {
            case "zombie" -> earnedTierSlope / 9250 + xp / 1_000_000.0;
            case "spider" -> earnedTierSlope / 7019.57 + (xp * 1.6) / 1_000_000.0;
            case "wolf" -> earnedTierSlope / 2982.06 + (xp * 3.6) / 1_000_000.0;
            case "enderman" -> earnedTierSlope / 996.3003 + (xp * 10.0) / 1_000_000.0;
            case "blaze" -> earnedTierSlope / 935.0455 + (xp * 10.0) / 1_000_000.0;
            default -> 0.0;
        };

        return preDeprecationFactor * 2;
    }

    private double lilyCompletions(JsonObject weight, boolean normal) {
        JsonObject dungeonsWeight = PvJson.object(weight, "lily.dungeons.completion_worth");
        JsonObject levelingWeight = PvJson.object(weight, "lily.dungeons.completion_buffs");
        JsonObject dungeonsCompletions = PvJson.object(member,
                "dungeons.dungeon_types." + (normal ? "catacombs" : LILY_DUNGEON_PATH_MM) + "." + LILY_DUNGEON_COMPLETION_PATH);
        double classBonus = 1500;

        // Returns 0 if the repo has no completion worth table or the member has no completions for
        // this mode.
        if (dungeonsWeight == null || dungeonsCompletions == null) return 0.0;

        double totalCompletionsCata = 0;
        double totalCompletionsMM = 0;
        // Worth entries are split by key prefix: those starting with catacombs_ count as normal,
        // all others as master mode.
        for (var entry : dungeonsWeight.entrySet()) {
            if (entry.getKey().startsWith("catacombs_")) totalCompletionsCata += entry.getValue().getAsDouble();
            else totalCompletionsMM += entry.getValue().getAsDouble();
        }
        // These are just the worth of 1000 completions per each floor
        totalCompletionsCata *= 1000.0;
        // These totals become the divisors in the final ratio.
        totalCompletionsMM *= 1000.0;

        double completionWeight = 0;
        for (var entry : dungeonsCompletions.entrySet()) {
            // The aggregate total entry and any non-number values are skipped.
            if (entry.getKey().equals("total") || !entry.getValue().isJsonPrimitive()) continue;
            // Only in master mode, each floor with a buff raises classBonus from its starting
            // 1500: the full buff at 20 or more completions, and a fraction scaled by
            // (completions/20)^1.84 below that.
            if (!normal && levelingWeight != null && levelingWeight.get(entry.getKey()) instanceof JsonElement levReq) {
                int completions = entry.getValue().getAsInt();
                classBonus += completions >= 20 ? levReq.getAsDouble()
                        : levReq.getAsDouble() * Math.pow(completions / 20.0, 1.840896416);
            }
            // Member floor keys are prefixed to match the worth table; floors with no worth add
            // nothing.
            String type = (normal ? "catacombs_" : "master_catacombs_") + entry.getKey();
            if (!dungeonsWeight.has(type)) continue;

            int completions = entry.getValue().getAsInt();
            // Only the first 1000 completions are paid at full worth, and the rest add a log
            // multiplier. For example, 7500 normal completions give bonus 6500, and
            // ln(7.5)/ln(7.5) + 1 = 2, so the result is doubled.
            double bonus = Math.max(0, completions - 1000);
            double result = Math.min(completions, 1000) * dungeonsWeight.get(type).getAsDouble();
            if (bonus > 0) {
                result *= (Math.log(bonus / 1000.0 + 1) / Math.log(normal ? 7.5 : 6.0) + 1);
            }
            completionWeight += result;
        }

        double divisor = normal ? totalCompletionsCata : totalCompletionsMM;
        // A zero or negative divisor gives 0 instead of dividing by it.
        return divisor <= 0 ? 0 : completionWeight / divisor * classBonus * 2;
    }

    // ---- Titles ----

    static String senitherStage(double total) {
        // Checked from the highest threshold down; for example, 12000 gives Early End.
        if (total >= 30000) return "No Life";
        if (total >= 15000) return "End Game";
        if (total >= 10000) return "Early End";
        if (total >= 7000) return "Late Game";
        if (total >= 2000) return "Mid Game";
        return "Early Game";
    }

    static String lilyRank(double total) {
        // Cutoffs run in descending order and the first one met wins; for example, 20000 gives
        // Gold, and anything below 13425 gives Bronze.
        double[] cutoffs = {50000.0, 44500.0, 37000.0, 24500.0, 17900.0, 13425.0};
        String[] ranks = {"Prestigious", "Grandmaster", "Diamond", "Platinum", "Gold", "Silver"};
        for (int i = 0; i < cutoffs.length; i++) {
            if (total >= cutoffs[i]) return ranks[i];
        }
        return "Bronze";
    }

    static int stageColor(String stage) {
        return switch (stage) {
            // Fully opaque ARGB values; tooltip() masks off the alpha.
            case "Prestigious", "No Life" -> 0xFFFF5555;
            case "Grandmaster" -> 0xFFFF55FF;
            case "End Game", "Gold" -> 0xFFFFAA00;
            case "Diamond" -> 0xFF55FFFF;
            case "Platinum" -> 0xFFE5E4E2;
            case "Silver" -> 0xFFC0C0C0;
            case "Bronze" -> 0xFFCD7F32;
            case "Early Game" -> 0xFFAAAAAA;
            case "Mid Game" -> 0xFF55FF55;
            case "Late Game" -> 0xFF5555FF;
            case "Early End" -> 0xFFAA00AA;
            // Any unlisted label gets the same colour as End Game and Gold.
            default -> 0xFFFFAA00;
        };
    }

    /**
     * Sums part bases and overflows separately so that the totals and the tooltip can show them
     * apart.
     */
    private static Category category(String name, List<Part> parts) {
        double base = 0;
        double overflow = 0;
        for (Part part : parts) {
            base += part.base();
            overflow += part.overflow();
        }
        return new Category(name, base, overflow, parts);
    }

    /**
     * Rounds to a whole number before formatting, so fractional weights are shown as integers.
     */
    private static String number(double value) {
        return PvKit.full(Math.round(value));
    }

    /**
     * Upper-cases only the first character, so the text must be non-empty.
     */
    private static String title(String text) {
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
