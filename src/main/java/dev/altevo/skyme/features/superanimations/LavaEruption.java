package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Debris;
import dev.altevo.skyme.features.superanimations.render.Particles;
import dev.altevo.skyme.features.superanimations.render.Scene3D;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/// Lava eruption cutscene: a magma mound in a lava pool heats up and shakes.
/// On a win it bursts into flying cubes and a spark fountain, then the drop is
/// revealed. On a bust the mound cools and fizzles, and a drop (if any) pops
/// out of the crown.
public final class LavaEruption extends Cutscene {
    public static final String ID = "lava";

    // Timeline
    private static final float U = 70f;                            // 1 world unit in pixels
    private static final float HEAT0 = 0.7f, BURST = 3.6f, HERO = 4.1f, BS = 0.72f,
            PLOP = 4.6f,    // bust: tiny lava pop ...
    TALE = 5.3f;    // ... and the bust caption

    // The mound: a small lava hump made of cubes
    private static final int LEVELS = 7;                // heat maps to magma rock layers
    private static final int RIM = 12;                  // blackstone stones around the edge

    private static final int[][] MOUND = {
            {-1, 0, 0}, {0, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1},
            {-1, 0, -1}, {1, 0, 1}, {-1, 0, 1},
            {0, 1, 0}, {-1, 1, 0}, {0, 1, -1}, {0, 2, 0}
    };

    private static final Identifier LAVA = SceneArt.tex("lava", "lava_surface");
    private static final Identifier LAVA_GLOW = SceneArt.tex("lava", "lava_surface_e");
    private static final Identifier MAGMA = SceneArt.tex("lava", "magma_rock");
    private static final Identifier MAGMA_GLOW = SceneArt.tex("lava", "magma_rock_e");
    private static final Identifier BLACKSTONE = SceneArt.tex("lava", "blackstone_rim");
    private static final Identifier SPARK =
            SkyMe.id("textures/superanimations/spark.png");    // tinted per spark
    private static final Debris.Sheet PUFF = new Debris.Sheet(
            SceneArt.tex("ghost", "mist"), 128, 32, 4);       // single-puff frames

    private static final float LAVA_FRAME = 0.15f;                         // animation tick, seconds per frame

    private final SceneArt.@Nullable SceneDrop drop;
    private final int spark;                                 // resolved in the ctor from the drop id
    private final String bustLine;
    private final Debris debris = new Debris();

    public LavaEruption(SceneArt.@Nullable SceneDrop drop, Cutscene.Outcome outcome) {
        super(outcome);
        SceneArt.SceneDrop best = drop;
        // Only non-bust outcomes gain a banner, and an existing banner text is kept.
        if (best != null && outcome != Cutscene.Outcome.BUST
                && best.item().bannerText() == null) { // non-bust drops without a banner get one
            best = best.withBanner("RARE DROP!", 0xFFAA00, null);
        }
        this.drop = best;
        // Keyed on the constructor argument, not the bannered copy; no drop maps to "" and takes
        // the default colour.
        spark = switch (drop == null ? "" : drop.id()) {
            case "BURNT_TEXTS" -> 0xFFC06A;
            case "DYE_CARMINE" -> 0xFF6A7A;
            case "RADIOACTIVE_VIAL" -> 0xB8FF6A;
            default -> 0xFFD06A;
        };
        bustLine = (outcome == Cutscene.Outcome.BUST && drop != null)
                ? "Only " + drop.name() + " this time"
                : "The mound cooled off";
    }

