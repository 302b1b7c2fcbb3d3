/*
 * Converts an XP total into a LevelInfo (level, XP inside the level, cost of the next step and
 * fill ratio) by walking a fixed table chosen by curve name. Skill, Runecrafting, Social and
 * Catacombs tables hold per-level costs and go through steps. Slayer tables hold running totals
 * and go through cumulative. Both return the table length with a full bar once every entry is
 * passed.
 */
package dev.altevo.skyme.features.misc.profileviewer.utils;

import java.util.Locale;

/**
 * Levels from XP for skills, Catacombs (and its classes) and slayers, over Hypixel's SkyBlock
 * level tables.
 */
public final class LevelFinder {
    /** XP for each skill level step, levels 1 to 60. */
    private static final long[] SKILL = {
            50, 125, 200, 300, 500, 750, 1_000, 1_500, 2_000, 3_500, 5_000, 7_500, 10_000, 15_000, 20_000,
            30_000, 50_000, 75_000, 100_000, 200_000, 300_000, 400_000, 500_000, 600_000, 700_000, 800_000,
            900_000, 1_000_000, 1_100_000, 1_200_000, 1_300_000, 1_400_000, 1_500_000, 1_600_000, 1_700_000,
            1_800_000, 1_900_000, 2_000_000, 2_100_000, 2_200_000, 2_300_000, 2_400_000, 2_500_000, 2_600_000,
            2_750_000, 2_900_000, 3_100_000, 3_400_000, 3_700_000, 4_000_000, 4_300_000, 4_600_000, 4_900_000,
            5_200_000, 5_500_000, 5_800_000, 6_100_000, 6_400_000, 6_700_000, 7_000_000};
    /**
     * Per-level costs for Runecrafting, 25 levels.
     */
    private static final long[] RUNECRAFTING = {
            50, 100, 125, 160, 200, 250, 315, 400, 500, 625, 785, 1_000, 1_250, 1_600, 2_000, 2_465, 3_125,
            4_000, 5_000, 6_200, 7_800, 9_800, 12_200, 15_300, 19_050};
    /**
     * Per-level costs for Social, 25 levels.
     */
    private static final long[] SOCIAL = {
            50, 100, 150, 250, 500, 750, 1_000, 1_250, 1_500, 2_000, 2_500, 3_000, 3_750, 4_500, 6_000, 8_000,
            10_000, 12_500, 15_000, 20_000, 25_000, 30_000, 35_000, 40_000, 50_000};
    /** Catacombs and the dungeon classes, levels 1 to 50 (569,809,640 XP in all). */
    private static final long[] CATACOMBS = {
            50, 75, 110, 160, 230, 330, 470, 670, 950, 1_340, 1_890, 2_665, 3_760, 5_260, 7_380, 10_300,
            14_400, 20_000, 27_600, 38_000, 52_500, 71_500, 97_000, 132_000, 180_000, 243_000, 328_000,
            445_000, 600_000, 800_000, 1_065_000, 1_410_000, 1_900_000, 2_500_000, 3_300_000, 4_300_000,
            5_600_000, 7_200_000, 9_200_000, 12_000_000, 15_000_000, 19_000_000, 24_000_000, 30_000_000,
            38_000_000, 48_000_000, 60_000_000, 75_000_000, 93_000_000, 116_250_000};
    /** Slayer tables are running totals: the XP each level starts at, levels 1 up. */
    private static final long[] ZOMBIE = {5, 15, 200, 1_000, 5_000, 20_000, 100_000, 400_000, 1_000_000};
    /**
     * Running totals for the spider boss. It differs from ZOMBIE only in the second level.
     */
    private static final long[] SPIDER = {5, 25, 200, 1_000, 5_000, 20_000, 100_000, 400_000, 1_000_000};
    /**
     * Shared by the wolf, enderman and blaze bosses through getLevelInfo.
     */
    private static final long[] WOLF = {10, 30, 250, 1_500, 5_000, 20_000, 100_000, 400_000, 1_000_000};
    /**
     * Five levels, which matches the top level of 5 that SlayersPage gives the Vampire row.
     */
    private static final long[] VAMPIRE = {20, 75, 240, 840, 2_400};

    private LevelFinder() {
    }

    /**
     * The level reached with {@code xp} on the curve called {@code name} (a skill, "Catacombs", or a
     * slayer boss such as "Zombie"). Past the top level the level stays there with a full bar.
     */
    public static LevelInfo getLevelInfo(String name, long xp) {
        // Negative XP is clamped to 0, so it yields level 0 with an empty bar.
        long total = Math.max(0, xp);
        // Matching is case-insensitive. Any name not listed, such as a skill name like "Farming",
        // falls through to the SKILL table.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "catacombs" -> steps(CATACOMBS, total);
            case "runecraft", "runecrafting" -> steps(RUNECRAFTING, total);
            case "social" -> steps(SOCIAL, total);
            case "zombie" -> cumulative(ZOMBIE, total);
            case "spider" -> cumulative(SPIDER, total);
            case "wolf", "enderman", "blaze" -> cumulative(WOLF, total);
            case "vampire" -> cumulative(VAMPIRE, total);
            default -> steps(SKILL, total);
        };
    }

    /**
     * Walks per-level costs while keeping the XP at which the current level starts. With SKILL and
     * 200 XP: 200 is not under 0+50, so start becomes 50; 200 is not under 50+125, so start
     * becomes 175; 200 is under 175+200. That gives level 2, levelXP 25, next 200 and fill 0.125.
     */
    private static LevelInfo steps(long[] perLevel, long xp) {
        long start = 0;
        for (int level = 0; level < perLevel.length; level++) {
            if (xp < start + perLevel[level]) {
                long into = xp - start;
                return new LevelInfo(level, xp, into, perLevel[level], (double) into / perLevel[level]);
            }
            start += perLevel[level];
        }
        // Past the last entry the level equals the table length (60 for SKILL). levelXP then holds
        // the XP beyond the table's total, and the bar is full.
        return new LevelInfo(perLevel.length, xp, xp - start, 0, 1.0);
    }

    /**
     * Compares XP against each running total, keeping the previous total as the level's start.
     * With ZOMBIE and 100 XP: 100 is not under 5 or 15 but is under 200. That gives level 2, step
     * 185, levelXP 85 and fill about 0.46.
     */
    private static LevelInfo cumulative(long[] starts, long xp) {
        long previous = 0;
        for (int level = 0; level < starts.length; level++) {
            if (xp < starts[level]) {
                long step = starts[level] - previous;
                return new LevelInfo(level, xp, xp - previous, step, (double) (xp - previous) / step);
            }
            previous = starts[level];
        }
        // At 1,000,000 XP or more on ZOMBIE this gives level 9, with levelXP as the excess over
        // 1,000,000.
        return new LevelInfo(starts.length, xp, xp - previous, 0, 1.0);
    }

    /**
     * {@code levelXP} is the XP gathered inside the current level, {@code nextLevelXP} what the
     * whole next step costs (0 at the top), {@code fill} their ratio (1 at the top).
     */
    public static final class LevelInfo {
        /**
         * Completed levels: 0 below the first table entry, the table length at the top.
         */
        public final int level;
        /**
         * The clamped input, never negative.
         */
        public final long xp;
        public final long levelXP;
        public final long nextLevelXP;
        public final double fill;

        /**
         * Package-private, so only LevelFinder creates instances.
         */
        LevelInfo(int level, long xp, long levelXP, long nextLevelXP, double fill) {
            this.level = level;
            this.xp = xp;
            this.levelXP = levelXP;
            this.nextLevelXP = nextLevelXP;
            this.fill = fill;
        }
    }
}
