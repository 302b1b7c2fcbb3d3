/*
 * Plays a timed water cutscene in which update and render both read the same scene time. Update
 * fires sounds, screen shakes and particle bursts through named cues at fixed marks, and render
 * redraws the whole frame from that time, so the two must share the timing constants. Fins cross a
 * perspective water field whose rows are placed by waterY and sized by scaleAt. The outcome picks
 * the branch: a win draws rings, the jaw and the finale, while any other outcome draws the gag
 * item and then the consolation drop. The drop, the outcome and the pufferfish choice are fixed at
 * construction.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Particles;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shark Fin (fishfest): fins circle in the water; on a win a jaw breaches and snaps, otherwise a boot or a
 * pufferfish surfaces before the consolation drop is shown.
 */
public final class SharkFin extends Cutscene {

    public static final String ID = "fishfest";
    /**
     * Marks on the scene clock used by both update and render; the win path runs BULGE, BREACH,
     * SNAP, HERO in rising order, and the other path uses GAG then CONSOLATION.
     */
    static final float BULGE = 3.3f, BREACH = 3.75f, SNAP = 4.45f, HERO = 4.75f, GAG = 3.95f, CONSOLATION = 4.9f;

    private static final float HORIZON = 128f, WATER_LINE = 268f;
    private static final int ROWS = 15;
    /**
     * Depth feeds waterY and scaleAt, so 0.86 sits near the viewer and 0.25 near the horizon; dir
     * flips the crossing and the model's facing.
     */
    private static final float[][] FINS = { // {start, end, depth 0-1, dir 1/-1, size}
            {0.3f, 2.8f, 0.86f, 1f, 74}, {0.9f, 3.4f, 0.55f, -1f, 56}, {0.5f, 3.7f, 0.25f, 1f, 40}
    };
    /**
     * Bounds handed to Props.Placement with the fin model; the jaw pair below is used the same
     * way.
     */
    private static final float[] FIN_LO = {6.8f, 0, 4}, FIN_HI = {9.2f, 10, 12};
    private static final float[] JAW_LO = {-2.01f, 0.875f, 3.871f}, JAW_HI = {12.01f, 20.396f, 17.352f};
    private static final int[] SPRAY = {0xFFFFFF, 0xD8F0FF, 0x8FD0FF};

    private static final ItemStack BOOT = new ItemStack(Items.LEATHER_BOOTS);
    private static final ItemStack PUFFERFISH = new ItemStack(Items.PUFFERFISH);
    /** The foam atlas, 16px frames in a 64×16 strip. */
    private static final Props.Strip FOAM = new Props.Strip("fishfest/foam", 64, 16, 16, 16, 4, false);

    private final DropItem drop;
    private final boolean pufferfish;

    public SharkFin(DropItem drop, Outcome outcome) {
        super(outcome);
        this.drop = drop;
        // Parity of the name hash plus whole seconds of nanoTime; floorMod keeps the result 0 or 1
        // even when the sum is negative, e.g. hash 7 plus 12 seconds gives 19, so 1, and the boot
        // is shown.
        this.pufferfish = Math.floorMod(drop.name().hashCode() + System.nanoTime() / 1_000_000_000L, 2) == 0;
    }

    @Override public String id() { return ID; }
    @Override public String name() { return "Fin"; }
    @Override public float duration() { return outcome == Outcome.WIN ? 9.4f : 7.4f; }
    @Override public float shortAt() { return 1.4f; }
    @Override public String bustText() { return "Oops… it was an old boot"; }
    /**
     * Non-win outcomes report no best drop and zero coins.
     */
    @Override public String bestDropName() { return outcome == Outcome.WIN ? drop.name() : null; }
    @Override public double bestDropCoins() { return outcome == Outcome.WIN ? drop.price() : 0; }
    public DropItem drop() { return drop; }

    private boolean win() { return outcome == Outcome.WIN; }

    // the receding water field: surface at the horizon, depth recedes into the distance
    private static float waterY(float t) { return HORIZON + 232f * (float) Math.pow(t, 1.5); }
    /**
     * Maps depth 0..1 to a size factor of 0.25..1.2.
     */
    private static float scaleAt(float t) { return 0.25f + t * 0.95f; }

