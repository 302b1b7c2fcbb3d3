/*
 * Tracks time inside a Glacite Mineshaft and estimates when cold reaches 100, from sidebar lines
 * fed to onSidebar. The first sidebar call after a world change stamps the entry time. The first
 * cold reading stamps the base of the rate, and later readings update the current cold. lines
 * turns these shared fields into HUD lines, shown only once an entry time exists and the player is
 * in a mineshaft; onWorldChange resets everything.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.mining.MiningUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Glacite Mineshaft cave-in timer: the sidebar's cold counts up while inside, and the mineshaft
 * caves in at 100 cold. Shows the time spent inside and, from the rate cold rises, the time left,
 * coloured yellow below the caution and red below the warning threshold (in seconds).
 */
public final class MineshaftCaveInTimer {
    public static final String HUD_ID = "sh_mineshaft_timer";
    /**
     * Matched on colourless, stripped lines; a leading minus is allowed but not captured, so
     * "Cold: -12❄" reads as 12.
     */
    private static final Pattern COLD = Pattern.compile("Cold: -?(?<cold>\\d+)❄?");
    private static final int CAVE_IN_COLD = 100;

    private static long enteredAt = 0;
    private static int cold = 0;
    private static long firstColdAt = 0;
    private static int firstCold = 0;

    private MineshaftCaveInTimer() {}

    static ShMiningConfig.MineshaftTimer config() {
        return ShMining.config().mineshaftTimer;
    }

    static void init() {
        new CombatHud(HUD_ID, "skyme.mining.sh.hud.mineshaftTimer", MineshaftCaveInTimer::lines,
                () -> List.of(CombatHud.Line.of("§bIn mineshaft: §f2m 10s"), CombatHud.Line.of("§eCave-in in: §f45s")),
                () -> config().enabled, () -> enteredAt > 0 && MiningUtil.isInGlaciteMineshaft(), true, true, 1.0f, 4, 250);
    }

    static void onWorldChange() {
        enteredAt = 0;
        cold = 0;
        firstColdAt = 0;
        firstCold = 0;
    }

    static void onSidebar(List<String> sidebar) {
        // Stamped on the first sidebar update of the world, whether or not it has a cold line.
        if (enteredAt == 0) enteredAt = System.currentTimeMillis();
        for (String line : sidebar) {
            Matcher matcher = COLD.matcher(MiscText.removeColor(line).strip());
            if (!matcher.matches()) continue;
            int now = Integer.parseInt(matcher.group("cold"));
            // The first reading is the rate's base and stays until the world changes.
            if (firstColdAt == 0) {
                firstColdAt = System.currentTimeMillis();
                firstCold = now;
            }
            cold = now;
            // Only the first cold line of the sidebar counts.
            return;
        }
    }

    static void onSecond() {
    }

    /** Seconds until the cave-in at the rate cold has risen so far, or -1 before it rose. */
    static long secondsLeft(long now) {
        // There is no rate until cold has risen above its first reading, so -1. E.g. cold 10 at
        // the base and 30 forty seconds later gives 0.5 per second, so (100 - 30) / 0.5 = 140
        // seconds.
        if (firstColdAt == 0 || cold <= firstCold) return -1;
        double perSecond = (cold - firstCold) / ((now - firstColdAt) / 1000.0);
        // The cast drops the fraction; cold at or past 100 gives 0 or less, and a negative result
        // is then left out of the HUD.
        return perSecond <= 0 ? -1 : (long) ((CAVE_IN_COLD - cold) / perSecond);
    }

    private static List<CombatHud.Line> lines() {
        List<CombatHud.Line> lines = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (config().showTimeInMineshaft) {
            lines.add(CombatHud.Line.of("§bIn mineshaft: §f" + CombatUtils.formatDuration(now - enteredAt)));
        }
        long left = secondsLeft(now);
        if (config().showEstimatedTimeLeft && left >= 0) {
            // Red at or below the warning threshold, yellow at or below the caution one, else
            // green; the warning is checked first, so it wins when both hold.
            String color = left <= config().warningThreshold ? "§c" : left <= config().cautionThreshold ? "§e" : "§a";
            lines.add(CombatHud.Line.of(color + "Cave-in in: §f" + CombatUtils.formatDuration(left * 1000)));
        }
        return lines;
    }
}
