package dev.altevo.skyme.features.mining.scatha;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Remaining-lifetime timers in the tracked worm entity names. */
public final class ScathaWormTimers {

    private ScathaWormTimers() {}

    /** The name tag with the remaining time appended, or unchanged when it isn't a tracked worm
     *  or the option is off. */
    public static Component nameTag(Entity entity, Component current) {
        if (!ScathaFarming.config().wormLifetime) return current;
        WormTracker.Worm worm = WormTracker.wormOf(entity);
        if (worm == null) return current;
        long left = worm.lifeLeft(System.currentTimeMillis());
        // The name is copied, so the component passed in is not mutated.
        return current.copy().append(timer(left));
    }

    /** " ⌛ 4.5s" -- green from 15s up, yellow from 5s, and red below. */
    static Component timer(long millisLeft) {
        // Rounded up to tenths of a second. For example, 4401 ms gives 44.01 → 45 → 4.5.
        double seconds = Math.ceil(millisLeft / 100.0) / 10.0;
        // The thresholds apply to the rounded value: 4.9 is red, 5.0 is yellow and 15.0 is green.
        int color = seconds < 5 ? 0xFF5555 : seconds < 15 ? 0xFFFF55 : 0x55FF55;
        return Component.literal(" ⌛ " + String.format(Locale.ROOT, "%.1f", seconds) + "s").withColor(color);
    }

    /** The timer text for a remaining duration -- for the render test. */
    public static String timerForTesting(long millisLeft) {
        return timer(millisLeft).getString();
    }
}
