/*
 * Plays a timed cutscene of a ghostly wisp that slides in, loops, then spirals to a point and
 * either bursts into an orb that reveals a drop (WIN) or fizzles out in a poof (BUST). The
 * constructor fixes the drop, two tint colours and the bust caption once. update schedules named
 * sound and particle cues by time, while render redraws every frame from the absolute time t.
 * pos(t) is the one motion path shared by the wisp model, its trail and its embers, and sx, sy and
 * persp project it onto a canvas centred on (320, 180).
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.superanimations.render.BlockModel;
import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Debris;
import dev.altevo.skyme.features.superanimations.render.Particles;
import dev.altevo.skyme.features.superanimations.render.Scene3D;

import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Spectral Ghost. {@code WIN} — a wisp spirals into an orb that pops into the drop reveal. {@code BUST} — the wisp spirals in and fizzles out in a poof. */
public final class GhostWisp extends Cutscene {
    public static final String ID = "ghost";

    /**
     * Scale from world units to pixels: one unit is 70 pixels at z = 0.
     */
    private static final float U = 70f;
    /**
     * Timeline marks in seconds: the spiral runs from SPIRAL to ORB, WIN pops at POP and starts
     * the finale at HERO, and BUST poofs at POOF, drops the item at FALL and captions at TALE.
     */
    private static final float SPIRAL = 2.7f, ORB = 3.75f, POP = 4.3f, HERO = 4.35f, POOF = 4.25f, FALL = 4.4f, TALE = 5.0f;
    /**
     * ECTO tints the falling fizzle sparks; TRAIL is the number of trail glow samples per frame.
     */
    private static final int ECTO = 0x8CFFC8, TRAIL = 34;

    private static final Identifier GHOST = SceneArt.tex("ghost", "ghost_wisp");
    private static final Identifier GHOST_GLOW = SceneArt.tex("ghost", "ghost_wisp_e");
    private static final Debris.Sheet MIST = new Debris.Sheet(SceneArt.tex("ghost", "mist"), 128, 32, 4);
    private static final Identifier SPARK = SkyMe.id("textures/superanimations/spark.png");

    /**
     * Background mist tints, picked in turn by i % 3.
     */
    private static final int[] MIST_COLORS = { 0x3A4A8A, 0x4A3A7A, 0x2A3A6A };

    /**
     * Null means no drop. A BUST keeps its drop without a banner.
     */
    private final SceneArt.@Nullable SceneDrop drop;
    private final int col, orb;
    private final String bustLine;

    public GhostWisp(final SceneArt.@Nullable SceneDrop drop, final Outcome outcome) {
        super(outcome);
        // Only a WIN whose drop has no banner text gets the "RARE DROP!" banner; a null drop, a
        // BUST or an existing banner leaves the drop as passed.
        this.drop = drop == null || outcome == Outcome.BUST || drop.item().bannerText() != null
            ? drop : drop.withBanner("RARE DROP!", 0xFFAA00, null);
        // A null drop maps to the empty string, so it falls through to the default tint.
        col = switch (drop == null ? "" : drop.id()) {
            case "SORROW" -> 0xB49AFF;
            case "GHOST_BOOTS" -> 0xC8C8D8;
            case "VOLTA" -> 0xFFE066;
            default -> 0x5FD3FF;
        };
        // Paler core colour for the orb, keyed on the same ids as col.
        orb = switch (drop == null ? "" : drop.id()) {
            case "SORROW" -> 0xE4DCFF;
            case "GHOST_BOOTS" -> 0xFFFFFF;
            case "VOLTA" -> 0xFFF6C0;
            default -> 0xBFF0FF;
        };
        // A BUST that still has a drop names it; any other case uses the generic line.
        bustLine = outcome == Outcome.BUST && drop != null
            ? "Only " + drop.name() + " this time" : "No drop this time";
    }

    public SceneArt.@Nullable SceneDrop drop() { return drop; }