    /// The drop shown by this scene, or null if there is none.
    public SceneArt.@Nullable SceneDrop drop() {
        return drop;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String name() {
        return "Eruption";
    }

    @Override
    public float duration() {
        // Wins run 1.1 s longer to leave time for the reveal.
        return outcome == Cutscene.Outcome.WIN ? 8.9f : 7.8f;
    }

    @Override
    public float shortAt() {
        return 1.6f;
    }

    @Override
    public String bustText() {
        // The custom line is used only for a bust that still yields a drop.
        return outcome == Cutscene.Outcome.BUST && drop != null
                ? bustLine : "Just steam this time";
    }

    @Override
    public String bestDropName() {
        // Null when there is no drop.
        return drop == null ? null : drop.name();
    }

    @Override
    public double bestDropCoins() {
        // No drop is worth 0 coins.
        return drop == null ? 0 : drop.price();
    }

    // ---- Camera -------------------------------------------------------------

    // Tilted view onto the pool; the camera rises into place over the first
    // HEAT0 seconds and then holds still.
    private static Matrix4f set(float t) {
        float rise = easeOut(prog(t, 0, HEAT0));
        return new Matrix4f().translate(0, -0.85f - (1 - rise) * 3.5f, 0)
                .rotateX(0.55f).rotateY(-0.42f).scale(0.84f);
    }

    /// Lava temperature 0..1.
    private float heat(float t) {
        float h = easeIn(prog(t, HEAT0, BURST));
        if (outcome == Cutscene.Outcome.BUST && t > BURST) {
            // The bust is anti-climactic: the mound goes dark and cools.
            h *= 1 - easeOut(prog(t - BURST, 0, 0.7f));
        }
        return h;
    }

    /// The escalation squash: {horizontal, vertical} scale of the mound body.
    /// Wins keep the mound unscaled; otherwise it presses down just before the
    /// burst and rings with a damped wobble afterwards.
    private float[] squash(float t) {
        // The squash applies only away from wins. A winning mound is drawn from model once it
        // bursts.
        if (outcome == Cutscene.Outcome.WIN) return new float[]{1f, 1f};
        // press ramps up over the 0.45 s before BURST to +12% and snaps back to 0 within 0.1 s
        // after it.
        float press = easeIn(prog(t, BURST - 0.45f, BURST))
                * 0.12f * (1 - prog(t, BURST, BURST + 0.1f)); // spring-coil, snaps at burst
        float since = t - BURST;
        float gasp = since > 0 ? -0.20f * (float) Math.exp(-since * 3.5f)
                * (float) Math.cos(since * 13f) : 0f; // damped ring + settle
        // The gasp term is applied at -0.5 sideways so the mound bulges out as it drops. At the
        // burst instant gasp = -0.2, giving {1.1, 0.8}. It then rings at 13 rad/s, decaying by
        // e^-3.5 per second.
        return new float[]{1f + press - 0.5f * gasp, 1f + press + gasp};
    }

    /// Screen position of the bust drop `since` seconds after it pops out of
    /// the mound crown: it arcs up, then bounces down.
    private Vector2f plopAt(float t, float since) {
        Vector2f start = project(t, 0, 2.2f * BS, 0);
        float p = prog(since, 0.0f, 0.9f);
        // Over the first 36% of the flight, a sine hump lifts the drop up to 72 px. Underneath,
        // the bounce curve moves it from 4 to 22 px above the crown.
        float y = lerp(start.y - 4f, start.y - 22f, SceneArt.bounce(p))
                - (float) Math.sin(prog(p, 0, 0.36f) * Math.PI) * 72f; // arcs up, then lands
        return new Vector2f(start.x, y);
    }

    // ---- Logic --------------------------------------------------------------

    @Override
    public void update(float t, float dt) {
        boolean win = outcome == Cutscene.Outcome.WIN;
        // The particle setting is a percentage; debris takes it as a 0..1 fraction.
        debris.setAmount(SuperAnimations.config().particles / 100f);
        debris.step(dt);

        float h = heat(t);
        Vector2f crown = project(t, 0, 2.2f * BS, 0);       // mound crown, pixels
        Vector2f pitM = project(t, 0, BS, 0);         // mound base = pit mouth

        // ---- during the build ----
        cue(t, 0.15f, "bubble", Sfx::lavaPop);
        cue(t, 0.7f, "rumble1", Sfx::rumble);
        cue(t, 2.3f, "rumble2", Sfx::rumble);
        cue(t, 1.6f, "hiss", Sfx::lavaPop);
        cue(t, 2.5f, "rise", Sfx::charge);
        for (int i = 0; i < 6; i++) {
            final int shake = i;
            // Each of the six times gets its own key. Shake strength uses the heat of the frame in
            // which the cue runs.
            cue(t, new float[]{1.2f, 1.9f, 2.5f, 2.9f, 3.2f, 3.4f}[i],
                    "shake" + shake, () -> SuperAnimations.shake(0.05f + h * 0.12f));
        }

        // The lava crest pops bubbles, escalating. Win: they stop shortly after the burst.
        if (h > 0.05f && (!win || t < BURST + 0.2f)
                && debris.random().nextFloat() < dt * (4f + h * 26f)) {
            debris.spawn(SceneArt.EMBERS, 0, true, crown.x + (debris.random().nextFloat() - 0.5f) * 50f, crown.y + 20f,
                    (debris.random().nextFloat() - 0.5f) * 140f, -160f - debris.random().nextFloat() * 160f,
                    1.1f, 9 + debris.random().nextFloat() * 6f, 0f, 3f, 260f, 0xFFFFFF, false);
            // Only about 15% of bubbles make a sound, so the pops do not stack.
            if (debris.random().nextFloat() < 0.15f) Sfx.lavaPop();
        }

        if (win) {
            // Win: the mound bursts in chunks and sparks, then the fanfare.
            cue(t, BURST, "burst", () -> {
                Sfx.eruption();
                SuperAnimations.shake(0.6f);
                particles.burst(pitM.x, pitM.y, 26, new int[]{0x3A1A10, 0xFF7A1A, 0xFFD08A},
                        420, 1.5f, 5f, 700f, Particles.Shape.CHUNK);
                particles.burst(pitM.x, pitM.y, 50, new int[]{0xFFF2C0, 0xFFB04A, spark},
                        420, 1.2f, 3f, 200f, Particles.Shape.SPARK);
            });
            cue(t, HERO, "fanfare", () -> {
                Sfx.fanfare();
                // High-rarity drops (level 5 and above) get reveal level 3, and everything else
                // gets 1.
                Sfx.reveal(drop != null && SceneArt.rarityLevel(drop.color()) >= 5 ? 3 : 1);
            });
        } else {
            cue(t, BURST, "fizzle", () -> {
                Sfx.fizzle();
                SuperAnimations.shake(0.08f);
            });
            if (drop != null) {
                cue(t, PLOP, "pop", () -> {
                    Sfx.lavaPop();
                    particles.burst(crown.x, crown.y, 8, new int[]{0xFFB04A, 0xFFF2C0},
                            120, 0.5f, 2.5f, 300f, Particles.Shape.SPARK);
                });
                cue(t, PLOP + 0.32f, "plop", Sfx::plop);
            }
            cue(t, TALE, "bust", Sfx::bust);
        }
    }

    // ---- Render -------------------------------------------------------------

    private static Vector2f project(float t, float x, float y, float z) {
        // Uses no canvas and the same viewport values as the renderer in render, so projected
        // points line up with the drawn cubes.
        return new Scene3D(null, 320, 180, 70f, 0, 0)
                .project(set(t), x, y, z);
    }

    @Override
    public void render(Canvas g, float t) {
        boolean win = outcome == Cutscene.Outcome.WIN;
        float intro = prog(t, 0, 0.4f);
        float aft = t - BURST;
        float h = heat(t);

        g.backdrop(0.85f * intro, 0x1A0500);
        g.glow(320, 200, 380, 0x4A160A, 0.9f * intro);

        Matrix4f model = set(t);
        Vector2f pitM = project(t, 0, BS, 0);     // pit mouth: glow and spark origin

        Scene3D r = new Scene3D(g, 320, 180, 70f, 0, 0);

        // The pool: a round patch of animated lava tiles.
        // After a win it dims as the lava leaves it.
        float drain = (win && aft > 0) ? 1f - easeOut(prog(aft, 0.3f, 2.5f)) * 0.45f : h;
        // Tiles are 6% wider than their spacing, so neighbours overlap.
        float tile = 1.06f;                                          // overlap kills hairline gaps
        // Animated lava surface: the atlas strip steps one frame per
        // LAVA_FRAME seconds.
        Scene3D.Skin water = Scene3D.Skin.frame(LAVA, 16, 16, (int) (t / LAVA_FRAME), LAVA_GLOW);
        Scene3D.Skin[] tops = new Scene3D.Skin[6];
        tops[Scene3D.Dir.UP.ordinal()] = water;
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // The hashed term varies the cutoff radius per tile so the pool outline is not a
                // clean circle.
                if (Math.hypot(x, z) > 3.25f + SceneArt.hash(x + 9, z + 9) * 0.5f) continue; // ragged edge
                Matrix4f m = new Matrix4f(model).translate(x * tile, 0, z * tile);
                r.box(m, -tile / 2f, 0, -tile / 2f, tile / 2f, 0, tile / 2f, tops,
                        new Scene3D.Look(0xC8B0A0, 1.00f, 0.35f + drain * 0.65f, 0xFFFFFF, false, false));
            }
        }
        // Rim boulders: blackstone cubes at hashed radii, heights and spins
        // so the rim reads as broken ground.
        for (int i = 0; i < RIM; i++) {
            // Spreads the RIM stones evenly around the full turn (6.283 rad), offset by 0.2 rad.
            double ang = i / (double) RIM * 6.283 + 0.2;
            float rad = 1.75f + SceneArt.hash(i, 31) * 0.5f;
            Matrix4f m = new Matrix4f(model)
                    .translate((float) Math.cos(ang) * rad,
                            0.1584f - SceneArt.hash(i, 32) * 0.15f,
                            (float) Math.sin(ang) * rad)
                    .rotateY(SceneArt.hash(i, 33) * 3f);
            r.cube(m, BS, Scene3D.Skin.whole(BLACKSTONE, 16), Scene3D.Look.PLAIN);
        }

