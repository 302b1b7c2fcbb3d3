package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Particles;

import net.minecraft.world.item.ItemStack;

/**
 * Diana's Chopping Block. A head drops onto a chopping block and a cleaver chops at it twice.
 * On a win the second chop splits the head, the chosen effect rises off the cut and the drop
 * is revealed; on a bust the cleaver bounces off, the head rolls away and the consolation
 * drop floats up.
 */
public final class ChoppingBlock extends Cutscene {

    public static final String ID = "diana";

    /** The effect played over the split head on a win. */
    public enum Effect { GLYPHS, STARS, STORM }

    /** The heads that can sit on the block - Minos's one included. */
    public enum Head {
        INQUISITOR("head_inquisitor", 0x2F7F6A, 0x58B39A),
        MINOS("head_minos", 0xE8D27A, 0xD0D0D8),
        CHAMPION("head_champion", 0x6AA83A, 0x9AD04A);

        final String model;
        final int[] colors;
        Head(String model, int primary, int secondary) {
            this.model = model;
            // The third colour is the same for every head. The chop bursts take all three as their
            // palette.
            this.colors = new int[]{primary, secondary, 0x8A2A2A};
        }
    }

    // ---- timeline (seconds) ----
    static final float LAND = 0.95f;    // the head lands on the block
    static final float CH1 = 1.9f;      // chop 1
    static final float CH2 = 2.95f;     // chop 2 - splits the head, or bounces off
    static final float FX = 3.15f;      // the effect begins
    static final float PULL = 4.45f;    // the effect is drawn in towards the hero spot
    static final float HERO = 5.1f;     // drop reveal

    // ---- block stage: block local units (x,y,z) -> screen px ----
    private static final float[] BLOCK_LO = {1, 0, 1};
    private static final float[] BLOCK_HI = {15, 10, 15};
    private static final float BLOCK_SIZE = 150;   // block width in px

    private static final float BLOCK_X = 320;
    private static final float BLOCK_Y = 262;
    private static final float YAW = -0.55f;
    private static final float PITCH = 0.5f;
    private static final float FACE = (float) Math.PI;

    private static final float HEAD_SIZE = 78;     // head item size in px
    private static final float HEAD_SIDE = 6.4f;   // head height in block units

    // ---- constellation: hero-local, x right, y up ----
    private static final float[][] STARS = {
            {-2.3f, 0.2f}, {-1.5f, 1.15f}, {-0.55f, 0.7f}, {0.35f, 1.55f},
            {1.3f, 1.05f}, {2.1f, 1.7f}, {2.5f, 0.55f}
    };

    // ---- storm orbit: the whole bestiary around the head ----
    private static final Head[] ORBIT = {
            Head.CHAMPION, Head.MINOS, Head.INQUISITOR, Head.CHAMPION,
            Head.MINOS, Head.INQUISITOR, Head.CHAMPION, Head.INQUISITOR
    };
    private static final int[] GLYPH_COLORS = {0xFF3AC8, 0xFF6AD8, 0xB04AFF, 0xFF9AE8};
    private static final int[] STORM_COLORS = {0xC8F02A, 0xA8D81A, 0xE9FF6A, 0x88B810};

    private final DropItem drop;
    private final Effect effect;
    private final Head head;
    private final int color;
    private final DropItem feather;

    private final Props.Debris debris = new Props.Debris();

    public ChoppingBlock(DropItem drop, Effect effect, Head head, Outcome outcome) {
        super(outcome);
        this.drop = drop;
        this.effect = effect;
        this.head = head;
        // The switch covers every Effect. A new effect needs a case here and in render's effect
        // switch.
        this.color = switch (effect) {
            case GLYPHS -> 0xFF6AD8;
            case STARS -> 0xFFCF4A;
            case STORM -> 0xD8F04A;
        };
        // The bust shows the same drop as the consolation, floated up in renderBust.
        this.feather = drop;
    }

    public DropItem drop() {
        return drop;
    }

    public Effect effect() {
        return effect;
    }

