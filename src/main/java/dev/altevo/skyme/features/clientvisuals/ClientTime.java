package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.minecraft.client.Minecraft;

/**
 * Time-of-day overrides: fixed builtin presets or a custom tick, plus an advance rate. The offset is
 * a counter of client ticks spent with the override engaged, restarted each time it engages.
 */
public final class ClientTime {
    /** A full Minecraft day, in ticks. */
    private static final int DAY = 24_000;

    /** Ticks accrued while the override is engaged. */
    private static long ticks = 0;

    /** Whether the previous tick had the override engaged - detects the off to on edge. */
    private static boolean wasActive = false;

    private ClientTime() {}

    private static ClientVisualsConfig.Time config() {
        return SkyMeConfigManager.get().clientVisuals.time;
    }

    /** Whether the override is engaged here and now: enabled and in scope. */
    static boolean active() {
        ClientVisualsConfig.Time time = config();
        return time.enabled && ClientWeather.inScope(time.scope, time.islands);
    }

    /** Counts ticks while engaged, starting from zero each time the override engages. */
    static void tick(Minecraft minecraft) {
        // Having no level counts as off, so rejoining a world restarts the count.
        boolean on = minecraft.level != null && active();
        // Resetting on the off-to-on edge makes each engagement start exactly at the preset or
        // custom time.
        if (on && !wasActive) ticks = 0;
        wasActive = on;
        if (on) ticks++;
    }

    /** The overridden time of day: the preset or custom tick, advanced by the accrued ticks times the speed. */
    public static int timeOfDay() {
        ClientVisualsConfig.Time time = config();
        double base = time.preset == ClientVisualsConfig.TimePreset.CUSTOM
                ? Math.floorMod(time.customTime, DAY)
                : time.preset.ticks;
        // Speed is clamped to 0..100, and 0 freezes the time. For example, 600 ticks at speed 2
        // advance 1200.
        double advance = (double) ticks * Math.clamp(time.speed, 0.0F, 100.0F);
        // Flooring before floorMod keeps the result in 0..23999 even when the advance passes
        // several days.
        return Math.floorMod((long) Math.floor(base + advance), DAY);
    }

    /**
     * The absolute clock in ticks. When engaged, the real clock's day is kept and only the position
     * within it is replaced; otherwise the real clock is returned unchanged.
     */
    public static long totalTicks(long real) {
        if (!active()) return real;
        // floorDiv keeps negative clocks on the correct day. For example, real 50500 with
        // timeOfDay 6000 gives 48000 + 6000 = 54000.
        return Math.floorDiv(real, DAY) * (long) DAY + timeOfDay();
    }
}
