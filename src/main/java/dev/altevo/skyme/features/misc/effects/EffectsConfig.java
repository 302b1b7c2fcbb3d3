package dev.altevo.skyme.features.misc.effects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Settings for the effects features: the non-god pot display, the buff status HUD and the
 *  toggle tint. */
public class EffectsConfig {

    /**
     * Settings for the active non-god pot display.
     */
    public NonGodPot nonGodPot = new NonGodPot();

    /** The buff status HUD: booster cookie and god potion clocks, plus any watched non-god pots. */
    public BuffStatus buffStatus = new BuffStatus();

    /** The enabled/disabled toggle tint. */
    public ToggleTint toggleTint = new ToggleTint();

    // ===== Active Non-God Pot Effects =====

    public static class NonGodPot {
        /** Display the active non-god potion effects. Off = no HUD. */
        public boolean displayEnabled = true;
        /** Whether mixins are shown. */
        public boolean showMixins = false;
        /** Notify when a non-god potion effect is about to run out. */
        public boolean expireWarning = false;
        /** Whether to play the expire warn sound. */
        public boolean expireSound = false;
        /** How long before the potion effect expires the warning is shown. */
        public int expireWarnTime = 30;
    }

    // ===== Buff Status =====

    public static class BuffStatus {
        /** The buff status HUD. Off = hidden. */
        public boolean enabled = true;
        /** Show only problems: hide what is ticking comfortably, list only what is running low or missing. */
        public boolean onlyProblems = false;
        /** The optional watchlist: non-god potions to show with their time left (none by default). */
        public List<NonGodPotEffect> watched = new ArrayList<>();
    }

    // ===== Toggle Tint =====

    public static class ToggleTint {
        /** Whether the toggle tint is drawn. Off = no tint. */
        public boolean enabled = true;
        /** Tint color for enabled toggles (RGB, green). */
        public int enabledColor = 0x44FF44;
        /** Tint color for disabled toggles (RGB, red). */
        public int disabledColor = 0xFF4444;
        /** Tint fill opacity, 0–255. */
        public int alpha = 0x66;
    }

    /**
     * A null config returns fresh defaults. Otherwise the given object is fixed in place and
     * returned.
     */
    public static EffectsConfig fillNulls(EffectsConfig c) {
        EffectsConfig d = new EffectsConfig();
        if (c == null) return d;
        if (c.nonGodPot == null) c.nonGodPot = d.nonGodPot;
        if (c.buffStatus == null) c.buffStatus = d.buffStatus;
        // Safe to dereference here because buffStatus was filled on the line above.
        if (c.buffStatus.watched == null) c.buffStatus.watched = new ArrayList<>();
        // Null entries are dropped, so the overlay's plainName never gets a null effect.
        c.buffStatus.watched.removeIf(java.util.Objects::isNull);
        // Primitive fields cannot be null, so only the section objects and the watchlist need
        // filling.
        if (c.toggleTint == null) c.toggleTint = d.toggleTint;
        return c;
    }
}
