/*
 * Holds the zoom state in static fields that the client tick, the scroll handler and the
 * render-side queries all share. tick turns the key into the active flag, using the hold state,
 * the toggle latch or the test override. Only when that flag changes does tick start an ease,
 * toward the chosen level or back to 1. onScroll multiplies level while active and restarts the
 * ease. factor interpolates from toward to over the configured duration and curve. The FOV,
 * sensitivity, hand, HUD and indicator queries are all derived from factor and active.
 */
package dev.altevo.skyme.features.clientvisuals;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.Locale;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A zoom: a key (hold or toggle) narrows the field of view, mouse scroll keeps
 * nudging it while zoomed, the change eases instead of snapping, mouse sensitivity scales with the
 * zoom so aiming stays steady, and there are a few quality-of-life toggles (smooth panning, hide
 * the hand and HUD, a zoom readout) that only apply while zoomed.
 *
 * <p>Everything here is local and cosmetic. The whole feature is no-op until
 * {@link ClientVisualsConfig.Zoom#enabled} is on.
 */
public final class Zoom {

    /**
     * Default binding is C. The field is null until init, and every use checks for that.
     */
    private static KeyMapping key;

    // Toggle-mode latch, flipped once per key click.
    private static boolean toggled = false;
    // The effective key state last tick, so transitions (press / release) are handled once.
    private static boolean active = false;
    // The zoom level applied while active; below 1 means no level has been set yet.
    private static float level = 0f;
    // The value the ease started from and is heading to.
    private static float from = 1f;
    private static float to = 1f;
    /**
     * System.nanoTime at the moment the current ease began; factor measures elapsed time from
     * here.
     */
    private static long startNanos = 0L;

    // Test hook: overrides the key read so a test can hold and release without a physical press.
    private static Boolean heldForTesting = null;

    private Zoom() {}

    private static ClientVisualsConfig.Zoom config() {
        return SkyMeConfigManager.get().clientVisuals.zoom;
    }

    static void init() {
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.zoom", InputConstants.Type.KEYSYM, InputConstants.KEY_C, SkyMe.KEYBINDING_CATEGORY));
    }

    // -- Per-tick key handling ----------------------------------------------------------------

    static void tick(Minecraft minecraft) {
        ClientVisualsConfig.Zoom conf = config();
        boolean held;

        // With the feature off or no player, the latch is cleared and queued clicks are drained.
        // held becomes false, so an active zoom eases back out.
        if (!conf.enabled || minecraft.player == null) {
            toggled = false;
            held = false;
            drainClicks();
        } else if (heldForTesting != null) {
            // A test is driving the key directly; leave the latch alone.
            held = heldForTesting;
        } else if (conf.mode == ClientVisualsConfig.ZoomMode.TOGGLE) {
            // Every queued click flips the latch, so an even number of clicks in one tick cancels
            // out.
            while (key != null && key.consumeClick()) {
                toggled = !toggled;
            }
            held = toggled;
        } else {
            toggled = false;
            held = key != null && key.isDown();
        }

        // Only a change of state starts an ease. Ticks with the same state return here, so a
        // running ease isn't restarted every tick.
        if (held == active) {
            return;
        }
        active = held;

        if (active) {
            // A fresh press starts from the configured level (or when no level has been set yet).
            if (conf.resetOnRelease || level < 1f) {
                // With resetOnRelease off, the level from the previous press, including any scroll
                // changes, is reused on the next press.
                level = clampLevel(conf, conf.startZoom);
            }
            animateTo(level);
        } else {
            // Releasing eases back to 1 but keeps level for the next press.
            animateTo(1f);
        }
    }

    /** Discards any key presses that happened while the feature was off, so they cannot fire late. */
    private static void drainClicks() {
        if (key != null) {
            while (key.consumeClick()) {
                // swallow
            }
        }
    }

    private static float clampLevel(ClientVisualsConfig.Zoom conf, float value) {
        // The lower bound is at least 1, and the upper bound is never below it, so a config with
        // min above max still yields a range. With minZoom 8 and maxZoom 4, lo and hi are both 4,
        // so every value clamps to 4. With minZoom 0.5 and maxZoom 10, the range is 1..10.
        float lo = Math.max(1f, Math.min(conf.minZoom, conf.maxZoom));
        float hi = Math.max(lo, conf.maxZoom);
        return Math.clamp(value, lo, hi);
    }

    private static void animateTo(float target) {
        // The ease starts from the current eased value rather than the old target. This keeps the
        // view continuous when a press, release or scroll interrupts a running ease.
        from = factor();
        to = target;
        startNanos = System.nanoTime();
    }

    /**
     * Take the scroll wheel for the zoom: while zoomed, each scroll step nudges the level up or down.
     * Only claims the event while the zoom is active, so the wheel scrolls the hotbar
     * normally the rest of the time.
     *
     * @return whether the wheel was taken
     */
    public static boolean onScroll(double scrollY) {
        ClientVisualsConfig.Zoom conf = config();
        if (!active || !conf.enabled || !conf.scroll || scrollY == 0) {
            return false;
        }
        // scrollStep is a percentage clamped to 1..200. A value of 25 gives step 1.25, so from
        // level 4 one notch up gives 5 and one notch down gives 3.2, before clamping.
        float step = 1f + Math.clamp(conf.scrollStep, 1, 200) / 100f;
        // The signum makes the exponent ±1, so each scroll event moves exactly one step however
        // large scrollY is.
        level = clampLevel(conf, (float) (level * Math.pow(step, Math.signum(scrollY))));
        animateTo(level);
        return true;
    }

    // -- Render-side queries ------------------------------------------------------------------

    /** The current eased zoom factor; {@code 1.0} means no zoom. */
    public static float factor() {
        ClientVisualsConfig.Zoom conf = config();
        // With transitions off or a non-positive duration, the factor jumps straight to the
        // target.
        if (!conf.transition || conf.transitionMs <= 0) {
            return to;
        }
        // Elapsed milliseconds divided by the duration, clamped so the factor settles exactly on
        // to once the time is up. For example, 100 ms into a 200 ms LINEAR ease from 1 to 4 gives
        // 2.5.
        float t = Math.clamp((System.nanoTime() - startNanos) / 1_000_000f / conf.transitionMs, 0f, 1f);
        return from + (to - from) * ease(conf.easing, t);
    }

    /** Narrow a vertical FOV by the current zoom factor. */
    public static float applyFov(float fov) {
        float f = factor();
        // Factors within 0.0001 of 1 return the FOV unchanged. A factor of 4 turns 70 into 17.5.
        return f <= 1.0001f ? fov : fov / f;
    }

    /** Whether the view is currently narrowed at all. */
    public static boolean isZoomed() {
        // Also true while an ease back out is still above 1.001. Hand and HUD hiding, sensitivity
        // scaling and the indicator therefore last until the zoom-out finishes.
        return active || factor() > 1.001f;
    }

    /**
     * Mouse sensitivity multiplier, scaling down as the zoom grows so a full zoom stays easy to aim.
     * Returns {@code 1.0} when the option is off or its percentage is zero.
     */
    public static double sensitivity() {
        ClientVisualsConfig.Zoom conf = config();
        if (!conf.scaleSensitivity || !isZoomed()) {
            return 1;
        }
        // With sensitivityScaling 50 and factor 5, the multiplier is 1 / (1 + 4 × 0.5) = 1/3.
        double amount = Math.clamp(conf.sensitivityScaling, 0, 100) / 100.0;
        // At factor 1 this is 1; it falls as the zoom deepens, faster the larger the amount.
        return 1.0 / (1.0 + (factor() - 1.0) * amount);
    }

    /** Whether zoomed panning should run through the smooth camera instead of raw deltas. */
    public static boolean smoothCamera() {
        // Uses only active, so smooth panning stops as soon as the key is released, even while the
        // view is still easing out.
        return config().smoothCamera && active;
    }

    public static boolean hidesHand() {
        ClientVisualsConfig.Zoom conf = config();
        return conf.hideHand && isZoomed();
    }

    public static boolean hidesHud() {
        ClientVisualsConfig.Zoom conf = config();
        return conf.hideHud && isZoomed();
    }

    // -- Indicator ----------------------------------------------------------------------------

    /** Draw the zoom-level readout next to the screen centre, if enabled. */
    public static void extractIndicator(GuiGraphicsExtractor graphics) {
        if (!config().indicator || !isZoomed()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Formatted with one decimal and Locale.ROOT, so the decimal separator is always a dot
        // whatever the system locale.
        String text = String.format(Locale.ROOT, "%.1f\u00d7", factor());
        // Just below and to the right of the screen centre.
        int x = graphics.guiWidth() / 2 + 10;
        int y = graphics.guiHeight() / 2 + 10;
        graphics.nextStratum();
        // The backing rectangle is padded 2 pixels beyond the text on each side.
        graphics.fill(x - 2, y - 2, x + minecraft.font.width(text) + 2, y + 10, 0x90000000);
        graphics.text(minecraft.font, text, x, y, 0xFFFFFFFF, true);
    }

    // -- Easing -------------------------------------------------------------------------------

    /** The eased progress (0..1) for the given curve. Exposed so tests can pin the shapes. */
    static float ease(ClientVisualsConfig.Easing easing, float progress) {
        return switch (easing) {
            case LINEAR -> progress;
            // Every curve maps 0 to 0 and 1 to 1, so an ease always starts at from and ends at to.
            case EASE_OUT_CUBIC -> 1f - (float) Math.pow(1f - progress, 3);
            case EASE_IN_OUT_SINE -> (float) (-(Math.cos(Math.PI * progress) - 1) / 2);
            // 2^-10 is about 0.001, so without the explicit check at 1 the curve would end just
            // short of the target.
            case EASE_OUT_EXPO -> progress >= 1f ? 1f : 1f - (float) Math.pow(2, -10 * progress);
            // Overshoots before settling: at progress 0.8 it gives about 1.047, so the factor
            // briefly passes the target.
            case EASE_OUT_BACK -> {
                float c1 = 1.70158f;
                float c3 = c1 + 1;
                yield 1f + c3 * (float) Math.pow(progress - 1, 3) + c1 * (float) Math.pow(progress - 1, 2);
            }
        };
    }

    // -- Test hooks ---------------------------------------------------------------------------

    /** Force the held state (or {@code null} to read the key again). For automated testing. */
    public static void setHeldForTesting(Boolean held) {
        heldForTesting = held;
    }

    /** Reset every piece of live state. For automated testing. */
    public static void resetForTesting() {
        // Setting from and to back to 1 makes factor return 1, so isZoomed reads false; startNanos
        // is left as it is.
        heldForTesting = null;
        active = false;
        toggled = false;
        level = 0f;
        from = 1f;
        to = 1f;
    }

    /** The current discrete level. For automated testing. */
    public static float levelForTesting() {
        return level;
    }

    /**
     * Returns UNKNOWN before init, when key is still null.
     */
    public static InputConstants.Key defaultKeyForTesting() {
        return key != null ? key.getDefaultKey() : InputConstants.UNKNOWN;
    }
}
