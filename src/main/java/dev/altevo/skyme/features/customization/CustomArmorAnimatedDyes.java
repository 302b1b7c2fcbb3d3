/*
 * Turns the client tick counter into seconds and maps them, through a dye's timing and keyframes,
 * to one ARGB colour. Neighbouring keyframes are blended in OkLab.
 */
package dev.altevo.skyme.features.customization;

import dev.altevo.skyme.config.ArmorCustomizationConfig;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Animated armour dyes: the colour of a dye at the current moment. The animation runs on client
 * ticks (20 a second), waits {@code delay} seconds, then moves through the keyframes over
 * {@code duration} seconds, then starts over (or runs back first with cycleBack).
 */
public final class CustomArmorAnimatedDyes {
    private static long ticks = 0;

    private CustomArmorAnimatedDyes() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> ticks++);
    }

    /** The dye's colour now. */
    public static int animateColorTransition(ArmorCustomizationConfig.AnimatedDye dye) {
        return colorAt(dye, ticks / 20F);
    }

    /** The dye's colour {@code seconds} into the animation. */
    static int colorAt(ArmorCustomizationConfig.AnimatedDye dye, float seconds) {
        List<ArmorCustomizationConfig.Keyframe> keyframes = dye.keyframes();
        // Missing keyframes give opaque white. A single keyframe, or a duration of zero or less,
        // gives a fixed colour without animating.
        if (keyframes == null || keyframes.isEmpty()) {
            return 0xFFFFFFFF;
        }
        if (keyframes.size() == 1 || dye.duration() <= 0) {
            return keyframes.getFirst().color();
        }
        float cycle = dye.delay() + dye.duration();
        float period = dye.cycleBack() ? cycle * 2 : cycle;
        // Take delay 1, duration 2 and cycleBack on: cycle is 3 and period is 6. At 4.5 s the time
        // folds back to 6 - 4.5 = 1.5, so progress is (1.5 - 1) / 2 = 0.25. During the delay,
        // progress stays 0.
        float at = seconds % period;
        if (dye.cycleBack() && at >= cycle) {
            at = period - at;
        }
        float progress = Math.max(0F, at - dye.delay()) / dye.duration();
        progress = Math.min(1F, progress);
        ArmorCustomizationConfig.Keyframe previous = keyframes.getFirst();
        for (ArmorCustomizationConfig.Keyframe next : keyframes) {
            // Keyframe times are progress fractions, and the scan assumes they ascend. The first
            // keyframe at or past the progress is blended with the one before it. A zero span,
            // from equal times or from progress at the first keyframe, returns the later colour.
            if (progress <= next.time()) {
                float span = next.time() - previous.time();
                float local = span <= 0 ? 1F : (progress - previous.time()) / span;
                return OkLabColor.interpolate(previous.color(), next.color(), local);
            }
            previous = next;
        }
        // Reached only when every keyframe time is below the progress.
        return keyframes.getLast().color();
    }
}
