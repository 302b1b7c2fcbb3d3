package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Particles;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Tiki Totem: five tiki masks drop in one by one and stack into a totem on the grass. On a win the top mask glows and pops into the drop reveal; on a bust the totem topples over, the masks tumble onto the grass and a consolation drop is shown. Motion is worked out in world units and projected through a camera that pans and zooms with the tower.
 */
public final class TikiTotem extends Cutscene {
    public static final String ID = "tiki";

    private static final float S = 1.5F; // world units per mask step (also one grass tile)
    private static final float SG = -1.0F; // lean direction: the tower tips toward -x
    private static final float[] LAND = { 0.80F, 1.35F, 1.85F, 2.30F, 3.05F }; // land time of each mask (s)
    // win progression
    static final float GLOW = 3.75F, POP = 4.55F, HERO = 4.70F;
    // loss progression
    static final float TOPPLE = 3.65F, DETACH = 4.05F; // start of the topple, masks come loose
    static final float CONSOLATION = 5.50F; // consolation drop shown

    private static final String[] WIN_MASKS = { "tiki_mask_1", "tiki_mask_4", "tiki_mask_3", "tiki_mask_2", "tiki_mask_5" };
    private static final String[] BUST_MASKS = { "tiki_mask_1", "tiki_mask_4", "tiki_mask_3", "tiki_mask_2", "tiki_mask_4" };

    // projection: screen origin and pixels per world unit
    private static final float BASE_X = 320, FOCUS_Y = 205, PX = 46F;

    private static final ItemStack GRASS = new ItemStack(Items.GRASS_BLOCK);

    private final DropItem drop;
    private final Props.Debris debris = new Props.Debris();

    public TikiTotem(DropItem drop, Outcome o) {
        super(o);
        this.drop = drop;
    }

