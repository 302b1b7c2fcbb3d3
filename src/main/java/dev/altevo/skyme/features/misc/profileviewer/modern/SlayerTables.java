/*
 * Maps a slayer id to its level thresholds, boss XP per tier and top tier, and turns the mayor's
 * active perks into XP and price multipliers. Ids are matched case-insensitively, and unmatched
 * ids get the default tables. The tables are handed out as the shared arrays themselves.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.features.dungeons.score.DungeonsMayor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Slayer levelling requirements, boss XP per tier and quest prices per tier, as static tables
final class SlayerTables {
    // Starting XP requirement for each level; index 0 is 0 XP
    private static final long[] LOW_START = {0, 5, 15, 200, 1_000, 5_000, 20_000, 100_000, 400_000, 1_000_000};
    private static final long[] SPIDER    = {0, 5, 25, 200, 1_000, 5_000, 20_000, 100_000, 400_000, 1_000_000};
    private static final long[] HIGH_START = {0, 10, 30, 250, 1_500, 5_000, 20_000, 100_000, 400_000, 1_000_000};
    // Vampire slayer caps at level 5
    private static final long[] VAMPIRE   = {0, 20, 75, 240, 840, 2_400};

    /**
     * Index i is the XP for a tier i + 1 kill, and lines up by position with QUEST_COST and
     * TIER_COLORS.
     */
    private static final long[] BOSS_XP        = {5, 25, 100, 500, 1_500};
    private static final long[] VAMPIRE_BOSS_XP = {10, 25, 60, 120, 150};
    // Quest prices per tier (tier 1..5)
    static final long[] QUEST_COST = {2_000, 7_500, 20_000, 50_000, 100_000};
    static final int[] TIER_COLORS = {0xFF55FF55, 0xFFFFFF55, 0xFFFF5555, 0xFFAA0000, 0xFFAA00AA};

    private SlayerTables() { }

    // Unknown bosses fall back to the low-start table
    static long[] thresholds(String bossId) {
        // Lowercasing with Locale.ROOT makes "Wolf" and "wolf" pick the same table whatever the
        // user's locale.
        return switch (bossId.toLowerCase(Locale.ROOT)) {
            case "vampire" -> VAMPIRE;
            case "spider" -> SPIDER;
            case "wolf", "enderman", "blaze" -> HIGH_START;
            default -> LOW_START;
        };
    }

    static long[] bossXp(String bossId) {
        return bossId.equalsIgnoreCase("vampire") ? VAMPIRE_BOSS_XP : BOSS_XP;
    }

    static int highestTier(String bossId) {
        return switch (bossId.toLowerCase(Locale.ROOT)) {
            // These slayers stop at tier 4, so the calculator shows four rows for them and its
            // test text reads index 3 of BOSS_XP.
            case "wolf", "enderman", "blaze" -> 4;
            default -> 5;
        };
    }

    static int level(String bossId, long xp) {
        long[] thresholds = thresholds(bossId);
        int level = 0;
        // Keeps the last threshold reached, which is the highest because each table rises: 1,200
        // XP on the wolf table reaches 1,000 at index 4 but not 1,500, so the level is 4; negative
        // XP stays at 0.
        for (int i = 1; i < thresholds.length; i++) {
            if (xp >= thresholds[i]) level = i;
        }
        return level;
    }

    // The current mayor's slayer perks
    record Mods(boolean known, boolean aatroxXp, boolean aatroxPrice, boolean auraXp, boolean auraPrice) {
        double xpMultiplier() {
            // The two XP perks stack by product: 1.25 × 1.5 = 1.875.
            return (aatroxXp ? 1.25 : 1) * (auraXp ? 1.5 : 1);
        }

        double priceMultiplier() {
            // The two price perks together cancel out: 0.5 × 2 = 1.
            return (aatroxPrice ? 0.5 : 1) * (auraPrice ? 2 : 1);
        }

        List<String> labels() {
            List<String> out = new ArrayList<>();
            if (aatroxXp) out.add("Aatrox +25% XP");
            if (aatroxPrice) out.add("Aatrox -50% price");
            if (auraXp) out.add("Aura +50% XP");
            if (auraPrice) out.add("Aura ×2 price");
            return out;
        }
    }

    static Mods mods() {
        // Perks are read on every call and matched by exact name; an empty list marks the mayor as
        // unknown rather than as having no perks.
        List<String> perks = DungeonsMayor.getActivePerks();
        return new Mods(
                !perks.isEmpty(),
                perks.contains("Slayer XP Buff"),
                perks.contains("SLASHED Pricing"),
                perks.contains("Work Smarter"),
                perks.contains("Fundraising")
        );
    }
}