    @Override public String id() { return ID; }
    @Override public String name() { return "Wisp"; }
    /**
     * WIN runs 9.0 s and BUST runs 7.6 s; the ambient sparks in update stop one second before this
     * end.
     */
    @Override public float duration() { return outcome == Outcome.WIN ? 9.0f : 7.6f; }
    @Override public float shortAt() { return 1.4f; }
    @Override public String bustText() { return bustLine; }
    @Override public@Nullable String bestDropName() { return drop == null ? null : drop.name(); }
    @Override public double bestDropCoins() { return drop == null ? 0 : drop.price(); }

    /**
     * The idle path is a figure-eight (y follows sin·cos of the same phase). The spiral radius
     * shrinks from 2.6 to 0 over SPIRAL..ORB while its angle speeds up with sp²·9. The grasp
     * weight blends idle into spiral over 2.3–3.05 s, so between 2.3 and 2.7 s the wisp eases onto
     * a full-radius circle first.
     */
    private Vector3f pos(final float t) {
        final double ph = t * 1.9 + 0.6;
        final Vector3f idle = new Vector3f((float) Math.sin(ph) * 3.1f, 0.3f + (float) (Math.sin(ph) * Math.cos(ph)) * 1.7f, (float) Math.cos(ph) * 1.6f);
        final float sp = prog(t, SPIRAL, ORB);
        final float radius = 2.6f * (1 - easeIn(sp));
        final double a2 = t * 1.9 + sp * sp * 9.0f;
        final Vector3f spiral = new Vector3f((float) Math.cos(a2) * radius, 0.45f + (float) Math.sin(a2) * radius * 0.55f, (float) Math.sin(a2) * radius * 0.6f);
        final float grasp = SceneArt.smooth(prog(t, 2.3f, 3.05f));
        final float ent = easeOut(prog(t, 0, 0.8f));
        // JOML's lerp changes idle in place and returns it, so p and idle are the same vector.
        final Vector3f p = idle.lerp(spiral, grasp);
        // Entry slide: at t = 0 the wisp sits 6 units (420 px) to the left, and the offset eases
        // to zero by 0.8 s.
        p.x += (1 - ent) * -6.0f;
        return p;
    }

    private static float sx(final Vector3f p) { return 320 + p.x * U * persp(p.z); }
    private static float sy(final Vector3f p) { return 180 - p.y * U * persp(p.z); }
    /**
     * Larger z magnifies; z = 0 gives 1 and z = 1.6 gives about 1.22. The path keeps |z| ≤ 1.6,
     * well clear of the pole at z = 9.
     */
    private static float persp(final float z) { return 9.0f / (9.0f - z); }

    @Override
    public void update(final float t, final float dt) {
        final boolean win = outcome == Outcome.WIN;
        cue(t, 0.2f, "wisp1", Sfx::wisp);
        cue(t, 1.6f, "wisp2", Sfx::wisp);
        if (win) {
            cue(t, 2.4f, "rise", Sfx::charge);
            cue(t, 3.55f, "whoosh", Sfx::whoosh);
            cue(t, ORB, "wisp3", Sfx::wisp);
            cue(t, POP, "pop", () -> {
                Sfx.pop();
                Sfx.boom();
                Sfx.twinkle();
                SuperAnimations.shake(0.4f);
                particles.burst(320, 148, 46, new int[] { col, 0xFFFFFF, orb }, 380, 1.3f, 3.0f, 0, Particles.Shape.STAR);
            });
            cue(t, 4.45f, "fanfare", () -> {
                Sfx.fanfare();
                Sfx.reveal(drop != null && SceneArt.rarityLevel(drop.color()) >= 4 ? 2 : 1);
            });
            // This spawns with probability dt·8 per frame, about eight rising sparks a second at
            // small dt, from 4.65 s until one second before the end.
            if (t > 4.65f && t < duration() - 1.0f && particles.random().nextFloat() < dt * 8) {
                particles.rise(320, 200, 1.0f, new int[] { col, orb, 0xffffff }, 140, 50, 1.6f, 2.5f, Particles.Shape.SPARK);
            }
        } else {
            cue(t, 2.4f, "rise", Sfx::charge);
            cue(t, 3.55f, "whoosh", Sfx::whoosh);
            cue(t, POOF, "poof", () -> {
                Sfx.poof();
                SuperAnimations.shake(0.12f);
                particles.burst(320, 148, 14, new int[] { 0xA8B0C8, 0x8CFFC8 }, 140, 0.8f, 3.0f, 60, Particles.Shape.SPARK);
            });
            // The plop sounds only when an item actually falls.
            if (drop != null) cue(t, 4.65f, "plop", Sfx::plop);
            cue(t, TALE, "bust", Sfx::bust);
        }
    }