    public Head head() {
        return head;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String name() {
        return "Chopping Block";
    }

    @Override
    public float duration() {
        // A bust ends sooner; its last text finishes fading in at 4.65.
        return outcome == Outcome.WIN ? 9.8f : 6.4f;
    }

    @Override
    public float shortAt() {
        return 1.6f;
    }

    @Override
    public String bustText() {
        return "Just a " + Drops.stripSymbols(drop.name()) + " this time";
    }

    @Override
    public String bestDropName() {
        // A bust reports no best drop: null name and 0 coins.
        return outcome == Outcome.WIN ? drop.name() : null;
    }

    @Override
    public double bestDropCoins() {
        return outcome == Outcome.WIN ? drop.price() : 0;
    }

    // ---- helpers ----

    static float h(int i, int salt) {
        // Cheap hash into [0,1): the fractional part of a scaled sine. It is pure, so every frame
        // gets the same value for the same index and salt, and per-particle layout needs no stored
        // state. v - floor(v) stays in [0,1) even when the sine is negative.
        double v = Math.sin(i * 12.9898 + salt * 78.233 + 0.5) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    private boolean win() {
        return outcome == Outcome.WIN;
    }

    /** Board translation downwards - the slide in at the start and the slide out at the end. */
    private float boardOffset(float t) {
        // The slide-in goes from 220 px down to 0 over the first 0.5 s. The slide-out adds up to
        // 260 px, from HERO - 0.05 to HERO + 0.45 on a win or from 4.05 to 4.55 on a bust. Every
        // placement built from block(t) follows this offset.
        float slides = (1 - easeOut(prog(t, 0, 0.5f))) * 220
                + (win()
                ? easeIn(prog(t, HERO - 0.05f, HERO + 0.45f))
                : easeIn(prog(t, 4.05f, 4.55f))) * 260;
        return slides;
    }

    private Props.Placement block(float t) {
        return new Props.Placement(BLOCK_LO, BLOCK_HI, BLOCK_X, BLOCK_Y + boardOffset(t),
                BLOCK_SIZE, YAW, PITCH, 0);
    }

    private static float unit() {
        // Pixels per block unit: 150 / (15 - 1) ≈ 10.71.
        return BLOCK_SIZE / (BLOCK_HI[0] - BLOCK_LO[0]);
    }

    /** Where the head sits on top of the block, in screen px. */
    private float[] headRest(float t) {
        return block(t).project(8, 13.2f, 8);
    }

    /** Where the cleaver cuts - the head's resting spot. */
    private float[] cut(float t) {
        return headRest(t);
    }

    // ---- audio + particles ----
    @Override
    public void update(float t, float dt) {
        // The particle setting is read every frame, so a change applies mid-scene; 100 maps to
        // 1.0.
        debris.setAmount(SuperAnimations.config().particles / 100f);
        debris.step(dt);
        // y = 10 is BLOCK_HI's top face, so chips spray from the block surface under the head.
        float[] top = block(t).project(8, 10, 8);
        cue(t, LAND, "land", () -> {                  // the head lands on the block
            SceneSfx.woodThud(0.9f);
            SuperAnimations.shake(0.2f);
            debris.burst(Props.CHIPS, top[0], top[1], 12, 140, 120, 520, 0.8f, 9, 0xFFFFFF, 1.0f, false, 0.5f, 0);
            debris.burst(Props.DUST, top[0], top[1], 10, 90, 10, 0, 0.7f, 12, 0xE8DCC0, 0.7f, false, 3, 1.6f);
        });
        // The swing sounds start when each stroke starts its descent: at CH1 - 0.3 and at 2.7,
        // matching drawCleaver.
        cue(t, CH1 - 0.3f, "swing1", SceneSfx::swing);
        cue(t, 2.7f, "swing2", SceneSfx::swing);
        cue(t, CH1, "chop1", () -> {                  // the first chop
            SceneSfx.chop();
            SuperAnimations.shake(0.2f);
            float[] s = cut(t);
            particles.burst(s[0], s[1] - 20, 14, head.colors, 160,
                    0.8f, 3.0f, 420, Particles.Shape.CHUNK);
        });
        if (!win()) {                                 // a bust: the second stroke bounces off
            cue(t, CH2, "clang", () -> {
                SceneSfx.clang();
                SuperAnimations.shake(0.3f);
                float[] s = cut(t);
                // Sparks fly from about HEAD_SIDE * unit * 0.5 ≈ 34 px above the rest point, where
                // the blade meets the head.
                particles.burst(s[0] + 6, s[1] - HEAD_SIDE * unit() * 0.5f, 20, new int[]{0xFFFFFF, 0xFFE27A, 0xFFB02A}, 220,
                        0.6f, 3.0f, 120, Particles.Shape.SPARK);
            });
        }
        if (win()) {
            cue(t, CH2, "chop2", () -> {             // the chop that splits the head
                SceneSfx.chop();
                SceneSfx.squish();
                SuperAnimations.shake(0.35f);
                float[] s = cut(t);
                particles.burst(s[0], s[1], 22, head.colors, 200, 1.0f, 3.4f, 420, Particles.Shape.CHUNK);
                particles.burst(s[0], s[1] - 10, 14, new int[]{0xFFFFFF, color}, 180, 0.6f, 3.0f, 80, Particles.Shape.SPARK);
                debris.burst(Props.CHIPS, top[0], top[1], 10, 160, 140, 520, 0.9f, 9, 0xFFFFFF, 1.0f, false, 0.5f, 0);
            });
        }
        if (win()) {
            cue(t, FX, "fx", () -> {
                Sfx.twinkle();
                if (effect == Effect.STORM) SceneSfx.storm();
            });
            if (effect == Effect.GLYPHS) {
                // Four glyph sounds, 0.45 s apart from FX, each with its own key.
                for (int i = 0; i < 4; i++) cue(t, FX + 0.45f * i, "glyph" + i, SceneSfx::glyph);
            }
            if (effect == Effect.STARS) {
                for (int i = 0; i < STARS.length; i++) {
                    final int idx = i;
                    // Star sounds use the same FX + 0.2 + 0.17 * idx schedule as the pop-in in
                    // stars(). Change both together or the sounds drift off their stars.
                    cue(t, FX + 0.2f + 0.17f * idx, "star" + idx, () -> SceneSfx.star(idx));
                }
            }
            if (effect == Effect.STORM) {
                cue(t, 4.05f, "storm2", SceneSfx::storm);
                cue(t, 4.75f, "storm3", SceneSfx::storm);
            }
            // Leads the pull-in at PULL by 0.15 s.
            cue(t, PULL - 0.15f, "pull", SceneSfx::charge);
            cue(t, HERO, "hero", () -> {
                SceneSfx.reveal();
                Sfx.boom();
                SuperAnimations.shake(0.3f);
                particles.burst(BLOCK_X, 150, 50, new int[]{color, 0xFFFFFF}, 280, 1.3f, 3.4f, 60, Particles.Shape.STAR);
            });
            // Odds of dt * 10 per frame give about 10 rising sparks a second for 3 s after the
            // reveal, whatever the frame rate (while dt stays under 0.1).
            if (t > HERO && t < HERO + 3.0f && particles.random().nextFloat() < dt * 10) {
                particles.rise(BLOCK_X, BLOCK_Y - 62, 1.0f, new int[]{color, 0xFFFFFF},
                        160, 40, 1.6f, 2.5f, Particles.Shape.SPARK);
            }
        } else {
            cue(t, 3.45f, "roll", () -> SceneSfx.woodThud(1.3f));  // the head rolls off
            cue(t, 3.65f, "bust", Sfx::bust);
        }
    }

    // ---- painter ----
    @Override
    public void render(Canvas canvas, float t) {
        canvas.backdrop(0.86f * prog(t, 0, 0.4f), win() && effect == Effect.STORM ? 0x161F0A : 0x160818);
        canvas.glow(BLOCK_X, 220, 260, win() && effect == Effect.STORM ? 0x2E3A1C : 0x3A1A40,
                0.8f * prog(t, 0, 0.4f));

        // The slide-in starts at most 220 px down, so the block is always drawn while it slides
        // in. Only the slide-out, which goes up to 260, can push it past 250 and hide it.
        boolean onBlock = boardOffset(t) < 250;
        float[] s = cut(t);

        // light column over the cut while the win effect runs
        float lit = win() ? prog(t, FX, FX + 0.4f) * (1 - prog(t, HERO - 0.1f, HERO + 0.2f)) : 0;
        float hero = easeIn(prog(t, PULL, HERO));
        // lit ramps in over FX to FX + 0.4 and out over HERO - 0.1 to HERO + 0.2. The column and
        // the effects below are only drawn while it is above 0, so they end by HERO + 0.2.
        if (lit > 0) {
            // The column narrows to 30% of its width as the effect is pulled in.
            float w = (effect == Effect.STORM ? 90 : 70) * (1 - hero * 0.7f);
            float a = lit * (effect == Effect.STORM ? 0.35f : 0.6f) * (1 + (float) Math.sin(t * 11) * 0.08f);
            canvas.image(Props.RAY.texture(), 16, 64, 0, 0, 16, 64,
                    s[0] - w / 2, s[1] - 300, w, 300, color, a, true);
            canvas.glow(s[0], s[1] - 6, 70 + (float) Math.sin(t * 7) * 6 + hero * 40, color, lit * 0.8f);
        }

        if (onBlock) {
            Props.Placement b = block(t);
            b.draw(canvas, Props.model("diana/chopping_block"));

            // the head - drops in, rocks with the chops, then splits or rolls away
            drawHead(canvas, t, b);
            canvas.flushItems();

            // the cleaver
            drawCleaver(canvas, t);
            canvas.flushItems();
        }

        debris.render(canvas);

        if (lit > 0) {
            switch (effect) {
                case GLYPHS -> glyphs(canvas, t, s, lit, hero);
                case STARS -> stars(canvas, t, s, lit, hero);
                case STORM -> storm(canvas, t, s, lit, hero);
            }
        }

        if (win()) {
            if (t > HERO) {
                float h = prog(t, HERO, HERO + 0.5f);
                for (int i = 0; i < 34; i++) {
                    // The modulo wraps each flake back to the top. Flake speed is 0.12 to 0.22 of
                    // the 380 px fall per second.
                    float fall = (t * (0.12f + h(i, 0) * 0.1f) + h(i, 1)) % 1;
                    canvas.rect(h(i, 2) * 640, -10 + fall * 380, 3 + h(i, 4) * 3, 3 + h(i, 4) * 3,
                            i % 2 == 0 ? color : Canvas.shade(color, 0.4f), h * 0.55f);
                }
                // A white flash over the hero spot that fades in 0.6 s after the reveal.
                canvas.glow(BLOCK_X, 150, 420, 0xFFFFFF, 0.9f * (1 - prog(t, HERO, HERO + 0.6f)));
                Pieces.finale(canvas, t, HERO, drop, 150);
            }
        } else {
            renderBust(canvas, t, s);
        }
    }

    /** The head on the block - drops in and rocks with the first chop; a win splits it in two halves, a bust knocks it off the block. */
    private void drawHead(Canvas canvas, float t, Props.Placement b) {
        float side = 8.863636f;                        // px per head unit
        float[] top = b.project(8, 13.2f, 8);

        // This branch must come before the t < CH2 one. For a bust from CH2 on it draws the
        // tumbling head and returns, so the split halves below are only reached on a win.
        if (t >= CH2 && !win()) {
            // ---- the head knocked off ----
            // hops up, then tumbles out to the left and falls off the front
            float rv = prog(t, CH2, CH2 + 0.45f);
            float arc = (float) Math.sin(rv * Math.PI) * 34;
            float roll = easeIn(prog(t, CH2, CH2 + 1.1f));
            float settle = easeIn(prog(t, CH2 + 0.55f, CH2 + 1.1f)) * 160;
            canvas.item(Props.model("diana/" + head.model), top[0] - roll * 250, top[1] - arc + settle,
                    HEAD_SIZE, FACE + YAW, 0.5f, -roll * 7);
            return;
        }

        if (t < CH2) {
            float drop = prog(t, LAND - 0.5f, LAND);
            float fall = easeIn(drop);
            float recoil = prog(t, LAND, LAND + 0.3f);
            float jolt = (float) Math.sin(recoil * Math.PI) * 6 * (1 - recoil);
            float shake = t >= CH1                     // the first chop rocks it sideways
                    ? (float) Math.sin(prog(t, CH1, CH1 + 0.5f) * Math.PI * 4) * 3
                    * (1 - prog(t, CH1, CH1 + 0.5f))
                    : 0;
            if (t < LAND - 0.5f) return;               // not dropped in yet
            // Falls from y = -80, above the top edge, to the rest point. The jolt lifts it at most
            // a few px just after landing and dies out by LAND + 0.3.
            float y = lerp(-80, top[1], fall) - jolt;
            canvas.item(Props.model("diana/" + head.model), top[0] + shake, y,
                    HEAD_SIZE, FACE + YAW + (1 - drop) * 1.5f, 0.5f, 0);
            return;
        }

        // ---- the split head ---- the two halves slide apart and tip outwards, with a short wobble
        float split = easeOut(prog(t, CH2, CH2 + 0.45f));
        // About 1.5 wobbles over CH2 + 0.3 to CH2 + 1.0, shrinking to nothing.
        float flinch = (float) Math.sin(prog(t, CH2 + 0.3f, CH2 + 1.0f) * Math.PI * 3) * 0.05f
                * (1 - prog(t, CH2 + 0.3f, CH2 + 1.0f));
        for (int sign = -1; sign <= 1; sign += 2) {
            // The half's offset is taken in head units and turned into block units by side / unit
            // ≈ 0.827. At split 0 that is 2.5 * 0.827 ≈ 2.07 block units, and at split 1 it is 5.1
            // * 0.827 ≈ 4.22.
            float[] center = b.project(8 + sign * ((2.5f + 2.6f * split) * side / unit()),
                    13.2f - 0.9f * split, 8);
            canvas.item(Props.model("diana/" + head.model + (sign < 0 ? "_right" : "_left")),
                    center[0], center[1], HEAD_SIZE, FACE + YAW, 0.5f, sign * (0.95f * split + flinch));
        }
    }

    /** The cleaver - drops in above the head and chops down at it twice. */
    private void drawCleaver(Canvas canvas, float t) {
        // The cleaver is hidden from 4.05 on. On a win it is pulled out over 3.45 to 4.05, so it
        // leaves exactly as it is hidden; on a bust its flight ends at CH2 + 1.0 = 3.95.
        if (t <= LAND - 0.05f || t >= 4.05f) return;
        float[] s = headRest(t);
        // 6.4 * 10.71 * 0.55 ≈ 37.7 px above the rest point.
        float bladeY = s[1] - HEAD_SIDE * unit() * 0.55f;   // the top of the head
        float drop = 96;                              // cleaver item size in px
        // 96 * 0.36 ≈ 34.6 px.
        float blade = drop * 0.36f;                   // offset from the item centre to the blade edge
        float rest = bladeY - 130;                    // wound up above the head
        float raised = bladeY + 14;                   // down on the head
        float narrow = s[1] + 26;                     // through the head into the block

        float y, tilt;
        if (t < CH1 - 0.3f) {                         // dropped in from off the top
            float f = easeOut(prog(t, 0.9f, 1.4f));
            y = lerp(rest - 200, rest, f);
            tilt = 0.55f;
        } else if (t < CH1) {                         // the first chop
            float f = easeIn(prog(t, CH1 - 0.3f, CH1));
            y = lerp(rest, raised, f);
            tilt = lerp(0.55f, 0, f);
        } else if (t < CH1 + 0.5f) {                  // held on the head, wobbling
            y = raised;
            tilt = (float) Math.sin(prog(t, CH1, CH1 + 0.5f) * Math.PI * 4) * 0.06f * (1 - prog(t, CH1, CH1 + 0.5f));
        } else if (t < 2.7f) {                        // wound back up
            float f = easeOut(prog(t, CH1 + 0.5f, 2.7f));
            y = lerp(raised, rest, f);
            tilt = 0.55f * f;
        } else if (t < CH2) {                         // the second chop
            float f = easeIn(prog(t, 2.7f, CH2));
            // A win drives the blade through the head to narrow. A bust stops 4 px higher on
            // screen than the first chop's stop, which reads as bouncing off.
            y = lerp(rest, win() ? narrow : raised - 4, f);
            tilt = 0.55f * (1 - f);
        } else {
            if (!win()) {                             // bounces off and spins away to the right
                float e = easeOut(prog(t, CH2, CH2 + 1.0f));
                float x = s[0] + 8 + e * 300;
                float flight = raised - 4
                        - (float) Math.sin(prog(t, CH2, CH2 + 1.0f) * Math.PI * 0.8f) * 170
                        + easeIn(prog(t, CH2 + 0.5f, CH2 + 1)) * 120;
                canvas.item(Props.model("diana/cleaver"), x, flight - blade, drop,
                        0.45f, 0, 2.3561945f + e * 14);
                return;
            }
            float f = easeIn(prog(t, 3.45f, 4.05f));  // pulled back up and out
            y = narrow - f * 320;
            tilt = -f * 0.6f;
        }
        canvas.item(Props.model("diana/cleaver"), s[0] + 8, y - blade, drop,
                0.45f, 0, 2.3561945f + tilt);

        // flash at the moment of each chop
        if (t >= CH1 && t < CH1 + 0.25f) {
            canvas.glow(s[0], bladeY + 10, 40, 0xFFFFFF, 0.5f * (1 - prog(t, CH1, CH1 + 0.25f)));
        }
        if (t >= CH2 && t < CH2 + 0.3f) {
            canvas.glow(s[0], win() ? s[1] : bladeY, win() ? 70 : 50, win() ? color : 0xFFFFFF,
                    0.7f * (1 - prog(t, CH2, CH2 + 0.3f)));
        }
    }

    // ---- the three effects ----

    private static float[] toHero(float hx, float hy, float popOut) {
        // popOut 0 keeps the point where it is; popOut 1 moves it to the hero spot (BLOCK_X, 150),
        // where the reveal burst and the drop appear.
        return new float[]{lerp(hx, BLOCK_X, popOut), lerp(hy, 150, popOut)};
    }

    /** Glyphs - spirals of letters rise off the head. */
    private void glyphs(Canvas canvas, float t, float[] s, float lit, float hero) {
        for (int i = 0; i < 44; i++) {
            float start = FX + h(i, 4) * 0.5f;
            if (t <= start) continue;
            float life = (t * 0.42f + h(i, 0)) % 1;
            float ang = h(i, 1) * 6.283f + t * (1.4f + h(i, 2));
            float r = (0.35f + life * 1.5f + h(i, 3) * 0.4f) * 48;
            float hx = s[0] + (float) Math.cos(ang) * r * 1.2f;
            float hy = s[1] - 6 - life * 3.6f * 52;
            float[] p = toHero(hx, hy, hero);
            float sz = (11 + h(i, 5) * 7) * (0.85f + (float) Math.sin(ang) * 0.2f);
            float a = lit * Math.min(1, (float) Math.sin(life * Math.PI) * 1.6f) * (0.75f + (float) Math.sin(ang) * 0.2f);
            // 7 and 16 share no factor, so the first 16 glyphs use every frame exactly once.
            Props.frame(canvas, Props.GLYPHS, (i * 7) % 16, p[0], p[1], sz, sz, 0,
                    GLYPH_COLORS[i % GLYPH_COLORS.length], a, true);
        }
    }

    /** Stars - a swarm rises off the head while a constellation lights up star by star and joins up. */
    private void stars(Canvas canvas, float t, float[] s, float lit, float hero) {
        // the swarm over the head
        for (int i = 0; i < 120; i++) {
            int lane = i % 10;
            int c = i / 10;
            // 120 particles in 10 lanes of 12. The lane and column offsets stagger their place in
            // the rise cycle.
            float life = (t * 0.55f + lane * 0.1f + c * 0.028f) % 1;
            float hx = s[0] + ((lane - 4.5f) * 0.2f + (float) Math.sin(life * 7 + lane) * 0.35f * life) * 52;
            float hy = s[1] - 4 - life * 3.2f * 52;
            float[] p = toHero(hx, hy, hero);
            float sz = 5 + (1 - life) * 4;
            // Cycles the 4 spark frames at 12 per second, offset by index.
            Props.frame(canvas, Props.SPARK, (i + (int) (t * 12)) % 4, p[0], p[1], sz, sz, 0,
                    c % 3 == 0 ? 0xFFE89A : 0xFFCF4A,
                    lit * (float) Math.sin(life * Math.PI) * (0.6f + (c % 3) * 0.2f), true);
        }

        // the constellation - each star pops in, the lines draw between them
        float unit = 58;
        float[][] blk = new float[STARS.length][];
        for (int i = 0; i < STARS.length; i++) {
            blk[i] = toHero(BLOCK_X + STARS[i][0] * unit,
                    150 - STARS[i][1] * unit + 40, hero);
        }
        // Joins neighbours only, so 7 stars give an open chain of 6 segments.
        for (int i = 0; i + 1 < STARS.length; i++) {
            // Line i starts at 3.45 + 0.17 * i, 0.1 s after star i begins popping in (3.35 + 0.17
            // * i), and takes 0.25 s to reach star i + 1.
            float c = prog(t, 3.45f + 0.17f * i, 3.70f + 0.17f * i);
            if (c <= 0) continue;
            float ex = lerp(blk[i][0], blk[i + 1][0], c);
            float ey = lerp(blk[i][1], blk[i + 1][1], c);
            canvas.line(blk[i][0], blk[i][1], ex, ey, 2.4f, 0xFFE27A, lit * 0.9f);
            canvas.line(blk[i][0], blk[i][1], ex, ey, 6, 0xFFB02A, lit * 0.25f);
        }
        for (int i = 0; i < STARS.length; i++) {
            // Matches the star cue timing in update(), so each star appears with its sound.
            float in = prog(t, FX + 0.2f + 0.17f * i, FX + 0.45f + 0.17f * i);
            float k = in * lit;
            if (k <= 0) continue;
            float sz = (22 + (float) Math.sin(t * 6 + i) * 4) * (1 + (1 - in) * 1.5f);
            canvas.glow(blk[i][0], blk[i][1], 26 + (float) Math.sin(t * 4 + i) * 3, 0xFFCF4A, k * 0.6f);
            canvas.image(Props.tex("diana/constellation_star"), 32, 16,
                    // two-frame twinkle sheet (32x16)
                    ((int) (t * 2.5f) + i) % 2 * 16, 0, 16, 16, blk[i][0] - sz / 2, blk[i][1] - sz / 2,
                    sz, sz, 0xFFFFFF, k, false);
        }
    }

    /** The storm - a twin-strand vortex rises off the head while heads fly in and orbit it. */
    private void storm(Canvas canvas, float t, float[] s, float lit, float hero) {
        // vortex over the head
        for (int i = 0; i < 110; i++) {
            int strand = i % 2;
            // (i / 2) is integer division, so both strands share a life value per pair. The 55
            // pairs are spread evenly over the cycle, and the π offset puts the two strands on
            // opposite sides.
            float life = (t * 0.7f + (i / 2) / 55f) % 1;
            float ang = life * 14 + t * 5 + strand * (float) Math.PI;
            float r = (0.25f + life * 0.55f + (float) Math.sin(life * 9 + t * 3) * 0.08f) * 52;
            float hx = s[0] + (float) Math.cos(ang) * r;
            float hy = s[1] - 4 - life * 3.8f * 52;
            float[] p = toHero(hx, hy, hero);
            float sz = 4 + h(i, 0) * 4;
            canvas.rect(p[0] - sz / 2, p[1] - sz / 2, sz, sz,
                    STORM_COLORS[i % STORM_COLORS.length],
                    lit * (0.35f + 0.45f * (float) Math.sin(life * Math.PI)));
        }

        // the heads - in from the outside, a different ring each
        for (int i = 0; i < ORBIT.length; i++) {
            // Orbiting heads only show from FX to just after HERO, so they vanish at the reveal.
            if (t < FX || t > HERO + 0.05f) continue;
            float c = easeOut(prog(t, FX + 0.07f * i, 3.75f + 0.07f * i));
            // The 8 heads start 2π / 8 apart and turn together at 1.6 rad/s.
            float a = (float) i / ORBIT.length * 6.283f + t * 1.6f;
            // The radius shrinks from 6.5 * 52 = 338 px to 151 px on even heads or 177 px on odd
            // heads. Each head starts 0.07 s after the previous one.
            float r = lerp(6.5f, 2.9f + (i % 2) * 0.5f, c) * 52;
            float hx = s[0] + (float) Math.cos(a) * r;
            float hy = s[1] - 70 + (float) Math.sin(a * 2 + i) * 18 + (i % 3 - 1) * 26 + (float) Math.sin(a) * 22;
            float[] p = toHero(hx, hy, hero);
            // Heads shrink to 20% of their size by the time they reach the hero spot.
            float sz = (34 + h(i, 4) * 14) * (0.8f + (float) Math.sin(a) * 0.25f) * (1 - hero * 0.8f);
            canvas.item(Props.model("diana/" + ORBIT[i].model), p[0], p[1], sz,
                    (float) Math.PI + (float) Math.sin(t * 1.7f + i) * 0.9f,
                    0.3f + (float) Math.sin(t * (1 + h(i, 0))) * 0.4f,
                    (float) Math.sin(t * 0.8f + i) * 0.5f);
        }
        canvas.flushItems();
    }

    private void renderBust(Canvas canvas, float t, float[] s) {
        if (t >= CH2 && t < CH2 + 1.0f) {
            float k = prog(t, CH2, CH2 + 0.1f) * (1 - prog(t, CH2 + 0.8f, CH2 + 1.0f));
            canvas.text("CLANG!", BLOCK_X, 64, 26 * easeBack(prog(t, CH2, CH2 + 0.25f)),
                    0xFFE27A, Canvas.Align.CENTER, k, true);
        }
        // The consolation floats up from CH2 + 0.6 = 3.55, just after the 3.45 thud of the head
        // rolling off.
        if (t <= CH2 + 0.6f) return;
        float e = easeBack(prog(t, CH2 + 0.6f, CH2 + 1.2f));
        float fx = lerp(s[0], BLOCK_X, e);
        float fy = lerp(s[1], 165, e) + (float) Math.sin(t * 2) * 3;
        float k = prog(t, CH2 + 0.6f, CH2 + 1.2f);
        ItemStack fz = Props.orIcon(feather.stack(), "diana/drop_griffin_feather");
        canvas.glow(fx, fy, 50, feather.rarityColor(), 0.35f * k);
        canvas.item(fz, fx, fy, 70 * easeOut(k),
                (float) Math.sin(t * 1.5f) * 0.5f, 0, 0);
        canvas.flushItems();
        if (t > CH2 + 1.2f) {
            canvas.text("So close!", BLOCK_X, 70, 22, 0xE8DCC0, Canvas.Align.CENTER,
                    prog(t, 4.05f, 4.35f), true);
            canvas.text(Drops.stripSymbols(feather.name()), BLOCK_X, BLOCK_Y - 24, 16,
                    feather.rarityColor(), Canvas.Align.CENTER, prog(t, 4.15f, 4.45f), true);
            canvas.text("The cleaver bounced off!", BLOCK_X, BLOCK_Y - 4, 10, 0xAAAAAA,
                    prog(t, 4.35f, 4.65f));
        }
    }
}