    /**
     * Slides from 320 minus amp to 320 plus amp (mirrored when dir is -1) as prog runs over the
     * fin's window; fin 0 has scale 1.067 and amp about 405, so it crosses from about -85 to 725,
     * beyond both screen edges.
     */
    private static float finX(float[] fs, float time) {
        float p = prog(time, fs[0], fs[1]);
        float amp = 380f * scaleAt(fs[2]);
        return 320f + lerp(-amp * fs[3], amp * fs[3], p);
    }

    @Override
    public void update(float time, float dt) {
        for (int i = 0; i < FINS.length; i++) {
            float[] fs = FINS[i];
            final int k = i;
            // Each fin gets its own cue key so the three swim sounds are tracked apart.
            cue(time, fs[0] + 0.05f, "fin" + k, () -> { SceneSfx.swim(); SceneSfx.splash(0.4f); });
            // A chance of dt times 8 per update gives about eight spray bursts a second whatever
            // the frame rate; at dt 1/60 the chance is about 0.13.
            if (time > fs[0] && time < fs[1] && particles.random().nextFloat() < dt * 8f) {
                float s = scaleAt(fs[2]);
                // Spray starts 18 scaled pixels behind the fin, opposite its travel direction.
                float x = finX(fs, time) - fs[3] * 18f * s;
                particles.burst(x, waterY(fs[2]) - 2, 2, SPRAY,
                        40f * s, 0.5f, 2f * s, 220f, Particles.Shape.SQUARE);
            }
        }
        if (win()) {
            cue(time, BULGE, "bulge", SceneSfx::rumble);
            // The rising charge sound is cued 0.75 before the bulge, at 2.55.
            cue(time, BULGE - 0.75f, "rise", SceneSfx::charge);
            cue(time, BREACH, "breach", () -> {
                SceneSfx.breach(); SuperAnimations.shake(0.30f);
                particles.burst(320, 262, 34, SPRAY, 320, 1.2f, 3.4f, 700f, Particles.Shape.SQUARE);
            });
            cue(time, SNAP, "snap", () -> {
                SceneSfx.snap(); SuperAnimations.shake(0.55f);
                particles.burst(320, 190, 40, SPRAY, 380, 1.3f, 3.6f, 700f, Particles.Shape.SQUARE);
                particles.burst(320, 190, 16, new int[]{0xFFFFFF}, 200, 0.6f, 3f, 60f, Particles.Shape.SPARK);
            });
            cue(time, HERO, "hero", () -> {
                SceneSfx.reveal();
                particles.burst(320, 150, 40, new int[]{0x7FE0FF, 0xFFFFFF}, 280, 1.2f, 3.4f, 60f, Particles.Shape.STAR);
            });
            // Sparks keep rising for three seconds after the hero reveal, about ten a second.
            if (time > HERO && time < HERO + 3f && particles.random().nextFloat() < dt * 10f) {
                particles.rise(320, 210, 1.0f, new int[]{0x7FE0FF, 0xFFFFFF}, 160f, 40f, 1.6f, 2.5f, Particles.Shape.SPARK);
            }
        } else {
            cue(time, 3.1f, "gagRise", SceneSfx::rumble);
            cue(time, 3.55f, "dive", () -> SceneSfx.splash(0.6f));
            cue(time, GAG, "gag", () -> {
                SceneSfx.splash(0.9f);
                particles.burst(320, waterY(0.62f), 26, SPRAY, 240f, 1.0f, 3.0f, 700f, Particles.Shape.SQUARE);
            });
            cue(time, 4.2f, "bust", Sfx::bust);
            cue(time, CONSOLATION, "consolation", SceneSfx::plop);
        }
    }

    @Override
    public void render(Canvas c, float time) {
        // Fades the backdrop, sky and water in over the first 0.4; alpha is restored afterwards so
        // fins and props are not faded.
        float charge = prog(time, 0, 0.4f);
        c.backdrop(0.6f * charge, 0x1A33);
        float a = c.alpha;
        c.alpha = a * charge;
        c.rect(-200, -100, 1040, HORIZON + 101, 0x0B2A4A, 0.9f);   // sky
        c.glow(320, HORIZON, 260, 0x3A7AB8, 0.5f);
        water(c, time, 0f);
        c.alpha = a;

        for (int i = FINS.length - 1; i >= 0; i--) fin(c, time, i);       // far fin behind near fin
        if (win()) { rings(c, time); jaw(c, time); }
        if (!win()) gag(c, time);

        if (win() && time > HERO) {
            c.glow(320, 150, 420, 0xFFFFFF, 0.6f * (1f - prog(time, HERO, HERO + 0.5f)));
            Pieces.finale(c, time, HERO, drop, 150);
        }
    }

