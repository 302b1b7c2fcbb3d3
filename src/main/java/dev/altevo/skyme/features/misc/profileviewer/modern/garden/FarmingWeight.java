package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// The Farming weight estimate, per crop and total, from the profile's
/// collections, with the pest share of each collection estimated from the
/// pest kills and left out.
final class FarmingWeight {

    private static final long FARMING_50_XP = 55_172_425L;
    private static final long FARMING_60_XP = 111_672_425L;

    /// Crafted Tier XII farming minions, each worth five Farming weight.
    private static final Set<String> TIER_12_MINIONS = Set.of(
            "WHEAT_12", "CARROT_12", "POTATO_12", "PUMPKIN_12", "MELON_12", "MUSHROOM_12",
            "COCOA_12", "CACTUS_12", "SUGAR_CANE_12", "NETHER_WARTS_12", "FLOWER_12", "SUNFLOWER_12");

    /// False only when the profile has no collection data at all.
    final boolean known;
    final double total;
    final double cropTotal;
    /// Per crop, parallel to GardenStatic.CROPS.
    final double[] crops = new double[GardenStatic.CROPS.size()];
    /// Pest collection excluded per crop, estimated from the pest kills; the
    /// crop weights are already reduced by this amount.
    final long[] uncounted = new long[GardenStatic.CROPS.size()];
    /// Named bonus sources, for the tooltip.
    final Map<String, Double> bonus = new LinkedHashMap<>();
    /// Contest medals: gold, platinum and diamond.
    final int[] medals = new int[3];

    FarmingWeight(JsonObject profile, GardenMember member) {
        JsonObject collection = PvJson.object(profile, "collection");
        // Without collection data every crop reads as 0 collected, and only pests and bonuses
        // shape the result.
        this.known = collection != null;
        JsonObject pests = PvJson.object(profile, "bestiary.kills");

        double minions = 0;
        double cacao = 0;
        int mushroom = -1;
        for (int i = 0; i < this.crops.length; i++) {
            GardenStatic.Crop crop = GardenStatic.CROPS.get(i);
            if (crop.key().equals("MUSHROOM")) {
                mushroom = i;
            }
            long collected = PvJson.getLong(collection, crop.api(), 0);
            this.uncounted[i] = uncountedFromPests(crop.pest(), PvJson.getLong(pests, crop.pest(), 0));
            // Collection minus the estimated pest share, never below 0.
            long weighted = Math.max(0, collected - this.uncounted[i]);
            this.crops[i] = weighted / crop.weight();
            // This total includes the mushroom's first-pass weight, before it is replaced below.
            minions += this.crops[i];
            if (crop.key().equals("CACTUS") || crop.key().equals("SUGAR_CANE")) {
                cacao += this.crops[i];
            }
        }

        // Mushroom weight is split by the Cactus and Sugar Cane share of the
        // crop weight: that share counts at half rate, the rest at full rate.
        if (mushroom >= 0 && minions > 0) {
            GardenStatic.Crop mush = GardenStatic.CROPS.get(mushroom);
            double raw = Math.max(0, PvJson.getLong(collection, mush.api(), 0) - this.uncounted[mushroom]);
            // For example, raw 900,000, weight 90,000 and a one-third Cactus and Sugar Cane share
            // give 1/3 × 5 + 2/3 × 10 = 8.33.
            double cactusCane = cacao / minions * (raw / (mush.weight() * 2));
            double mushroomMinion = (minions - cacao) / minions * (raw / mush.weight());
            this.crops[mushroom] = cactusCane + mushroomMinion;
        }

        // The sum runs after the mushroom replacement, so cropTotal uses the split value.
        double sum = 0;
        for (double weight : this.crops) {
            sum += weight;
        }
        this.cropTotal = sum;

        // Farming 60 also needs a level cap perk of at least 10. Only one of the two level bonuses
        // is ever added.
        if (member.farmingXp >= FARMING_60_XP && member.levelCapPerk >= 10) {
            this.bonus.put("Farming 60", 250.0);
        } else if (member.farmingXp >= FARMING_50_XP) {
            this.bonus.put("Farming 50", 100.0);
        }
        int tier12 = 0;
        for (JsonElement generator : PvJson.array(profile, "player_data.crafted_generators")) {
            // Non-string entries are skipped, and matching ignores case.
            if (generator.isJsonPrimitive() && TIER_12_MINIONS.contains(generator.getAsString().toUpperCase(Locale.ROOT))) {
                tier12++;
            }
        }
        if (tier12 > 0) {
            this.bonus.put("Tier XII minions (" + tier12 + ")", tier12 * 5.0);
        }
        if (member.doubleDrops > 0) {
            this.bonus.put("Anita's bonus (" + member.doubleDrops + ")", member.doubleDrops * 2.0);
        }
        // A contest without a recorded medal gets one from its placement.
        for (GardenMember.Contest contest : member.contests) {
            // A recorded medal wins. An empty one falls back to the placement.
            String medal = !contest.medal().isEmpty() ? contest.medal() : medalFromPlacement(contest);
            switch (medal) {
                case "diamond" -> this.medals[2]++;
                case "platinum" -> this.medals[1]++;
                case "gold" -> this.medals[0]++;
                default -> {
                    // silver and bronze carry no Farming weight
                }
            }
        }
        // At most 1,000 medals count, filled diamond first, then platinum, then gold. For example,
        // 900 diamond, 300 platinum and 50 gold count as 900, 100 and 0, giving 725.
        int diamond = Math.min(1_000, this.medals[2]);
        int platinum = Math.min(1_000 - diamond, this.medals[1]);
        int gold = Math.min(1_000 - diamond - platinum, this.medals[0]);
        this.bonus.put("Contest medals", 0.75 * diamond + 0.5 * platinum + 0.25 * gold);

        double extra = 0;
        for (double value : this.bonus.values()) {
            extra += value;
        }
        this.total = this.cropTotal + extra;
    }