    @Override
    public void render(final Canvas v, final float t) {
        final boolean win = outcome == Outcome.WIN;
        // Backdrop and glow fade in over the first 0.45 s.
        final float in = prog(t, 0, 0.45f);
        v.backdrop(0.9f * in, 0x05060F);
        v.glow(320, 180, 380, 0x1A2048, 0.8f * in);
        // Background mist is drawn before the wisp; the foreground layer comes after the orb or
        // fizzle.
        drawMist(v, t, false);

        final Vector3f p = pos(t);
        // eps is the displacement over the next 0.03 s. It serves as a velocity for banking the
        // model.
        final Vector3f eps = pos(t + 0.03f).sub(p);
        // From 3.3 s to ORB the model shrinks to nothing as the orb takes over.
        final float fade = easeIn(prog(t, 3.3f, ORB));
        float cap = 1;

        // trail — live wisp only, and never once the orb shows
        final float trailAmt = prog(t, SPIRAL, ORB);
        // Samples go oldest first so newer glows land on top. Ages compress as the spiral
        // tightens: the oldest sample (i = 33) lags 34·0.035 ≈ 1.19 s at first and 1.19/3.2 ≈ 0.37
        // s at ORB.
        for (int i = TRAIL - 1; i >= 0; i--) {
            final float age = (i + 1) * 0.035f / (1 + 2.2f * trailAmt);
            // The trail is hidden before 0.2 s and from 3.85 s on, by which point the orb has
            // fully formed.
            if (t <= 0.2f || cap <= 0 || t >= 3.85f) break;
            final Vector3f tp = pos(Math.max(0, t - age));
            final float u = i / (float) TRAIL;
            final float size = (0.42f * (1 - u * 0.7f)) * U * 0.5f * persp(tp.z);
            final int c = i % 3 == 0 ? 0x9FB4FF : i % 3 == 1 ? col : 0xE0E8FF;
            v.glow(sx(tp), sy(tp) + 10, size, c, (1 - u) * 0.55f * cap);
        }

        // embers
        for (int i = 0; i < 24; i++) {
            // Each ember cycles its life through [0, 1) every 1.25 s. age is the time it was
            // emitted, so it starts at the wisp's past position and sinks as life grows.
            final float life = (t * 0.8f + SceneArt.hash(i)) % 1, age = t - life / 0.8f;
            // Embers emitted at or after 3.45 s are skipped, so none start from the collapsing
            // wisp.
            if (t <= 0.4f || cap <= 0.1f || age >= 3.45f) continue;
            final Vector3f tp = pos(Math.max(0, age));
            v.sprite(SPARK, 16, sx(tp) + (SceneArt.hash(i, 1) - 0.5f) * 35, sy(tp) + (0.5f + life * 1.3f) * U,
                4 + SceneArt.hash(i, 2) * 4, 0, i % 2 == 0 ? 0xC8D4FF : col, (1 - life) * cap, true);
        }

        if (fade < 1 && cap > 0) {
            v.glow(sx(p), sy(p), (2.4f + (float) Math.sin(t * 6) * 0.2f) * U * 0.5f * persp(p.z), col, 0.38f * cap * (1 - fade * 0.5f));
            final Scene3D s = new Scene3D(v, 320, 180, U, 0, 0);
            // The scale goes to zero at ORB together with fade, and perspective matches the glow
            // size.
            final float scale = 1.5f * (1 - fade) * persp(p.z);
            // Lean into the horizontal drift, with a gentle sway about X.
            final float bank = Math.clamp(eps.x * 9, -0.9f, 0.9f), pitch = Math.clamp(-eps.x * 4, -0.35f, 0.35f);
            // Translation multiplies x and y by persp so the model lines up with the sx/sy
            // projection of the glows; rotateY(π) turns the model around.
            final Matrix4f m = new Matrix4f()
                .translate(p.x * persp(p.z), (p.y + (float) Math.sin(t * 5) * 0.06f) * persp(p.z), p.z)
                .rotateXYZ((float) Math.sin(t * 2) * 0.08f, bank, pitch)
                .scale(scale).rotateY((float) Math.PI).scale(0.052272726f).translate(-8, -11, -8);
            // Wispy tail: a rippling wave travelling down three segments, phased per part.
            final float a = t * 4.2f;
            // Tail amplitude grows toward the tip (8, 14, 20) and each segment lags 0.7 rad, so
            // the ripple travels outward.
            final var pose = Map.of("tail_1", (float) Math.sin(a - 0.6f) * 8,
                "tail_2", (float) Math.sin(a - 1.3f) * 14,
                "tail_3", (float) Math.sin(a - 2.0f) * 20,
                "head", (float) Math.sin(a * 0.5f) * 6);
            // Glow strengthens as the wisp spirals in.
            final float headMul = 0.9f + 0.2f * trailAmt;
            BlockModel.get("ghost_wisp").draw(s, m, pose, GHOST, GHOST_GLOW, 32,
                new Scene3D.Look(0xDDE6FF, 0.92f * cap, 1, 0xFFFFFF, false, true)
                    .glowing(headMul, 0xFFFFFF));
            s.flush();
        }

        if (win) drawOrb(v, t); else drawFizzle(v, t);
        drawMist(v, t, true);

        // The finale starts at HERO, just after the pop flash at POP.
        if (win && drop != null && t > HERO) SceneArt.finale(v, t, HERO, drop, 148f);
        // White flash for half a second after the pop, fading linearly.
        if (win && t > POP && t < POP + 0.5f) v.glow(320, 150, 420, 0xFFFFFF, 0.9f * (1 - prog(t, POP, POP + 0.5f)));

        if (!win) {
            if (drop != null && t > FALL) {
                // drop_ runs 0→1 over 0.8 s after FALL; bounce carries the item from the orb
                // height 148.5 down to 196.
                final float lt = t - FALL, drop_ = prog(lt, 0, 0.8f);
                final float py = lerp(148.5f, 196, SceneArt.bounce(drop_));
                v.glow(320, py, 36 * prog(lt, 0, 0.3f), drop.color(), 0.3f);
                // Item size eases from 16 to 44 over the first 0.3 s after landing begins.
                SceneArt.drop(v, drop, 320, py, lerp(16, 44, easeOut(prog(lt, 0, 0.3f))), (1 - drop_) * 6 + (float) Math.sin(t * 1.4f) * 0.35f, 0.1f);
                v.flushItems();
                SceneArt.nameTag(v, drop.name(), 320, 232, drop.color(), prog(lt, 0.5f, 0.8f));
            }
            SceneArt.comicWord(v, t, POOF, SceneArt.fumble("ghost.poof"), 372, 100, 20, 0xD8DEFF);
            final String line = drop != null ? SceneArt.fumble("ghost.lineDrop", drop.name()) : SceneArt.fumble("ghost.line");
            SceneArt.fumbleCaption(v, t, TALE, SceneArt.fumble("ghost.title"), line, 40, 0xB8C4FF);
        }
    }

