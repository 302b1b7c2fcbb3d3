package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tier and kill totals of a profile's bestiary, per family, per category and overall. Milestones are
 * counted in units of 10 tiers.
 */
final class BestiaryProgress {

    final List<CategoryProgress> categories;
    final int tiers;
    final int maxTiers;
    final int families;
    final int found;
    final int maxed;

    record FamilyProgress(BestiaryCatalog.Family family, long kills, long deaths, int tier, int maxTier) {

        boolean maxed() {
            return maxTier > 0 && tier >= maxTier;
        }

        /** Kills at the start of the current tier (0 without tiers / before the first). */
        long tierStart() {
            // tiers() holds cumulative kill thresholds, and tier t began at threshold t-1. With
            // [10, 25, 50] and 30 kills: tier 2, start 25, next 50, fill 5/25 = 0.2.
            return tier > 0 ? family.tiers().get(tier - 1) : 0L;
        }

        /** Kills to the next tier, or total kills to the final tier once maxed. */
        long nextTierAt() {
            // The index tier is in range here, because when not maxed the tier is below the list
            // size.
            return maxed() || family.tiers().isEmpty() ? (family.tiers().isEmpty() ? 0L : family.tiers().getLast()) : family.tiers().get(tier);
        }

        /** Progress through the current tier segment, 0..1. */
        double tierFill() {
            if (maxed()) return 1D;
            long span = nextTierAt() - tierStart();
            // span ≤ 0 covers families without tiers and equal adjacent thresholds, and avoids
            // dividing by zero.
            return span <= 0 ? 0D : (double) (kills - tierStart()) / span;
        }

        /** Tier completion, 0..1. */
        double completion() {
            return maxTier <= 0 ? 0D : (double) tier / maxTier;
        }
    }

    record CategoryProgress(BestiaryCatalog.Category category, List<FamilyProgress> families, int tiers, int maxTiers, int found, int maxed, long kills) {

        double completion() {
            return maxTiers <= 0 ? 0D : (double) tiers / maxTiers;
        }
    }

    BestiaryProgress(BestiaryCatalog catalog, Map<String, Long> kills, Map<String, Long> deaths) {
        List<CategoryProgress> built = new ArrayList<>();
        int tiers = 0;
        int maxTiers = 0;
        int families = 0;
        int found = 0;
        int maxed = 0;
        for (BestiaryCatalog.Category category : catalog.categories) {
            List<FamilyProgress> rows = new ArrayList<>();
            int categoryTiers = 0;
            int categoryMaxTiers = 0;
            int categoryFound = 0;
            int categoryMaxed = 0;
            long categoryKills = 0L;
            for (BestiaryCatalog.Family family : category.families()) {
                long familyKills = 0L;
                long familyDeaths = 0L;
                for (String mobId : family.mobIds()) {
                    // Kills and deaths are summed over every mob id of the family; ids absent from
                    // the maps count as 0.
                    familyKills += kills.getOrDefault(mobId, 0L);
                    familyDeaths += deaths.getOrDefault(mobId, 0L);
                }
                // Tiers count up to the first threshold not yet reached.
                int tier = 0;
                // Counts only the leading thresholds reached, so a threshold met after an unmet
                // one adds nothing.
                for (long required : family.tiers()) {
                    if (familyKills < required) break;
                    tier++;
                }
                FamilyProgress row = new FamilyProgress(family, familyKills, familyDeaths, tier, family.tiers().size());
                rows.add(row);
                categoryTiers += tier;
                categoryMaxTiers += row.maxTier();
                categoryKills += familyKills;
                // "Found" means at least one kill, even with no tier reached.
                if (familyKills > 0) categoryFound++;
                if (row.maxed()) categoryMaxed++;
            }
            built.add(new CategoryProgress(category, List.copyOf(rows), categoryTiers, categoryMaxTiers, categoryFound, categoryMaxed, categoryKills));
            tiers += categoryTiers;
            maxTiers += categoryMaxTiers;
            families += rows.size();
            found += categoryFound;
            maxed += categoryMaxed;
        }
        this.categories = List.copyOf(built);
        this.tiers = tiers;
        this.maxTiers = maxTiers;
        this.families = families;
        this.found = found;
        this.maxed = maxed;
    }

    /** 10-tier reward units reached, across every family. */
    int milestone() {
        // Example: 137 tiers gives milestone 13, with milestoneProgress 7.
        return tiers / 10;
    }

    /** Tier units into the next milestone unit, 0..9. */
    int milestoneProgress() {
        return tiers % 10;
    }

    boolean allMaxed() {
        // False for an empty catalog, where maxTiers is 0.
        return maxTiers > 0 && tiers >= maxTiers;
    }

    double completion() {
        return maxTiers <= 0 ? 0D : (double) tiers / maxTiers;
    }
}
