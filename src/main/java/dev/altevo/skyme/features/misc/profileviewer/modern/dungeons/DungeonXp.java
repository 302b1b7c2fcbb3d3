package dev.altevo.skyme.features.misc.profileviewer.modern.dungeons;

import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Dungeons XP math: curve, gains per floor, run estimates.
 */
public final class DungeonXp {
    /** One catacombs floor with its base XP and the catacombs level it needs. */
    public record FloorDef(String label, boolean master, int floor, double base, int unlockCata) {
    }

    public static final List<FloorDef> FLOORS = List.of(
        new FloorDef("E", false, 0, 55, 0),
        new FloorDef("F1", false, 1, 110, 1),
        new FloorDef("F2", false, 2, 220, 3),
        new FloorDef("F3", false, 3, 560, 5),
        new FloorDef("F4", false, 4, 1_420, 9),
        new FloorDef("F5", false, 5, 2_400, 14),
        new FloorDef("F6", false, 6, 4_880, 19),
        new FloorDef("F7", false, 7, 28_000, 24),
        new FloorDef("M1", true, 1, 15_000, 24),
        new FloorDef("M2", true, 2, 20_000, 26),
        new FloorDef("M3", true, 3, 35_000, 28),
        new FloorDef("M4", true, 4, 55_000, 30),
        new FloorDef("M5", true, 5, 70_000, 32),
        new FloorDef("M6", true, 6, 100_000, 34),
        new FloorDef("M7", true, 7, 300_000, 36));

    // Hecatomb XP bonus by enchantment level.
    private static final double[] HECATOMB_S_PLUS = {0.0, 0.0056, 0.0072, 0.0088, 0.0104, 0.0120, 0.0136, 0.0152,
        0.0168, 0.0184, 0.02};

    static final double EXPERT_RING = 0.10;
    static final double EXPERIENCED_FLOOR = 0.50;
    static final int EXPERIENCED_RUNS = 5;

    public static final int MAX_LEVEL = 200;
    public static final int SOFT_CAP = 50;
    private static final long OVERFLOW_XP = 200_000_000L;
    private static final double OFF_CLASS = 0.25;
    private static final double CLASS_MAYOR_CAP = 1.5;
    private static final int MAX_RUNS = 200_000;
    private static final int TOP = 5;

    // Cumulative XP for levels 1 to 50, built once from LevelFinder.
    private static final long[] TABLE = new long[51];

    static {
        // Fifty binary searches of about 40 LevelFinder calls each, run once when the class loads.
        for (int i = 1; i <= SOFT_CAP; i++) {
            TABLE[i] = search(i);
        }
    }

    private DungeonXp() {
    }

    /** Everything from the profile. {@code normal} is indexed by floor (0 = entrance), {@code master} by floor. */
    public record Profile(int cataLevel, double cataXp, long[] normal, long[] master, double[] classXp,
                          int[] classLevel) {
        long completions(FloorDef floor) {
            long[] source = floor.master() ? master : normal;
            // Floors past the array's end, and negative counts, give 0.
            return floor.floor() < source.length ? Math.max(0, source[floor.floor()]) : 0;
        }
    }

    public record Estimate(FloorDef floor, long xpPerRun, long runs, long completions) {
    }

    public record Result(int target, double xpNeeded, List<Estimate> floors) {
    }

    /** Runs on one floor that bring every class to the target level. */
    public record AverageResult(int target, @Nullable FloorDef floor, long totalRuns, long[] runsPerClass,
                                double[] ratePerClass, boolean capped) {
    }

    /** Exact xp to reach an absolute level: table up to 50, +200M per level above. 0 is just started. */
    public static long xpForLevel(int level) {
        if (level <= 0) {
            return 0;
        }
        if (level <= SOFT_CAP) {
            return TABLE[level];
        }
        // Levels above 200 count as 200. Level 52 is TABLE[50] + 400M.
        return TABLE[SOFT_CAP] + (long) (Math.min(level, MAX_LEVEL) - SOFT_CAP) * OVERFLOW_XP;
    }