    /**
     * With high false this draws 18 background puffs scrolling in a wrapping band; with high true
     * it draws five larger foreground puffs.
     */
    private void drawMist(final Canvas v, final float t, final boolean high) {
        final float in = prog(t, 0, 0.6f);
        if (!high) {
            for (int i = 0; i < 18; i++) {
                // off wraps into [-7, 7). e drops toward zero within two units of either edge so
                // the wrap never pops; for example off = 6 gives (7−6)/2 = 0.5 of full alpha.
                final float band = 7, off = (SceneArt.hash(i, 1) * band * 2 + t * (0.25f + SceneArt.hash(i, 2) * 0.3f)) % (band * 2) - band;
                final float e = 0.32f * in * Math.min(1, (band - Math.abs(off)) / 2);
                MIST.draw(v, (int) (t * 1.5f + SceneArt.hash(i, 5) * 4), 320 + off * U * 0.8f, 180 - (SceneArt.hash(i, 3) - 0.5f) * 4.5f * U * 0.8f,
                    (3.5f + SceneArt.hash(i, 4) * 3) * U * 0.32f, 0, MIST_COLORS[i % MIST_COLORS.length], e, false);
            }
        } else {
            // Foreground mist; thickens after the poof when the wisp fizzles out.
            final float amt = outcome == Outcome.WIN ? 0f : prog(t, POOF, 5.05f) * 0.5f;
            for (int i = 0; i < 5; i++) {
                // Foreground puffs wrap across [-6, 6) units, drifting 0.4 units a second.
                final float off = (SceneArt.hash(i, 6) * 12 + t * 0.4f) % 12 - 6;
                MIST.draw(v, (int) (t * 1.5f + SceneArt.hash(i, 9) * 4), 320 + off * U, 180 + (1.8f - SceneArt.hash(i, 7) * 1.2f) * U,
                    (2.6f + SceneArt.hash(i, 8) * 1.5f) * U * 0.45f, 0, 0x5A6AA8, (0.18f + amt * 0.4f) * in, false);
            }
        }
    }

