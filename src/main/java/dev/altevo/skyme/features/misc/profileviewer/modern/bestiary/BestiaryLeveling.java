package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bestiary leveling planner: which families to kill tiers on to reach the next bestiary milestone, and the cheapest
 * allocation of the tiers still needed across families. The allocation is a min-cost bounded knapsack: gaining k tiers in
 * a family costs the kills from its current count up to its (tier+k)-th ladder step.
 */
final class BestiaryLeveling {

    /** Tiers that make one bestiary milestone level. */
    static final int TIERS_PER_MILESTONE = 10;

    enum Sort {
        /** Fewest kills to the family's next tier first. */
        FEWEST_KILLS,
        /** Best kills-per-tier across the cheapest stretch first. */
        PER_KILL
    }

    /**
     * One planner row. Besides the kills to the next tier it reports the stretch of up to ten tiers with the most tiers
     * gained per kill.
     *
     * @param bestTiers  Tiers in that stretch (0 when maxed).
     * @param bestKills  Kills for the whole stretch.
     * @param planTiers  Tiers the plan buys in the family (0 when unplanned).
     */
    record Entry(BestiaryProgress.FamilyProgress progress, int categoryIndex, BestiaryLocations.Location location,
                 long killsLeft, int bestTiers, long bestKills, int planTiers) {

        boolean maxed() {
            return progress.maxed();
        }

        /** Zero kills: the family has not been discovered yet. */
        boolean unfound() {
            return progress.kills() <= 0;
        }

        double killsPerTier() {
            // A row without a stretch sorts as the worst possible rate.
            return bestTiers <= 0 ? Double.MAX_VALUE : (double) bestKills / bestTiers;
        }
    }

    /** @param planKills Kills the plan spends; 0 when there is no plan. */
    record Result(List<Entry> entries, int tiersNeeded, long planKills, int planTiers, int planFamilies) {
    }

    private BestiaryLeveling() {
    }