        // The mound: magma cubes whose texture frame follows the heat; it
        // flickers when hot and shakes harder as it heats.
        int frame = Math.min(LEVELS - 1, (int) Math.floor(h * (LEVELS - 0.01f)));
        Scene3D.Skin magma = Scene3D.Skin.frame(MAGMA, 16, 7, frame, MAGMA_GLOW);
        float pulse = h > 0.5f ? (float) Math.sin(t * 17f) * 0.1f * h : 0f;
        // fully emissive, brightening with heat
        Scene3D.Look lava = new Scene3D.Look(0xFFFFFF, 1.00f, 0.20f + h * 0.9f + pulse, 0xFFFFFF, false,
                true);
        float shake = h * h * 0.045f;                    // grows as it heats
        float[] sq = squash(t);
        Matrix4f mound = new Matrix4f(model).scale(sq[0], sq[1], sq[0]);
        for (int i = 0; i < MOUND.length; i++) {
            // Each MOUND row is {x, layer, z} in cube units, scaled by BS.
            float ox = MOUND[i][0] * BS, oy = 0.36f + MOUND[i][1] * BS - 0.08f, oz = MOUND[i][2] * BS;
            Matrix4f bm;
            if (win && aft >= 0) {
                // After 1.8 s the flying cubes are no longer drawn.
                if (aft >= 1.8f) continue;               // the fountain is drawn as sparks below
                // each cube flies up and outward (hashed spread) while spinning
                float dx = ox + (SceneArt.hash(i, 1) - 0.5f) * 0.6f,
                        dz = oz + (SceneArt.hash(i, 2) - 0.5f) * 0.6f;
                // The floor of 0.2 keeps the divisions below finite when a cube starts near the
                // centre, where dx and dz can both be close to 0.
                float mag = (float) Math.max(0.2, Math.hypot(dx, dz));
                float out = 2.6f + SceneArt.hash(i, 3) * 2.2f;             // sideways reach
                float up = 5.0f + SceneArt.hash(i, 4) * 3.5f + oy * 1.5f; // upper layers fly higher
                bm = new Matrix4f(model)
                        .translate(ox + dx / mag * out * aft,
                                oy + up * aft - 5.0f * aft * aft,  // rises, then gravity wins
                                oz + dz / mag * out * aft)
                        .rotateXYZ(aft * (4 + SceneArt.hash(i, 5) * 6), aft * 3,
                                aft * (3 + SceneArt.hash(i, 6) * 4));
            } else {
                bm = new Matrix4f(mound)
                        .translate(ox + (float) Math.sin(t * 53 + i * 2.1f) * shake,
                                oy + (float) Math.abs(Math.sin(t * 41 + i)) * shake,
                                oz + (float) Math.cos(t * 47 + i * 1.3f) * shake)
                        .rotateZ((float) Math.sin(t * 37 + i) * shake * 0.8f);
            }
            r.cube(bm, BS, magma, lava);
        }
        r.flush();