    /** The wisp flashes out — a faint echo lingers, then a few sparks fall and splash on the floor. */
    private void drawFizzle(final Canvas v, final float t) {
        final float cx = 320, cy = 148.5f;

        // brief fading glow: orb collapsed to a dim echo, flickering down to nothing
        final float linger = easeOut(prog(t, 3.35f, 3.85f));
        // The echo peaks at 0.85 rather than full strength, dimmer than the WIN orb.
        float fade = linger * 0.85f;
        if (t > 3.35f && t < POOF) {
            // Time is bucketed into 1/18 s slots; slots whose hash is under 0.35 dim to 0.3, which
            // gives the flicker.
            final float flick = SceneArt.hash((int) (t * 18), 60) < 0.35f ? 0.3f : 1;
            // The tremble grows between ORB and POOF as the echo is about to go.
            final float pulse = 1 + (float) Math.sin(t * 31) * 0.12f * prog(t, ORB, POOF);
            final float sz = fade * pulse * 0.55f * U;
            v.glow(cx, cy, 3.4f * fade * U * 0.5f, col, fade * flick * 0.8f);
            v.glow(cx, cy, sz * 1.4f, orb, flick);
            v.glow(cx, cy, sz * 0.8f, 0xFFFFFF, flick);
        }

        // the burst — a brief flash + thin wisps
        final float bt = t - POOF;
        // Nine puffs spread at evenly spaced angles plus jitter, out to 40–80 px, rising 14 px a
        // second and fading from 0.4 to 1.6 s.
        if (bt > 0 && bt < 1.6f) {
            for (int i = 0; i < 9; i++) {
                final double ang = (i / 9.0) * 6.283 + SceneArt.hash(i, 61);
                final float r = easeOut(prog(bt, 0, 0.8f)) * (40 + SceneArt.hash(i, 62) * 40);
                final float sz = (46 + SceneArt.hash(i, 63) * 30) * (0.6f + easeOut(prog(bt, 0, 0.6f)) * 0.6f);
                MIST.draw(v, i % 4, cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r * 0.7f - bt * 14,
                    sz, 0, 0xB8C0D8, 0.75f * (1 - prog(bt, 0.4f, 1.6f)), false);
            }
            v.glow(cx, cy, 70, 0xFFFFFF, 0.5f * (1 - prog(bt, 0, 0.3f)));
        }

        // sparks falling, then splashing on the floor
        final float floorY = 306;
        for (int i = 0; i < 6; i++) {
            // The six sparks are staggered up to 0.35 s after POP, which falls just after POOF.
            final float t0 = POP + SceneArt.hash(i, 64) * 0.35f, lt = t - t0;
            if (lt < 0) continue;
            // Each spark launches upward at 60 px/s under gravity of 600 px/s².
            final float dx = (SceneArt.hash(i, 65) - 0.5f) * 110, y0 = cy, v0 = -60, g = 600;
            final float px = cx + dx + (SceneArt.hash(i, 66) - 0.5f) * 60 * Math.min(lt, 0.8f);
            final float landY = floorY + 14 * SceneArt.hash(i, 67);
            // Ballistic height at local time lt; it lands once py reaches its own landY.
            final float py = y0 + v0 * lt + 0.5f * g * lt * lt;
            if (py < landY) {
                v.glow(px, py, 9, ECTO, 0.75f);
                v.glow(px, py, 3.5f, 0xFFFFFF, 0.9f);
            } else {
                // a spark lands and spreads out along the floor, then fades
                final float tl = (-v0 + (float) Math.sqrt(v0 * v0 + 2 * g * (landY - y0))) / g;
                // The splash holds for 1.2 s after landing, then fades to zero by 2.6 s.
                final float bl = lt - tl, tail = 0.7f * (1 - prog(bl, 1.2f, 2.6f));
                final float stretch = 1 + easeOut(prog(bl, 0, 0.2f)) * 0.8f;
                // Three glows 6 px apart widen by up to 1.8× in 0.2 s to read as a splash.
                for (int b = -1; b <= 1; b++) {
                    v.glow(px + b * 6 * stretch, landY, 7 * stretch, ECTO, tail * (b == 0 ? 1 : 0.7f));
                }
            }
        }
    }