    /**
     * Finds the smallest xp at which LevelFinder reports the level, assuming the level never drops
     * as xp grows. 2^40 is the ceiling and is returned if the level is never reached.
     */
    private static long search(int level) {
        long lo = 0;
        long hi = 1L << 40;
        while (lo < hi) {
            long mid = (lo + hi) >>> 1;
            if (LevelFinder.getLevelInfo("Catacombs", mid).level >= level) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return lo;
    }

    /** Fractional in-game level from xp, for the estimate display. */
    public static double fractionalLevel(double xp) {
        if (xp <= 0) {
            return 0;
        }
        if (xp >= TABLE[SOFT_CAP]) {
            // Unlike xpForLevel, this is not capped at MAX_LEVEL.
            return SOFT_CAP + (xp - TABLE[SOFT_CAP]) / (double) OVERFLOW_XP;
        }
        for (int i = 0; i < SOFT_CAP; i++) {
            if (xp < TABLE[i + 1]) {
                // Linear between table steps. Xp halfway from TABLE[3] to TABLE[4] gives 3.5.
                return i + (xp - TABLE[i]) / (TABLE[i + 1] - TABLE[i]);
            }
        }
        return SOFT_CAP;
    }

    /** A floor needs its catacombs level and a completion of the floor before it; master mode needs F7. */
    static boolean unlocked(Profile profile, FloorDef floor) {
        if (profile.cataLevel() < floor.unlockCata()) {
            return false;
        }
        // normal must hold at least 8 entries, since index 7 (F7) is read for every master floor.
        if (floor.master() && profile.normal()[7] <= 0) {
            return false;
        }
        // Any completion unlocks the floor, whatever the floor before it shows.
        if (profile.completions(floor) > 0) {
            return true;
        }
        // Never played: the floor before it must have completions.
        if (floor.master()) {
            // M1 needs F7, and any other master floor needs the one before it. Entrance and F1
            // need only the level.
            return floor.floor() <= 1 ? profile.normal()[7] > 0 : profile.master()[floor.floor() - 1] > 0;
        }
        return floor.floor() <= 1 || profile.normal()[floor.floor() - 1] > 0;
    }

    /** Catacombs xp per run at this completion count. Class gains live in {@link #classPerRun}. */
    public static double cataPerRun(FloorDef floor, long completions, DungeonMods mods, double mayorFactor) {
        // Ring and Hecatomb add together, then the experienced and mayor factors multiply. A mayor
        // factor below 1 counts as 1. F7 with the ring, Hecatomb 10, 5+ completions and Derpy
        // gives 28000 * 1.12 * 1.5 * 1.5 = 70560.
        double bonus = 1.0 + (mods.expertRing() ? EXPERT_RING : 0.0) + hecatomb(mods.hecatomb());
        double runMultiplier = completions >= EXPERIENCED_RUNS ? 1.0 + EXPERIENCED_FLOOR : 1.0;
        return floor.base() * bonus * runMultiplier * Math.max(1.0, mayorFactor);
    }

    /** Class xp per run: doubled Hecatomb plus the class perks, with the mayor factor capped at 1.5x. */
    public static double classPerRun(FloorDef floor, int classIndex, DungeonMods mods, double mayorFactor) {
        // Class XP gets no ring and no experienced multiplier. Aura's 1.59 becomes 1.5 here.
        double bonus = 1.0 + 2.0 * hecatomb(mods.hecatomb()) + mods.scarf() + mods.graduate()
            + mods.essence(classIndex);
        return floor.base() * bonus * Math.min(CLASS_MAYOR_CAP, Math.max(1.0, mayorFactor));
    }

    static double hecatomb(int tier) {
        // Tiers above 10 use the last entry.
        return tier <= 0 ? 0.0 : HECATOMB_S_PLUS[Math.min(tier, HECATOMB_S_PLUS.length - 1)];
    }

    /** Runs per unlocked floor to reach the catacombs target, the best floors by xp per run first. */
    public static Result cata(Profile profile, DungeonMods mods, double mayorFactor, int targetLevel) {
        // Negative stored xp counts as 0. At or past the target, the list is empty.
        double needed = Math.max(0.0, xpForLevel(targetLevel) - Math.max(0.0, profile.cataXp()));
        List<Estimate> estimates = new ArrayList<>();
        if (needed > 0.0) {
            for (FloorDef floor : FLOORS) {
                if (!unlocked(profile, floor)) {
                    continue;
                }
                long completions = profile.completions(floor);
                // At least 1, so the division below can't be by zero.
                long perRun = Math.max(1, Math.round(cataPerRun(floor, completions, mods, mayorFactor)));
                // Rounded up so the last run covers the remainder. 100000 needed at 70560 per run
                // is 2 runs.
                long runs = (long) Math.ceil(needed / perRun);
                estimates.add(new Estimate(floor, perRun, runs, completions));
            }
        }
        return new Result(targetLevel, needed, top(estimates));
    }

    public static Result clazz(Profile profile, DungeonMods mods, double mayorFactor, int classIndex,
                               int targetLevel) {
        // classIndex is not range-checked against classXp.
        double needed = Math.max(0.0, xpForLevel(targetLevel) - Math.max(0.0, profile.classXp()[classIndex]));
        List<Estimate> estimates = new ArrayList<>();
        if (needed > 0.0) {
            for (FloorDef floor : FLOORS) {
                if (!unlocked(profile, floor)) {
                    continue;
                }
                long perRun = Math.max(1, Math.round(classPerRun(floor, classIndex, mods, mayorFactor)));
                long runs = (long) Math.ceil(needed / perRun);
                estimates.add(new Estimate(floor, perRun, runs, profile.completions(floor)));
            }
        }
        return new Result(targetLevel, needed, top(estimates));
    }

    private static List<Estimate> top(List<Estimate> estimates) {
        // Sorts the caller's list in place. Ties on xp per run are broken by label.
        estimates.sort(Comparator.comparingLong(Estimate::xpPerRun).reversed()
            .thenComparing(estimate -> estimate.floor().label()));
        // Unmodifiable copy of at most TOP entries.
        return List.copyOf(estimates.subList(0, Math.min(TOP, estimates.size())));
    }

    /**
     * Picks the unlocked floor with the best average class xp, then spends runs greedily on the class furthest
     * from the target while the other classes earn the off-class share.
     */
    public static AverageResult average(Profile profile, DungeonMods mods, double mayorFactor, int targetLevel) {
        int classes = profile.classXp().length;
        long[] runs = new long[classes];
        double[] rates = new double[classes];
        FloorDef bestFloor = null;
        double bestAverage = -1.0;
        for (FloorDef floor : FLOORS) {
            if (!unlocked(profile, floor)) {
                continue;
            }
            double sum = 0.0;
            for (int ci = 0; ci < classes; ci++) {
                // Rates are floored at 1, so every run lowers a deficit and the loop ends.
                sum += Math.max(1.0, classPerRun(floor, ci, mods, mayorFactor));
            }
            // Strict > keeps the earlier floor in FLOORS on a tie.
            if (sum / classes > bestAverage) {
                bestAverage = sum / classes;
                bestFloor = floor;
            }
        }
        // No unlocked floor gives a null floor and zero runs.
        if (bestFloor == null) {
            return new AverageResult(targetLevel, null, 0, runs, rates, false);
        }
        for (int ci = 0; ci < classes; ci++) {
            rates[ci] = Math.max(1.0, classPerRun(bestFloor, ci, mods, mayorFactor));
        }

        double goal = xpForLevel(targetLevel);
        double[] deficit = new double[classes];
        for (int ci = 0; ci < classes; ci++) {
            deficit[ci] = Math.max(0.0, goal - Math.max(0.0, profile.classXp()[ci]));
        }
        // Each run goes to the class with the largest deficit; the others get a quarter of their rate.
        long totalRuns = 0;
        boolean capped = false;
        while (true) {
            int worst = -1;
            // Starting at 0 means classes at or past the goal are never picked. The loop ends once
            // all of them are.
            double most = 0.0;
            for (int ci = 0; ci < classes; ci++) {
                if (deficit[ci] > most) {
                    most = deficit[ci];
                    worst = ci;
                }
            }
            if (worst < 0) {
                break;
            }
            // capped means deficits remained after MAX_RUNS runs, so the totals fall short of the
            // target.
            if (totalRuns >= MAX_RUNS) {
                capped = true;
                break;
            }
            totalRuns++;
            runs[worst]++;
            for (int ci = 0; ci < classes; ci++) {
                // Overshoot leaves negative deficits, which are never picked again. With all rates
                // at 1000, one run cuts the chosen class by 1000 and each other class by 250.
                deficit[ci] -= ci == worst ? rates[ci] : OFF_CLASS * rates[ci];
            }
        }
        return new AverageResult(targetLevel, bestFloor, totalRuns, runs, rates, capped);
    }
}