    public DropItem drop() {
        return drop;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String name() {
        return "Tiki Totem";
    }

    @Override
    public float duration() {
        // the win runs longer than the bust
        return outcome == Outcome.WIN ? 9.6F : 7.8F;
    }

    @Override
    public float shortAt() {
        return 1.4F;
    }

    @Override
    public String bustText() {
        return "TIMBER! The totem fell over";
    }

    @Override
    public String bestDropName() {
        // Only the win features a best drop; a bust reports no name and 0 coins.
        return outcome == Outcome.WIN ? drop.name() : null; // only the win keeps a trophy to feature
    }

    @Override
    public double bestDropCoins() {
        return outcome == Outcome.WIN ? drop.price() : 0;
    }

    private boolean win() {
        return outcome == Outcome.WIN;
    }

    /**
     * Camera {zoom, panX, panY}: zoom scales the projection, panX/panY are where the camera looks in world units. The camera climbs with the masks as they land, then pulls back to frame the whole totem; on the win it lifts upward after the pop, on the bust it follows the fall.
     */
    private float[] camera(float t) {
        float climb = 0;
        for (float lt : LAND)
            climb += Sharpshooter.easeInOut(prog(t, lt, lt + 0.5F));
        // Both windows open after the last mask has settled (2.30 + 0.5 = 2.80).
        float settle = Sharpshooter.easeInOut(prog(t, win() ? 3.30F : 3.15F, win() ? 3.90F : 3.75F));
        float zoom = lerp(1.30F, 0.62F, settle);
        // climb adds up about one per landed mask. The pan follows climb·S - 0.9 with a floor of
        // 0.6; after three masks that is 3.6. When settle reaches 1, the camera rests on the
        // tower's middle at 5 × 1.5 / 2 + 0.35 = 4.1, with zoom falling from 1.30 to 0.62.
        float panY = lerp(Math.max(0.60F, climb * S - 0.6F * S), LAND.length * S / 2F + 0.35F, settle);
        float panX = 0;
        if (win()) { // lift upward after the pop
            float v = easeIn(prog(t, POP, POP + 0.9F));
            panY = panY + v * 7F;
        } else { // follow the toppling tower
            float imp = Sharpshooter.easeInOut(prog(t, TOPPLE, DETACH + 0.8F));
            panX -= imp * 2.2F;
            panY -= imp * 1.6F;
        }
        return new float[] { zoom, panX, panY };
    }

    /** Project a world point (x right, y up) to screen, honouring zoom + pan. */
    private static float[] screen(float[] cam, float wx, float wy) {
        float px = PX * cam[0];
        // Screen y grows downward, so world y is subtracted. At zoom 1 with no pan, world (1, 0)
        // maps to (366, 205).
        return new float[] { BASE_X + (wx - cam[1]) * px, FOCUS_Y - (wy - cam[2]) * px };
    }

    /** The whole tower's lean angle (radians): a slight sway before the topple, then the fall. */
    private static float topAngle(float t) {
        float sway = prog(t, 3.10F, 3.65F) * 0.06F;
        float tilt = easeIn(prog(t, TOPPLE, TOPPLE + 1.0F)) * 1.25F;
        return tilt + sway;
    }

    /** One mask's resolved position at a moment of its tumble. */
    record Body(float x, float y, float rot, float firstHit) {
    }

    /** Integrate every loose mask forward to time {@code t}, step-simulated from DETACH so the result is deterministic. Index 0 is the bottom mask. */
    static Body[] simulate(float t) {
        final float h = 1F / 120F;
        // A negative t - DETACH gives a negative step count, so the loop is skipped and the masks
        // stay at their detach pose. The cap of 720 steps at 120 Hz stops integration 6 s after
        // DETACH. Every call replays from DETACH, so the result depends only on t and not on the
        // frame rate.
        int steps = Math.min(720, (int) Math.floor((t - DETACH) / h));
        // av is the tower's angular speed at DETACH, taken as a finite difference over 0.01 s.
        // This lets the loose masks carry on the swing they had while standing.
        float a0 = topAngle(DETACH), av = (topAngle(DETACH + 0.01F) - a0) / 0.01F;
        float[] x = new float[LAND.length], y = new float[LAND.length], vx = new float[LAND.length], vy = new float[LAND.length];
        float[] rot = new float[LAND.length], vr = new float[LAND.length], hit = new float[LAND.length];
        for (int k = 0; k < LAND.length; k++) {
            // This is the mask's centre height along the column and matches rest in standing().
            // For k = 0 it is 0.5 × 1.5 = 0.75, and for k = 4 it is 6.75.
            float r = (k + 0.5F) * S;
            // start each mask where the leaning tower left it, moving with the tower's swing
            x[k] = SG * ((float) Math.sin(a0) * r + (k == LAND.length - 1 ? 0.75F * (float) Math.cos(a0) : 0));
            y[k] = (float) Math.cos(a0) * r;
            vx[k] = SG * av * r * (float) Math.cos(a0) * (1 + k * 0.05F);
            vy[k] = -av * r * (float) Math.sin(a0) + k * 0.5F;
            rot[k] = a0;
            vr[k] = av * (1.30F - k * 0.12F); // detach spin, easing up the column
            hit[k] = -1;
        }
        for (int i = 0; i < steps; i++) {
            float et = i * h;
            for (int k = 0; k < LAND.length; k++) {
                vy[k] -= 22F * h; // gravity
                x[k] += vx[k] * h;
                y[k] += vy[k] * h;
                rot[k] += vr[k] * h;
                // 0.75 is half a mask step, the centre height of a mask resting on the grass. It
                // is the same height the bottom mask stands at.
                if (y[k] < 0.75F) { // ground: bounce or settle, bleeding energy
                    y[k] = 0.75F;
                    // Only a fall faster than 1.5 units/s bounces, and it keeps 32% of its speed.
                    // Slower contact stops vertical motion. firstHit is set once per mask. A mask
                    // that only settles softly keeps -1 and gets no hit effects in update().
                    if (vy[k] < -1.5F) {
                        vy[k] = -vy[k] * 0.32F;
                        if (hit[k] < 0) hit[k] = DETACH + et;
                    } else vy[k] = 0;
                    vx[k] *= 0.62F;
                    vr[k] *= 0.5F;
                }
                vx[k] *= 0.999F; // light damping
            }
        }
        Body[] out = new Body[LAND.length];
        for (int k = 0; k < LAND.length; k++)
            out[k] = new Body(x[k], y[k], rot[k], hit[k]);
        return out;
    }

    @Override
    public void update(float t, float dt) {
        debris.setAmount(SuperAnimations.config().particles / 100F);
        debris.step(dt);
        float[] cam = camera(t);
        // raise: each mask swings in and lands on the stack
        for (int i = 0; i < LAND.length; i++) {
            final int k = i;
            cue(t, LAND[k] - 0.45F, "swing" + k, SceneSfx::swing);
            cue(t, LAND[k], "land" + k, () -> {
                SceneSfx.woodThud(0.80F + k * 0.06F);
                SuperAnimations.shake(0.14F + k * 0.03F);
                // y = k·S is the bottom of mask k, where it meets the stack below. The bust's top
                // mask uses the same -0.75 x offset as in standing().
                float[] p = screen(cam, (!win() && k == LAND.length - 1) ? -0.75F : 0, k * S);
                float pz = cam[0];
                // Sizes and speeds are multiplied by the zoom so the effects keep their size
                // relative to the masks.
                debris.burst(Props.DUST, p[0], p[1], 18, 150 * pz, 6, 0, 0.75F, 16 * pz, 0xE8DCC0, 0.55F, false, 3.2F, 1.6F);
                debris.burst(Props.CHIPS, p[0], p[1], 14, 160 * pz, 120 * pz, 560, 1, 12 * pz, 0xFFFFFF, 1, false, 0.4F, 0);
            });
        }
        cue(t, 3.15F, "creak", SceneSfx::creak);
        if (win()) {
            cue(t, GLOW, "glow", SceneSfx::charge);
            cue(t, POP, "pop", () -> {
                SceneSfx.reveal();
                SuperAnimations.shake(0.4F);
                float[] p = screen(cam, 0, 6.75F); // the Tiki mask, top of the tower
                particles.burst(p[0], p[1], 50, new int[] { 0xFFD84A, 0xFFFFFF, 0xFFF3B0, 0xFFAA00 }, 300, 1.5F, 3.6F, 120, Particles.Shape.STAR);
                debris.burst(Props.CHIPS, p[0], p[1], 16, 260, 160, 520, 1.3F, 12, 0xFFFFFF, 1, false, 0.4F, 0);
                particles.burst(p[0], p[1], 26, new int[] { 0x4FD04A, 0x3AA83A, 0x7FE06A }, 160, 3.4F, 3F, 40, Particles.Shape.SQUARE); // tiki green
            });
            // About 8 coins per second fall on average, and roughly one in four plays a sound.
            if (t > HERO && particles.random().nextFloat() < dt * 8) {
                particles.fall(particles.random().nextFloat() * 640, -5, 90, 3F, 4F, 0xFFCF3A, Particles.Shape.COIN);
                if (particles.random().nextFloat() < 0.25F) Sfx.coin();
            }
        } else {
            cue(t, 3.5F, "creak2", SceneSfx::creak);
            cue(t, TOPPLE, "topple", Sfx::whoosh);
            cue(t, POP, "bust", Sfx::bust);
            cue(t, CONSOLATION, "consolation", SceneSfx::plop);
            if (t >= DETACH) {
                Body[] bodies = simulate(t);
                for (int k = 0; k < bodies.length; k++) { // a crunch and dust as each mask first hits the grass
                    Body body = bodies[k];
                    if (body.firstHit() < 0) continue;
                    cue(t, body.firstHit(), "hit" + k, () -> {
                        SceneSfx.crash();
                        SuperAnimations.shake(0.22F);
                        // sparks where this mask struck the grass
                        float[] p = screen(cam, body.x(), 0.10F);
                        float pz = cam[0];
                        debris.burst(Props.CHIPS, p[0], p[1], 12, 170 * pz, 140 * pz, 560, 1, 12 * pz, 0xFFFFFF, 1, false, 0.4F, 0);
                        debris.burst(Props.DUST, p[0], p[1], 16, 130 * pz, 8, 0, 1.1F, 22 * pz, 0xE8D0A0, 0.6F, false, 3F, 1.2F);
                    });
                }
            }
        }
    }

    @Override
    public void render(Canvas c, float t) {
        c.backdrop(0.92F * prog(t, 0, 0.4F), 0x020C06);
        c.glow(BASE_X, FOCUS_Y + 25, 300, 0x0E3A18, 0.80F * prog(t, 0, 0.4F));
        float[] cam = camera(t);
        float pz = cam[0];
        // grass floor, tiled sideways under the tower
        float leanAngle = (float) Math.PI + (float) Math.sin(t * 0.5F) * 0.10F - 0.40F;
        for (int x = -6; x <= 6; x++) {
            float[] g = screen(cam, x * S, -0.75F);
            // Tiles are skipped once g[1] - 69·pz passes 370.
            if (g[1] - 69 * pz > 370) continue;
            c.item(GRASS, g[0], g[1], 69 * pz, leanAngle, 0.18F, 0);
        }
        c.flushItems();
        // the masks: standing until they come loose on the bust
        if (win() || t < DETACH) standing(c, t, cam, leanAngle);
        else tumbling(c, t, cam, leanAngle);
        c.flushItems();
        debris.render(c);
        // combo labels (×1…×5) beside each mask as it lands
        for (int k = 0; k < LAND.length; k++) {
            float land = LAND[k];
            float lt = t - land;
            if (lt < 0 || lt >= 0.65F) continue;
            // Labels disappear early once the glow or the topple begins.
            if (t >= (win() ? GLOW : TOPPLE)) continue;
            float[] lp = screen(cam, 1.3499999F, k * S + 0.82500005F);
            // The label never sits beyond x = 560.
            float x = Math.min(560, lp[0] + 26);
            float kick = 1F + 0.5F * (float) Math.exp(-lt * 8);
            int tierOn = k == LAND.length - 1 && win() ? 0xFFD84A : 0xFFFFFF;
            c.text("×" + (k + 1), x, lp[1], 22 * kick, tierOn, Canvas.Align.LEFT, Math.min(1, (0.65F - lt) * 5), true);
        }
        // WIN: reveal the tiki mask
        if (win() && t > HERO) {
            c.backdrop(0.62F * prog(t, HERO, HERO + 0.4F), 0x2A1A00);
            c.glow(BASE_X, 150, 420, 0xFFFFFF, 0.90F * (1 - prog(t, POP, POP + 0.6F)));
            Pieces.finale(c, t, HERO, drop, 150);
        }
        // bust: the totem hits the grass
        if (!win() && t > 4.5F) {
            float p = prog(t, 4.5F, 4.8F);
            c.text("TIMBER!", BASE_X, 72, 30 * easeBack(p), 0xE8C040, Canvas.Align.CENTER, p, true);
            c.text("Oops… the totem fell over.", BASE_X, 102, 12, 0xE8DCC0, prog(t, 4.8F, 5.1F));
        }
        // the consolation grant, for losing
        if (!win() && t > CONSOLATION) {
            // drop2 starts the item 90 px higher and eases it down to its resting place within
            // 0.35 s.
            float a = prog(t, CONSOLATION, CONSOLATION + 0.4F), drop2 = (1 - easeOut(prog(t, CONSOLATION, CONSOLATION + 0.35F))) * -90;
            c.glow(BASE_X, 146, 60, this.drop.rarityColor(), 0.35F * a);
            c.item(this.drop.stack(), BASE_X, 146 + drop2 + (float) Math.sin(t * 2) * 3, 56 * easeBack(a), (float) Math.sin(t * 1.5F) * 0.5F, 0, 0);
            c.flushItems();
            c.text(this.drop.name(), BASE_X, 188, 15, this.drop.rarityColor(), Canvas.Align.CENTER, prog(t, CONSOLATION + 0.20F, CONSOLATION + 0.5F), true);
            c.text("No Tiki Mask this time", BASE_X, 206, 10, 0xE8DCC0, prog(t, CONSOLATION + 0.40F, CONSOLATION + 0.7F));
        }
    }

    /** The standing tower: each mask drops in and bounces on landing, and the whole stack leans about its base. On the win the top mask charges up with rays and sparks before it pops. */
    private void standing(Canvas c, float t, float[] cam, float boxRotBase) {
        float pz = cam[0];
        float sc = 69 * pz * 1.10F;
        float[] fulcrum = screen(cam, 0, 0);
        // commit ramps up from 3.10 to 3.40 and fades out from 3.90 to 4.40. The win's wobble of
        // ±0.045 rad only runs inside that window.
        float commit = prog(t, 3.10F, 3.40F) * (1 - prog(t, 3.90F, 4.40F));
        // The bust uses the same SG·topAngle as simulate(), so the lean tips the top toward -x.
        float tilt = win() ? (float) Math.sin(t * 9) * 0.045F * commit : SG * topAngle(t);
        // the glow builds on the top mask from GLOW until the pop
        float a = win() ? prog(t, GLOW, POP) : 0;
        for (int k = 0; k < LAND.length; k++) {
            float land = LAND[k];
            if (t <= land - 0.5F) continue;
            // From POP on, the top mask is no longer drawn here; the reveal shows the drop
            // instead.
            if (win() && k == LAND.length - 1 && t >= POP) continue; // the mask leaves for the reveal
            float lt = t - land;
            float p = prog(t, land - 0.5F, land);
            float staggered = !win() && k == LAND.length - 1 ? -0.75F : 0;
            float rest = k * S + 0.75F;
            float spin = boxRotBase;
            float roll = 0;
            float ry;
            if (lt < 0) { // falling in
                ry = rest + lerp(9, 0, easeIn(p));
                spin = spin + (1 - easeOut(p)) * (k % 2 == 1 ? 2.4F : -2.4F);
                roll = (1 - p) * (k % 2 == 1 ? 0.25F : -0.25F);
            } else { // ground impact
                // On landing the mask dips up to 0.24 units. The dip decays with exp(-7·lt), and
                // |cos| makes it bounce rather than sink.
                ry = rest - 0.24F * (float) Math.exp(-lt * 7) * (float) Math.abs(Math.cos(lt * 26));
                spin = spin + (float) Math.sin(lt * 20) * 0.05F * (float) Math.exp(-lt * 5);
                if (!win() && k == LAND.length - 1) roll = 0.12F * Math.min(1, lt * 6);
            }
            if (win() && k == LAND.length - 1) { // the top mask lifts and trembles as it charges
                ry += easeIn(a) * 0.25F;
                staggered += (float) Math.sin(t * 60) * 0.03F * a;
            }
            float[] xy = screen(cam, staggered, ry);
            // rotate about the tower's base by the lean
            float dx = xy[0] - fulcrum[0], dy = xy[1] - fulcrum[1];
            float sp = (float) Math.cos(tilt), sn = (float) Math.sin(tilt);
            // The rotation happens in screen space about the tower's base. Because screen y points
            // down, the negative tilt of a bust turns the column counter-clockwise, toward the
            // left.
            float px = fulcrum[0] + dx * sp - dy * sn, py = fulcrum[1] + dx * sn + dy * sp;
            if (win() && k == LAND.length - 1 && a > 0) {
                // flush first so the effects layer over the lower masks
                c.flushItems();
                c.rays(px, py, 140 + a * 120, 18, t * 0.6F, 0xFFD84A, a * 0.7F);
                c.glow(px, py, 60 + a * 50, 0xFFCC33, a * 0.6F);
                // 10 sparks spiralling in from a wide ring onto the mask
                for (int s = 0; s < 10; s++) {
                    float v = prog(t, GLOW, 4.5F);
                    float ang = s / 10F * 6.283F + t * (2F + v * 7F);
                    float rad = lerp(150, 10, easeIn(v)) * pz;
                    c.glow(px + (float) Math.cos(ang) * rad, py + (float) Math.sin(ang) * rad * 0.7F, 12 + v * 8, s % 2 == 0 ? 0xFFD84A : 0xFFB21A, 0.8F);
                }
            }
            c.item(Props.model("tiki/" + (win() ? WIN_MASKS : BUST_MASKS)[k]), px, py, sc, spin, 0.12F, roll + tilt);
            if (win() && k == LAND.length - 1 && a > 0) {
                c.flushItems();
                c.glow(px, py, sc * 0.7F, 0xFFD84A, a * 0.55F * (0.8F + (float) Math.sin(t * 14) * 0.2F));
            }
        }
        // one expanding ring at the top of the tower on the pop
        if (win() && t >= POP && t < POP + 0.7F) {
            float[] ap = screen(cam, 0, 6.75F);
            c.rim(ap[0], ap[1], 20 + easeOut(prog(t, POP, POP + 0.7F)) * 220, 0xFFD84A, 1 - prog(t, POP, POP + 0.7F));
        }
    }

    /** The bust after the masks come loose: each mask drawn at its simulated position and spin. */
    private void tumbling(Canvas c, float t, float[] cam, float boxRotBase) {
        float sc = 69 * cam[0] * 1.10F;
        Body[] now = simulate(t);
        for (int i = 0; i < now.length; i++) {
            Body body = now[i];
            float[] xy = screen(cam, body.x(), body.y());
            // The rotation is multiplied by SG to match standing(), which draws roll +
            // SG·topAngle. This keeps rot = a0 continuous at DETACH.
            c.item(Props.model("tiki/" + BUST_MASKS[i]), xy[0], xy[1], sc, boxRotBase, 0.12F, SG * body.rot());
        }
    }
}