    /**
     * The orb forms over 3.35–3.85 s and trembles from ORB. From 4.0 s to POP its core shrinks
     * while the halo swells, then it gives way to a shockwave and a spark burst.
     */
    private void drawOrb(final Canvas v, final float t) {
        final float form = easeOut(prog(t, 3.35f, 3.85f));
        final float burst = easeIn(prog(t, 4.0f, POP));
        final float flick = 1 + (float) Math.sin(t * 22) * 0.08f * prog(t, ORB, POP);
        final float cx = 320, cy = 148.5f;
        if (t > 3.35f && t < POP) {
            final float sz = form * flick * (1 - 0.7f * burst) * 0.55f * U;
            v.glow(cx, cy, 3.4f * form * flick * (1 + 0.5f * burst) * U * 0.5f, col, form);
            v.glow(cx, cy, sz * 1.4f, orb, 1);
            v.glow(cx, cy, sz * 0.8f, 0xFFFFFF, 1);
        }
        final float sw = prog(t, POP, 5.0f);
        // The shockwave lasts 0.7 s after POP and steps through frames 0–5 as it grows.
        if (sw > 0 && sw < 1) SceneArt.SHOCKWAVE.draw(v, (int) (sw * 6), cx, cy, (2 + easeOut(sw) * 8) * U * 0.5f, 0, col, (1 - sw) * 0.9f, true);
        final float bt = t - POP;
        if (bt > 0 && bt < 1.4f) {
            for (int i = 0; i < 40; i++) {
                final double ang = SceneArt.hash(i) * 6.283;
                // Distance is the integral of a speed that decays by e^(−2.2·bt), so each spark
                // coasts toward a limit of (3..7)/2.2, about 1.4–3.2 units.
                final float wob = (SceneArt.hash(i, 1) - 0.5f) * 2, spd = (3 + SceneArt.hash(i, 2) * 4) * (1 - (float) Math.exp(-bt * 2.2f)) / 2.2f;
                final float px = cx + (float) Math.cos(ang) * spd * U, py = cy - ((float) Math.sin(ang) * spd * 0.8f + wob * spd * 0.2f) * U;
                // Sparks hold full alpha until 0.7 s, then fade out by 1.4 s.
                v.sprite(SPARK, 16, px, py, 6.0f + SceneArt.hash(i, 3) * 8, 0, i % 3 == 0 ? 0xFFFFFF : i % 3 == 1 ? col : orb, 1 - prog(bt, 0.7f, 1.4f), true);
            }
        }
    }
}