        // warm light that breathes around the pit mouth (dims after a win)
        float rim = (win && aft > 0) ? 1f - prog(aft, 0, 1.5f) * 0.5f : 1f;
        g.glow(pitM.x, pitM.y,
                (3.0f + h * 3.5f + (float) Math.sin(t * 9) * 0.15f * h) * U * 0.45f,
                0xFF8A1A, (0.25f + h * 0.75f) * rim * 0.6f);

        // Win: a bright halo over the mouth builds before the burst, swells, then fades
        if (win && aft > -0.5f) {
            g.glow(pitM.x, pitM.y - 20f, (aft < 0 ? 2.0f : 2.0f + easeOut(prog(aft, 0, 0.5f)) * 6f) * U * 0.45f,
                    0xFFF2E0, aft < 0 ? prog(aft, -0.5f, 0f) * 0.6f
                            : 0.9f * (1f - prog(aft, 0.1f, 1.4f)) + 0.06f);
        }

        // Win: a fountain of sparks rises from the pit mouth.
        if (win && aft > 0 && aft < 4.6f) drawSparkColumn(g, aft, pitM);
        debris.render(g);

        // flash + haze + drop reveal
        if (win && aft > 0 && aft < 0.5f) {
            g.glow(320, 160, 420, 0xFFFFFF, 1f - prog(aft, 0, 0.5f));
        }
        if (win && t > HERO) { // dark haze behind the reveal
            g.rect(-640, -360, 1920, 1080, 0x0A0200, 0.6f * prog(t, HERO, HERO + 0.6f));
        }
        if (win && drop != null && t > HERO) {
            SceneArt.finale(g, t, HERO, drop, 150f + 112f * (1f - easeOut(prog(t, HERO, HERO + 0.8f))));
        }

