package dev.altevo.skyme.hud;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;

import java.util.Set;

/**
 * Dims everything on the HUD which is not relevant while a slayer boss is up, which is everything but a few
 * kept elements and any alert. The dimming fades in and out over {@link #FADE_SECONDS}.
 */
public final class SlayerFocus {
    private static final float FADE_SECONDS = 0.25f;

    /** Left alone regardless of category. */
    private static final Set<String> ALWAYS_KEPT = Set.of("titles", "kuudra_info", "slayer_hud", "slayer_gummy_warning");

    /** 0 = out of focus, 1 = in focus. */
    private static float level = 0f;

    /**
     * Zero means no frame has been seen yet, so the first update does not move the level.
     */
    private static long lastNanos = 0;

    /** Testing seam: set it and it is what {@link #active()} returns, instead of asking Minecraft. */
    private static Boolean activeForTesting = null;

    private SlayerFocus() {}

    /**
     * On while focus mode is enabled and the player's own slayer boss is up, either as a boss fight or as a quest
     * whose boss has spawned.
     */
    static boolean active() {
        // A test value overrides all world state.
        if (activeForTesting != null) return activeForTesting;
        if (!Slayers.config().focusMode || !Slayers.active()) return false;
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        if (fight != null && fight.playerBoss) return true;
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        return quest != null && quest.active && quest.bossSpawned;
    }

    /** Advances {@link #level} toward where it should be, by the real time between frames. */
    static void update() {
        long now = System.nanoTime();
        // A pause or a stall would otherwise hand us a long gap to catch up with in one step, and the
        // thing would visibly snap onto the screen.
        float seconds = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        // At 60 fps the step is about 0.067, so a full fade takes about 15 frames.
        float step = seconds / FADE_SECONDS;
        level = active() ? Math.min(1f, level + step) : Math.max(0f, level - step);
    }

    /** Untouched while focused: the {@link #ALWAYS_KEPT} elements, and alerts. */
    static boolean relevant(HudElement element) {
        if (ALWAYS_KEPT.contains(element.id)) return true;
        if (HudGroups.category(element) == HudGroups.Category.ALERTS) return true;
        return HudGroups.type(element) == HudGroups.Type.ALERT;
    }

    /** The multiplier on this element's painted alpha, 1 for everything when we are not in focus. */
    static float alphaFor(HudElement element) {
        if (level <= 0f || relevant(element)) return 1f;
        // focusOpacity is a percentage. At 40 and fully in focus the alpha is 0.4. Halfway through
        // the fade it is 0.7.
        float opacity = Math.clamp(Slayers.config().focusOpacity / 100f, 0f, 1f);
        return 1f + (opacity - 1f) * eased();
    }

    /** {@link #level} smoothed with a smoothstep curve. */
    private static float eased() {
        // This is 3l² − 2l³. It is flat at 0 and 1 and gives 0.5 at 0.5.
        return level * level * (3f - 2f * level);
    }

    /**
     * Testing seam, pair it with a null to get behaviour back
     *
     * @param value what {@link #active()} should answer, or null to read the world like normal.
     */
    public static void setActiveForTesting(Boolean value) {
        activeForTesting = value;
        // The level jumps straight to its end so tests don't wait for the fade. Null sets it back
        // to 0.
        level = Boolean.TRUE.equals(value) ? 1f : 0f;
    }

    /** What {@link #alphaFor(HudElement)} answers for a given element, for a test to compare against. */
    public static float alphaForTesting(HudElement element) {
        return alphaFor(element);
    }
}
