/*
 * Turns XP into a level with a fill fraction, using tables in which each entry is the XP for one
 * more level, accumulated as the loop runs.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

/** XP-per-level tables and a level calculator over them. */
public final class PvLevels {
    public static final long[] HOTM = {
            0, 3000, 9000, 25000, 60000, 100000, 150000, 210000, 290000, 400000
    };
    public static final long[] GARDEN = {
            0, 70, 70, 140, 240, 600, 1500, 2000, 2500, 3000, 10000, 10000, 10000, 10000, 10000
    };

    private PvLevels() {
    }

    public static Level of(long[] thresholds, long xp) {
        long cumulative = 0;
        for (int i = 0; i < thresholds.length; i++) {
            cumulative += thresholds[i];
            if (xp < cumulative) {
                long previous = cumulative - thresholds[i];
                // With HOTM and 10000 XP, the running total first exceeds it at 12000 (index 2),
                // so the level is 2 and the fill is 7000 / 9000, about 0.78.
                return new Level(i, (double) (xp - previous) / thresholds[i], false, xp - previous, thresholds[i]);
            }
        }
        // At or beyond the table's sum the result is maxed: HOTM with 1,300,000 XP gives level 10,
        // fill 1, 53,000 XP past the last threshold and 0 for the next level.
        return new Level(thresholds.length, 1, true, xp - cumulative, 0);
    }

    public record Level(int level, double fill, boolean maxed, long xpInLevel, long xpForNext) {
    }
}