    /**
     * Builds the planner list: families without tiers are excluded entirely, maxed families are sorted last unless
     * skipped.
     *
     * @param categoryFilter Category index to plan within, or a negative value for all.
     * @param skipMaxed      Leave maxed families out of the rows.
     */
    static Result build(BestiaryProgress progress, Map<BestiaryCatalog.Family, BestiaryLocations.Location> locations,
                        int categoryFilter, boolean skipMaxed, Sort sort) {
        List<BestiaryProgress.FamilyProgress> pool = new ArrayList<>();
        List<Integer> poolCategory = new ArrayList<>();
        for (int c = 0; c < progress.categories.size(); c++) {
            if (categoryFilter >= 0 && c != categoryFilter) continue;
            for (BestiaryProgress.FamilyProgress family : progress.categories.get(c).families()) {
                // Families with no tiers can be neither planned nor listed.
                if (family.maxTier() <= 0) continue;
                pool.add(family);
                poolCategory.add(c);
            }
        }

        // Example: a milestone progress of 3 leaves 7 tiers needed.
        int tiersNeeded = progress.allMaxed() ? 0 : TIERS_PER_MILESTONE - progress.milestoneProgress();
        Map<BestiaryProgress.FamilyProgress, Integer> allocation = new IdentityHashMap<>();
        // The plan runs over the whole pool before skipMaxed filters rows. Maxed families add no
        // capacity, so they never receive tiers.
        long[] planned = plan(pool, tiersNeeded, allocation);

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < pool.size(); i++) {
            BestiaryProgress.FamilyProgress family = pool.get(i);
            if (skipMaxed && family.maxed()) continue;
            BestiaryLocations.Location location = locations.get(family.family());
            if (location == null) location = BestiaryLocations.fallback(family.family());

            // Maxed rows get Long.MAX_VALUE so they sort after every open family by kills left.
            long killsLeft = family.maxed() ? Long.MAX_VALUE : family.nextTierAt() - family.kills();
            int bestTiers = 0;
            long bestKills = 0;
            int horizon = Math.min(TIERS_PER_MILESTONE, family.maxTier() - family.tier());
            for (int k = 1; k <= horizon; k++) {
                long kills = cost(family, k);
                // This keeps the stretch with the most tiers per kill, and >= lets a longer
                // stretch win ties. For example, 3 tiers for 25 kills (0.12) beats 1 tier for 10
                // kills (0.10).
                if (bestTiers == 0 || (double) k / kills >= (double) bestTiers / bestKills) {
                    bestTiers = k;
                    bestKills = kills;
                }
            }
            entries.add(new Entry(family, poolCategory.get(i), location, killsLeft, bestTiers, bestKills, allocation.getOrDefault(family, 0)));
        }
        entries.sort(comparator(sort));
        return new Result(List.copyOf(entries), tiersNeeded, planned[0], (int) planned[1], allocation.size());
    }

    /** Kills to reach tiers {@code tier+1 .. tier+k} from the family's current spot. */
    static long cost(BestiaryProgress.FamilyProgress family, int k) {
        // tiers index tier+k-1 holds the kills for tier tier+k, so callers must keep tier+k within
        // maxTier. Example: tiers [10, 50, 100] at tier 1 with 20 kills and k=2 costs 100-20=80.
        return family.family().tiers().get(family.tier() + k - 1) - family.kills();
    }

    private static Comparator<Entry> comparator(Sort sort) {
        Comparator<Entry> maxedLast = Comparator.comparing(Entry::maxed);
        Comparator<Entry> leastKills = Comparator.comparingLong(Entry::killsLeft)
                .thenComparing(Comparator.comparingDouble((Entry e) -> e.progress().tierFill()).reversed());
        Comparator<Entry> name = Comparator.comparing(e -> e.progress().family().name());
        if (sort == Sort.FEWEST_KILLS) return maxedLast.thenComparing(leastKills).thenComparing(name);
        // kills-per-tier via cross-multiplication; max(1) guards rows without a stretch
        return maxedLast.thenComparing((a, b) -> {
            // Compares bestKills/bestTiers by cross-multiplying, with no division. Ties go to the
            // longer stretch.
            int byKills = Long.compare(a.bestKills() * Math.max(1, b.bestTiers()), b.bestKills() * Math.max(1, a.bestTiers()));
            return byKills != 0 ? byKills : Integer.compare(b.bestTiers(), a.bestTiers());
        }).thenComparing(leastKills).thenComparing(name);
    }

    /**
     * Min-cost bounded-knapsack DP: the cheapest way to gain exactly {@code budget} tiers (capped at what the pool can
     * absorb); allocation receives each planned family's tier count.
     *
     * @return {kills spent, tiers bought}.
     */
    private static long[] plan(List<BestiaryProgress.FamilyProgress> pool, int budget,
                               Map<BestiaryProgress.FamilyProgress, Integer> allocation) {
        if (budget <= 0) return new long[]{0, 0};
        int capacity = 0;
        for (BestiaryProgress.FamilyProgress family : pool) {
            // Each family counts at most budget tiers, since no plan can use more.
            capacity += Math.min(budget, family.maxTier() - family.tier());
        }
        int buy = Math.min(budget, capacity);
        if (buy <= 0) return new long[]{0, 0};

        long infinite = Long.MAX_VALUE;
        long[] dp = new long[buy + 1];
        Arrays.fill(dp, infinite);
        dp[0] = 0;
        // alloc[i][t] is the tier count family i added to reach total t. A value of 0 means family
        // i did not improve that total.
        int[][] alloc = new int[pool.size()][buy + 1];
        for (int i = 0; i < pool.size(); i++) {
            BestiaryProgress.FamilyProgress family = pool.get(i);
            int cap = Math.min(buy, family.maxTier() - family.tier());
            // Reading the previous dp while writing into next means each family is used at most
            // once.
            long[] next = dp.clone();
            for (int t = 1; t <= buy; t++) {
                for (int k = 1; k <= Math.min(cap, t); k++) {
                    if (dp[t - k] == infinite) continue;
                    long candidate = dp[t - k] + cost(family, k);
                    if (candidate < next[t]) {
                        next[t] = candidate;
                        alloc[i][t] = k;
                    }
                }
            }
            dp = next;
        }
        int t = buy;
        // Backtracking runs from the last family; a zero entry leaves t for the earlier families
        // that produced it.
        for (int i = pool.size() - 1; i >= 0 && t > 0; i--) {
            if (alloc[i][t] > 0) {
                allocation.put(pool.get(i), alloc[i][t]);
                t -= alloc[i][t];
            }
        }
        // dp[buy] is always finite, because buy never exceeds the tiers the pool can absorb.
        return new long[]{dp[buy], buy};
    }
}