        // Bust: two steam puffs rise from the crown, with a comic word and a caption
        if (!win) {
            Vector2f top = project(t, 0, 2.2f * BS, 0);
            for (int p = 0; p < 2; p++) {
                float pa = aft - p * 0.25f;
                if (pa <= 0 || pa >= 2.2f) continue;
                float size = (p == 0 ? 46f : 28f) + easeOut(prog(pa, 0, 1.2f)) * (p == 0 ? 60f : 34f);
                // The frame index wraps at 4 to match the four frames of PUFF. The second puff
                // starts 0.25 s later and one frame ahead.
                PUFF.draw(g, (p + (int) (pa * 1.5f)) % 4, top.x + p * 16 + (float) Math.sin(pa * 2) * 6f,
                        top.y - 14f - pa * 42f, size, pa * 0.4f,
                        p == 0 ? 0xE8E0DC : 0xC8C0BC, 1.0f - prog(pa, 0.9f, 2.2f), false);
            }
            SceneArt.comicWord(g, t, HERO - 0.4f, SceneArt.fumble("lava.pfft"), top.x + 64f,
                    top.y - 40f, 18f, 0xD8D0CC);
            if (drop != null && t > PLOP) {
                // A small lava pop throws the drop up; it bounces, settles into
                // a soft bob and its name tag fades in below it.
                float since = t - PLOP;
                Vector2f at = plopAt(t, since);
                g.glow(at.x, at.y, 30f, drop.color(), 0.3f * prog(since, 0, 0.3f));
                SceneArt.drop(g, drop, at.x, at.y,
                        lerp(12f, 44f, easeOut(prog(since, 0, 0.3f))),
                        (1f - prog(since, 0, 0.9f)) * 7f
                                + (float) Math.sin(t * 1.4f) * 0.35f, 0.1f);
                g.flushItems(); // tag below composites ATOP the drop
                SceneArt.nameTag(g, drop.name(), at.x, at.y + 34f, drop.color(),
                        prog(since, 0.7f, 1.0f));
            }
            String line = drop != null ? SceneArt.fumble("lava.lineDrop", drop.name())
                    : SceneArt.fumble("lava.line");
            SceneArt.fumbleCaption(g, t, TALE, SceneArt.fumble("lava.title"), line, 34f, 0xFFB070);
        }
    }

    /// Spark fountain: looping sparks rise from the pit mouth, spreading wider
    /// as they climb, and fade out late in the aftermath.
    private void drawSparkColumn(Canvas g, float aft, Vector2f pitM) {
        float col = 1.0f - prog(aft, 3.2f, 4.6f);
        float open = easeOut(prog(aft, 0, 0.4f));
        int[] warm = {0xFFF4E0, 0xFFD8B0, spark, 0xFFFFFF};
        for (int i = 0; i < 90; i++) {                               // one sprite draw each
            // Each spark loops: life runs 0..1 at a hashed rate and wraps with % 1, and the hashed
            // offset staggers the sparks so they do not rise in step.
            float life = (aft * (0.55f + SceneArt.hash(i) * 0.4f) + SceneArt.hash(i, 1)) % 1f;
            float x = pitM.x + (SceneArt.hash(i, 2) - 0.5f) * (0.3f + life * 1.1f) * U;
            float y = pitM.y - life * 5.2f * open * U;
            g.sprite(SPARK, 16, x, y,
                    5f + SceneArt.hash(i, 4) * 6f, 0f, warm[i % 4],
                    Math.min(1f, (1f - life) * 1.6f) * col * 0.8f, true);
        }
    }
}
