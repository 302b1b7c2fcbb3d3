package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Particles;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/// A full-screen drop cutscene. The feature drives it frame by frame ({@link #update}, then
/// {@link #render}) and reaches its particle system through {@link #particles()}.
///
/// Each cutscene plays one of two tracks ({@link #outcome}), scaled by {@link #speedFactor}.
public abstract class Cutscene {

    /// Which track the moment plays: a worthwhile drop, or a bust.
    public enum Outcome {WIN, BUST}

    /// The shared particle system.
    protected final Particles particles = new Particles();

    /// Cue keys already fired — each beat at the first frame its time has arrived.
    private final Set<String> fired = new HashSet<>();

    /// The moment's track, set at construction.
    protected Outcome outcome;

    /// Whether this cutscene plays as a preview; false for real claims.
    boolean preview = false;

    /**
     * `outcome` isn't final, so a subclass can change the track after construction.
     */
    protected Cutscene(Outcome outcome) {
        this.outcome = outcome;
    }

    public Outcome outcome() {
        return outcome;
    }

    public abstract String id();

    public abstract String name();

    /// Cutscene wall time in seconds.
    public abstract float duration();

    /// The skip key's break moment, in seconds.
    public float shortAt() {
        return 1.4f;
    }

    /// The text shown on a bust.
    public String bustText() {
        return "No rare drop this time";
    }

    /// Whether the moment plays even without a drop behind it.
    public boolean always() {
        return false;
    }

    /// The playback speed factor; 1 is normal speed.
    public float speedFactor() {
        return 1f;
    }

    /// Whether the cutscene never shows a bust.
    public boolean noBust() {
        return false;
    }

    /// Whether the cutscene holds at its reveal until it is settled.
    public boolean pending() {
        return false;
    }

    /// Seconds into the reveal hold where a {@link #pending} moment decides; 0 leaves the
    /// decision to the reveal.
    public float decideBy() {
        return 0f;
    }

    /// A {@link #pending} cutscene's claim landed. Does nothing by default.
    void settle() {
    }

    /// The name of the moment's best drop, or null for none.
    public String bestDropName() {
        return null;
    }

    /// The coin value beside {@link #bestDropName}.
    public double bestDropCoins() {
        return 0;
    }

    /// Advances the moment and its particles. Run once per frame.
    public abstract void update(float phase, float dt);

    /// Paints the moment.
    public abstract void render(Canvas canvas, float phase);

    /// The cutscene's particle system.
    Particles particles() {
        return particles;
    }

    // ── for subclasses ──

    /// Fires a one-shot cue the first frame its time has arrived, and never again.
    protected void cue(float t, float phase, String key, Runnable body) {
        // The time test runs first, so a key is marked fired only when its body runs. Keys are per
        // instance, and a key reused for a second beat never fires again.
        if (t >= phase && fired.add(key)) {
            body.run();
        }
    }

    // ── easing ──

    public static float clamp01(float v) {
        return Math.clamp(v, 0, 1);
    }

    /// Progress of the phase through [a, b], clamped to 0..1.
    public static float prog(float phase, float a, float b) {
        // `b` must be greater than `a`. For example, prog(1.5, 1, 2) = 0.5.
        return clamp01((phase - a) / (b - a));
    }

    public static float easeOut(float t) {
        // A cubic ease: 0 maps to 0, 1 to 1, and 0.5 to 0.875.
        return 1 - (float) Math.pow(1 - t, 3);
    }

    public static float easeIn(float t) {
        return t * t * t;
    }

    /// An ease with a slight overshoot.
    public static float easeBack(float t) {
        float c = 1.7f, x = t - 1;
        // It runs from 0 at t = 0 to 1 at t = 1, and rises above 1 just before the end. The
        // constant 1.7 sets the size of that overshoot.
        return x * x * ((c + 1) * x + c) + 1;
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /// A coin amount with thousands separators.
    public static String coins(double coins) {
        // Rounds to the nearest coin with comma separators, whatever the system locale. For
        // example, 1234567.6 gives "1,234,568".
        return String.format(Locale.ROOT, "%,d", Math.round(coins));
    }
}