    /** The receding water field: ROWS rows of scrolling surface texture, with faint light bands on every third row. */
    private void water(Canvas c, float time, float from) {
        // Eight frames stacked in the 16 by 128 texture, advancing every 0.15 and picked by the
        // source offset frame times 16.
        int frame = (int) (time / 0.15f) % 8;
        float drift = 18f * time, wob = (float) Math.sin(time * 1.3f) * 1.5f;
        for (int r = 0; r < ROWS; r++) {
            float t0 = r / (float) ROWS, t1 = (r + 1) / (float) ROWS;
            // Rows lying wholly above the from depth are skipped, which lets jaw redraw only the
            // lower water.
            if (t1 <= from) continue;
            // The extra 0.6 overlaps each row with the next to hide seams.
            float y0 = waterY(t0) + wob, h = waterY(t1) + wob + 0.6f - y0;
            float foamW = Math.max(9, h * 1.6f) * 1.4f;
            // Nearer rows scroll faster; the modulo wraps the offset within one tile, so tiling
            // from minus one tile width always covers the left edge.
            float off = (drift * scaleAt(t0)) % foamW;
            // Far rows (t0 near 0) are mixed 80% toward the darker blue, and near rows stay close
            // to the lighter one.
            int col = mix(0x9FD6FF, 0x3A7AB8, (1f - t0) * 0.8f);
            for (float x = -foamW + off; x < 640; x += foamW)
                c.image(Props.tex("fishfest/water_surface"), 16, 128, 0, frame * 16, 16, 16, x, y0, foamW + 0.6f, h,
                        col, 1f, false);
            if (r % 3 == 1) c.rect(0, y0, 640, h, 0xCFEFFF, 0.05f * t0);
        }
        c.glow(320, HORIZON + 4, 330, 0x9FD6FF, 0.35f);
    }

    /**
     * Blends the red, green and blue bytes separately; any alpha byte is dropped, and t 0 returns
     * c1.
     */
    private static int mix(int c1, int c2, float t) {
        int r = Math.round(lerp(c1 >> 16 & 0xFF, c2 >> 16 & 0xFF, t));
        int g = Math.round(lerp(c1 >> 8 & 0xFF, c2 >> 8 & 0xFF, t));
        int b = Math.round(lerp(c1 & 0xFF, c2 & 0xFF, t));
        return r << 16 | g << 8 | b;
    }

    private void fin(Canvas c, float time, int i) {
        float[] fs = FINS[i];
        // How far the fin has sunk: over 3.3 to 3.7 on a win, else 3.5 to 4.1.
        float sub = win() ? prog(time, BULGE, BULGE + 0.4f) : prog(time, 3.5f, 4.1f);
        // Draws nothing outside the fin's window plus 0.1 of grace, or once fully sunk.
        if (time <= fs[0] || time >= fs[1] + 0.1f || sub >= 1) return;
        float sc = scaleAt(fs[2]), lead = finX(fs, time), y = waterY(fs[2]);

        // V-wake: trailing chevrons of foam
        for (int w = 25; w >= 0; w--) {
            float f = w * 0.045f, t = time - f;
            if (t <= fs[0]) continue;
            // The divisor keeps a below 1 (0.96 at the oldest sample), so the alpha 1 minus a
            // stays positive and the frame index tops out at 3.
            float a = f / 1.1700001f;
            // Samples alternate sides and spread wider with age, making the V shape.
            float wx = finX(fs, t) - fs[3] * 16 * sc, side = (w % 2 == 0 ? 1 : -1) * a * 16 * sc;
            float s = (10 + a * 22) * sc;
            Props.frame(c, FOAM, Math.min(3, (int) (a * 4)), wx, y + side * 0.4f,
                    s * 1.6f, s * 0.6f, 0, 0xFFFFFF, (1 - a) * 0.9f, false);
        }

        // A sinking fin shrinks by up to 30% and drops by its full height.
        float h = fs[4] * (1 - sub * 0.3f);
        float lift = y - h * 0.36f + (float) Math.sin(time * 4 + i) * 2 * sc + sub * h;
        float yaw = (fs[3] > 0 ? (float) Math.PI / 2 : -(float) Math.PI / 2) + (float) Math.sin(time * 2 + i) * 0.15f;

        new Props.Placement(FIN_LO, FIN_HI, lead, lift, h, yaw, 0.25f, (float) Math.sin(time * 3 + i) * 0.05f)
                .draw(c, Props.model("fishfest/shark_fin"));
        c.flushItems(); // draw the fin before the water strip over its base

        // Covers from the surface down to a slightly deeper row so the fin's base reads as
        // submerged.
        c.rect(lead - h * 0.7f, y, h * 1.4f,
                waterY(Math.min(1, fs[2] + 0.06f)) - y + 1, 0x2F6FA8, 0.55f);              // cut in the water
        Props.frame(c, FOAM, (int) (time * 8) % 4, lead + fs[3] * 4 * sc, y + 1,
                h * 0.9f, h * 0.32f, 0, 0xFFFFFF, 0.95f, false);                             // lead-edge splash
    }

