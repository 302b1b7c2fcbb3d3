package dev.altevo.skyme.features.misc.warnings;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.SbaLocation;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * boss approach alert. Watches the slayer sidebar progress and warns when it gets real close.
 *
 * <p>The sidebar is read every fifth tick via {@link SbaLocation#readSidebar}.
 */
public final class BossApproachAlert {

    /**
     * Both groups accept digits, dots and "k" and may be empty. The line must end with the unit,
     * so "1.2k/2.5k Combat XP" matches with progress "1.2k" and total "2.5k".
     */
    public static final Pattern SLAYER_PROGRESS_REGEX = Pattern.compile("(?<progress>[0-9.k]*)/(?<total>[0-9.k]*) (?:Kills|Combat XP)$");
    /**
     * Removes every character except digits, dot and minus, so "1.2k" becomes "1.2" before
     * parsing.
     */
    private static final Pattern FLOAT_CHARACTERS = Pattern.compile("[^.0-9\\-]");

    private static boolean triggeredSlayerWarning = false;
    private static float lastCompletion;
    private static int ticks = 0;
    private static boolean loggedTickError = false;

    private BossApproachAlert() {
    }

    /**
     * entry point: runs every fifth tick, reads sidebar progress.
     */
    static void init() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if ((++ticks) % 5 != 0) {
                return;
            }
            try {
                if (client.player == null) {
                    return;
                }
                if (!Warnings.config().bossApproachAlert || !SkyblockState.skyblockFeaturesActive()) {
                    return;
                }
                onSidebar(SbaLocation.readSidebar(client));
            } catch (Exception e) {
                // Only the first failure is logged, so an error that repeats every fifth tick does
                // not flood the log. Later failures are swallowed silently.
                if (!loggedTickError) {
                    loggedTickError = true;
                    SkyMe.LOGGER.error("[SkyMe] Slayer boss approach alert failed", e);
                }
            }
        });
    }

    /**
     * checks every sidebar line for slayer progress (skipping index 0, the scoreboard title).
     *
     * @param sidebar the sidebar lines
     */
    public static void onSidebar(List<String> sidebar) {
        for (int i = 1; i < sidebar.size(); i++) {
            String line = sidebar.get(i);
            if (line.isEmpty()) {
                continue;
            }
            if (line.endsWith("Combat XP") || line.endsWith("Kills")) {
                parseSlayerProgress(line);
            }
        }
    }

    /**
     * parses a slayer progress line.
     *
     * @param line the sidebar line text
     */
    public static void parseSlayerProgress(String line) {
        if (!Warnings.config().bossApproachAlert) {
            return;
        }

        Matcher matcher = SLAYER_PROGRESS_REGEX.matcher(line);

        if (!matcher.find()) {
            return;
        }

        String progressText = matcher.group("progress");
        String totalText = matcher.group("total");

        // An empty group parses as "" and throws NumberFormatException. From the tick handler,
        // that reaches its catch block.
        float progress = Float.parseFloat(FLOAT_CHARACTERS.matcher(progressText).replaceAll(""));
        float total = Float.parseFloat(FLOAT_CHARACTERS.matcher(totalText).replaceAll(""));

        // The k suffix is applied after parsing, so "1.2k" gives 1.2 * 1000 = 1200.
        if (progressText.contains("k")) {
            progress *= 1000;
        }
        if (totalText.contains("k")) {
            total *= 1000;
        }

        // For example, 1200/1400 ≈ 0.857, which is over 0.85 and warns. 1190/1400 = 0.85 exactly,
        // which does not.
        float completion = progress / total;

        // only warn past 85% done
        if (completion > 0.85f) {
            boolean repeating = Warnings.config().repeatingBossApproachAlert;
            // warns once (or again if the value changed while "repeating" is on)
            if (!triggeredSlayerWarning || (repeating && completion != lastCompletion)) {
                triggeredSlayerWarning = true;
                SkyMeSounds.play(SkyMeSound.BOSS_APPROACH, () -> Warnings.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f));
                Warnings.TITLE.show(Component.translatable("skyme.misc.warnings.bossApproaching").withColor(0xFF5555), "BOSS_APPROACH_ALERT");
            }
        } else {
            // Dropping to 85% or below re-arms the warning for the next approach.
            triggeredSlayerWarning = false;
        }
        // This is stored on every parsed line, including below the threshold, so the repeat check
        // compares against the previous line's value.
        lastCompletion = completion;
    }

    /**
     * resets the once-per-approach latch for the next test.
     */
    public static void resetForTesting() {
        // This restores both fields to their initial state, so the next parse can warn
        // immediately.
        triggeredSlayerWarning = false;
        lastCompletion = 0;
    }
}