    /**
     * Equals the sum of the bonus map's values.
     */
    double bonusTotal() {
        return this.total - this.cropTotal;
    }

    /// Derives the medal from the placement's share of all participants.
    private static String medalFromPlacement(GardenMember.Contest contest) {
        // A negative position or no participants means no medal.
        if (contest.position() < 0 || contest.participants() <= 0) {
            return "";
        }
        int position = contest.position();
        int participants = contest.participants();
        // Cutoffs round down. With 1,000 participants, diamond is positions up to 20, platinum up
        // to 50, gold up to 100, silver up to 300 and bronze up to 600.
        if (position <= Math.floor(participants * 0.02)) {
            return "diamond";
        }
        if (position <= Math.floor(participants * 0.05)) {
            return "platinum";
        }
        if (position <= Math.floor(participants * 0.1)) {
            return "gold";
        }
        if (position <= Math.floor(participants * 0.3)) {
            return "silver";
        }
        if (position <= Math.floor(participants * 0.6)) {
            return "bronze";
        }
        return "";
    }

    /// Estimates the crop collection that came from pest kills, walking the
    /// kills through the bracket table at each bracket's per-kill rate.
    static long uncountedFromPests(String pest, long kills) {
        double[] perKill = GardenStatic.PEST_COLLECTION.get(pest);
        // Unknown pests and non-positive kill counts exclude nothing.
        if (perKill == null || kills <= 0) {
            return 0;
        }
        long excluded = 0;
        long inBracket = 0;
        long remaining = kills;
        int[] breaks = GardenStatic.PEST_COLLECTION_BRACKETS;
        // perKill needs one rate per break. Kills are used up bracket by bracket, and the last
        // bracket takes all that remain.
        for (int i = 0; i < breaks.length && remaining > 0; i++) {
            double rate = perKill[i];
            if (i == breaks.length - 1) {
                // Each bracket's share is rounded up, so the result can exceed the exact product
                // by up to one per bracket.
                excluded += (long) Math.ceil(rate * remaining);
            } else {
                inBracket = Math.min(breaks[i + 1] - breaks[i], remaining);
                remaining -= inBracket;
                if (rate != 0) {
                    excluded += (long) Math.ceil(rate * inBracket);
                }
            }
        }
        return excluded;
    }
}