    private void gag(Canvas c, float time) {
        float t = 0.62f, y = waterY(t), cx = 320;
        // The surge fin is shown only from 2.9 until the gag splash.
        if (time > GAG - 1.05f && time < GAG) {
            // Rises from a full height below over 2.9 to 3.6.
            float cir = prog(time, GAG - 1.05f, 3.6f), s = 84f;
            // Shakes for the last 0.45 before the gag.
            float sh = time > GAG - 0.45f ? (float) Math.sin(time * 50) * 2 : 0;
            new Props.Placement(FIN_LO, FIN_HI, cx + sh,
                    y - s * 0.36f + (1 - easeOut(cir)) * s, s, 1.9707963f, 0.25f, 0)
                    .draw(c, Props.model("fishfest/shark_fin"));
            c.flushItems();
            c.rect(cx - 70, y, 140, waterY(Math.min(1, t + 0.08f)) - y + 1, 0x2F6FA8, 0.6f);
            Props.frame(c, FOAM, (int) (time * 8) % 4, cx, y + 1, 110, 26, 0, 0xFFFFFF, 0.95f, false);   // surge splash
            if (time > 3.3f)
                c.text("!", cx + 60, y - 110, 26, 0xFF5A5A, Canvas.Align.CENTER,
                        prog(time, 3.3f, GAG - 0.55f), true);
        }
        if (time >= GAG) {
            float rt = time - GAG;
            // Over the first 0.8 the item arcs up to 70 above its rest line and back, peaking at
            // rt 0.4; after that it bobs 3 pixels.
            float rise = y - 22 - (rt < 0.8f ? (float) Math.sin(rt / 0.8f * Math.PI) * 70 : 0)
                    + (rt >= 0.8f ? (float) Math.sin(time * 3) * 3 : 0);
            // Fades out over 4.7 to 5.1; the size stays full until vis falls below two thirds.
            float vis = 1 - prog(time, CONSOLATION - 0.2f, CONSOLATION + 0.2f);
            if (vis > 0) { // the boot/pufferfish floats up out of the water
                c.item(pufferfish ? PUFFERFISH : BOOT, cx, rise, 64 * Math.min(1, vis * 1.5f),
                        rt * 3, 0, rt < 0.8f ? rt * 8 : 0.2f);
                c.flushItems();
            }
            c.text("Oops…", cx, 62, 24, 0xE8F6FF, Canvas.Align.CENTER, prog(time, GAG + 0.1f, GAG + 0.3f), true);
            c.text(pufferfish ? "It was a pufferfish!" : "It was an old boot!", cx, 88, 12, 0xBCD4E8,
                    prog(time, GAG + 0.3f, GAG + 0.5f));
        }
        if (time >= CONSOLATION) {
            float reveal = prog(time, CONSOLATION, CONSOLATION + 0.4f);
            c.glow(cx, 175, 60, drop.rarityColor(), 0.35f * reveal);
            // easeBack on the reveal scales the drop in over 0.4.
            c.item(drop.stack(), cx, 175 + (float) Math.sin(time * 2) * 3, 60 * easeBack(reveal),
                    (float) Math.sin(time * 1.5f) * 0.5f, 0, 0);
            c.flushItems();
            c.text(drop.name(), cx, 226, 15, drop.rarityColor(), Canvas.Align.CENTER,
                    prog(time, CONSOLATION + 0.2f, CONSOLATION + 0.5f), true);
            c.text("No tooth this time", cx, 246, 10, 0xBCD4E8, prog(time, CONSOLATION + 0.4f, CONSOLATION + 0.7f));
        }
    }

    /** Expanding ripple rings and a bulge glow where the jaw breaks the surface. */
    private void rings(Canvas c, float time) {
        for (int r = 0; r < 3; r++) {
            // Three rings start 0.25 apart, each spanning 1.4 after its start; outside that span
            // they are skipped.
            float p = prog(time, BULGE + 0.25f * r, BREACH + 0.95f + 0.25f * r);
            if (p <= 0 || p >= 1) continue;
            c.push();
            c.translate(320, WATER_LINE);
            c.scale(1, 0.3f);                               // squash the ring flat on the plane
            c.rim(0, 0, 30 + p * 220, 0xC8ECFF, (1 - p) * 0.8f);
            c.pop();
        }
        // Grows from the bulge to the breach, then collapses within 0.2.
        float bulge = prog(time, BULGE, BREACH) * (1 - prog(time, BREACH, BREACH + 0.2f));
        if (bulge > 0) c.glow(320, WATER_LINE, 90 * bulge, 0xCFEFFF, 0.5f * bulge);
    }

    private void jaw(Canvas c, float time) {
        float up = easeOut(prog(time, BREACH, BREACH + 0.5f));
        float fall = easeIn(prog(time, SNAP + 0.15f, SNAP + 0.7f));
        // Hidden until just before the breach and once the fall has finished.
        if (time < BREACH - 0.05f || fall >= 1) return;
        float h = 250;                                            // absolute on-screen height
        // Rises over 0.5 from 468 to 138, then drops up to 220 after the snap; it jitters until
        // the snap.
        float cy = lerp(WATER_LINE + 200, HORIZON + 10, up) + fall * 220
                + (time < SNAP ? (float) Math.sin(time * 9) * 2 : 0);
        float closing = easeIn(prog(time, SNAP - 0.08f, SNAP)); // the jaw shuts in the last moment before the snap
        // Stays nearly fully open with a small wobble until 0.08 before the snap, then shuts to 0.
        float open = time < SNAP - 0.08f ? 0.95f + (float) Math.sin(time * 6) * 0.05f : 0.95f * (1 - closing);
        // Picks one of the jaw models 0 to 7; open 0.95 gives 6.65 and rounds to 6 or 7 with the
        // wobble, and halfway closed gives 0.475, so model 3.
        int model = Math.clamp(Math.round(open * 7), 0, 7);
        Props.Placement pose = new Props.Placement(JAW_LO, JAW_HI, 320, cy, h,
                (float) Math.PI + 0.5f + (float) Math.sin(time * 2) * 0.08f,
                0.22f, (float) Math.sin(time * 3) * 0.04f);
        c.glow(320, cy - 20, 160, 0x7FE0FF, 0.25f * up * (1 - fall));
        pose.draw(c, Props.model("fishfest/shark_jaw_" + model));

        c.flushItems(); // draw the jaw before the water is laid over it
        // Inverts waterY: (268-128)/232 is about 0.603, and its 2/3 power is about 0.714, so rows
        // 0 to 9 are skipped and drawing resumes at row 10, just above the water line.
        water(c, time, (float) Math.pow((WATER_LINE - HORIZON) / 232f, 2.0 / 3.0)); // redraw the water from the water line down
        Props.frame(c, FOAM, (int) (time * 8) % 4, 320, 270, 300 * (1 - fall * 0.5f), 34, 0,
                0xFFFFFF, 0.9f * up, false);            // surface splash around the jaw
        // A white flash fades from the snap to the hero reveal.
        if (time >= SNAP && time < HERO) c.glow(320, cy - 30, 200, 0xFFFFFF, 0.7f * (1 - prog(time, SNAP, HERO)));
    }
}
