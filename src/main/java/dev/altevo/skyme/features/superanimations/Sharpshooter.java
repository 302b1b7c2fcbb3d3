package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Particles;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * The Titanoboa cutscene: a seven-chamber revolver is loaded round by round
 * (with two extra-shot teases), then the snake's segments are shot one by one
 * through a scope. On a loss the last round jams, the scope fogs up and the
 * Titanoboa swims off.
 */
public final class Sharpshooter extends Cutscene {
    public static final String ID = "titanoboa";

    /** Times at which each chamber is loaded. The last load of each tease is an
     *  extra shot; on a loss the final one jams. */
    static final float[] LOADS = {0.55f, 0.8f, 1.05f, 1.3f, 1.55f, 2.35f, 3.05f};
    /**
     * Each tease is {appears, lands}. The landing time must be the very same float as a LOADS
     * entry, because revolver() and update() find teases by exact equality. Here 2.35f and 3.05f
     * are LOADS[5] and LOADS[6].
     */
    static final float[][] TEASE = {{1.75f, 2.35f}, {2.5f, 3.05f}};
    static final float FULL  = 3.1f;
    static final float SCOPE = 4f;   // scope opens on the lake
    static final float LAST  = 9.3f; // the final shot at the head
    static final float HERO  = 10.3f;
    // loss-only beats
    static final float FOG = 6.3f;   // the scope fogs up
    static final float CONSOLATION = 11.1f;

    // scope centre and radius in screen coords; LENS is the aperture's share of the scope frame texture
    private static final float SCX = 320f, SCY = 178f, SCR = 138f, LENS = 0.765625f;
    private static final float[] REV_LO = {1.99f, 1.99f, 3.74f};
    private static final float[] REV_HI = {14.01f, 14.01f, 12.01f};
    private static final float REV_SIZE = 190f;
    private static final float CHAMBER_R = 3.85f; // chamber ring in 0..16 px

    private static final float LAKE_X = -400f, LAKE_Y = -226f, LAKE_W = 800f, LAKE_H = 400f;
    private static final float SNAKE_Y = 66f, SEG_GAP = 74f, SEG_SIZE = 58f;
    private static final float JINK_X = 38f, JINK_Y = 30f;
    private static final float JINK = 0.16f;  // dodge lead-in before a shot
    private static final float SETTLE = 0.32f;  // aim settles this long before each shot

    private static final int[] SNAKE = {0x5FBF2A, 0xA8E83A, 0x3E8A1C};
    private static final int[] FIRE = {0xFF3A1A, 0xFFD84A, 0xFF8A1A};

    private static final Identifier SEGMENT = Props.tex("titanoboa/titanoboa_segment");
    private static final Identifier HEAD = Props.tex("titanoboa/titanoboa_head");

    record Shot(float t, boolean hit, int seg) {}

    private final DropItem drop;
    private final List<Shot> shots;

    public Sharpshooter(DropItem drop, Outcome outcome) {
        super(outcome);
        this.drop = drop;
        // The shot count matches the rounds loaded: seven on a win, six on a loss, since the
        // jammed round never counts. Times must rise in order and the last entry must sit at
        // exactly LAST, because fired(), aim() and the final-shot checks rely on both.
        this.shots = (outcome == Outcome.WIN) ? List.of(
                new Shot(4.70f, true, 0), new Shot(5.40f, false, 1),
                new Shot(6.10f, true, 1), new Shot(6.80f, true, 2),
                new Shot(7.50f, false, 3), new Shot(8.20f, true, 3),
                new Shot(LAST, true, 4)) : List.of(
                new Shot(4.70f, false, 0), new Shot(5.40f, true, 0),
                new Shot(6.10f, false, 1), new Shot(6.80f, false, 1),
                new Shot(7.50f, true, 1), new Shot(LAST, false, 4));
    }

    public DropItem drop() { return drop; }
    @Override public String id() { return ID; }
    @Override public String name() { return "Sharpshooter"; }
    @Override public float duration() { return outcome == Outcome.WIN ? 14.4f : 13.4f; }
    @Override public float shortAt() { return 2.4f; }
    @Override public String bustText() { return "JAMMED! The Titanoboa swam off"; }
    @Override public String bestDropName() { return outcome == Outcome.WIN ? drop.name() : null; }
    @Override public double bestDropCoins() { return outcome == Outcome.WIN ? drop.price() : 0; }

    private boolean win() { return outcome == Outcome.WIN; }

    /** reloads, cumulative */
    private int loaded(float t) {
        int n = 0;
        for (int i = 0; i < LOADS.length; i++)
            if (t >= LOADS[i] && (win() || i < LOADS.length - 1)) n++;
        return n;
    }

    /** on a loss, the last reload is the one that jams */
    private boolean jammed(int i) { return !win() && i == LOADS.length - 1; }

    /** cylinder spin: one chamber (2π/7) per load, plus a spin-in as it
     *  appears and a fast unwind as it pushes into the scope */
    private float spin(float t) {
        float s = 0;
        for (int i = 0; i < LOADS.length; i++) {
            if (jammed(i)) continue; // the jammed load doesn't turn the cylinder
            s += easeOut(prog(t, LOADS[i] + 0.02f, LOADS[i] + 0.20f));
        }
        // 0.8975979 is 2π/7, one chamber per load. The spin-in adds up to 6 rad that unwinds by t
        // = 0.45. The push subtracts up to 14 rad over the 0.45 s before SCOPE.
        return -s * 0.8975979f
                + (1 - easeBack(prog(t, 0f, 0.45f))) * 6f
                - easeIn(prog(t, SCOPE - 0.45f, SCOPE)) * 14f;
    }

    /** chamber center in 16px model space */
    private static float[] chamber(int i) {
        // Example: chamber 0 sits at (8, 4.15, 3.9), and each next one is 2π/7 further round.
        double a = i * Math.PI * 2 / 7; // seven chambers round the hub
        return new float[] {8f + CHAMBER_R * (float) Math.sin(a), 8f - CHAMBER_R * (float) Math.cos(a), 3.9f};
    }

    /** the revolver intro: chambers load one by one, with two extra-shot teases */
    private void revolver(Canvas c, float t) {
        float rise = easeBack(prog(t, 0f, 0.45f));
        float push = easeIn(prog(t, SCOPE - 0.45f, SCOPE));
        int loaded = loaded(t);

        // glow behind the cylinder, pulsing on the full load and growing as it pushes in
        float full = prog(t, FULL, FULL + 0.5f);
        float fx = SCX, fy = 168f;
        c.glow(fx, fy, 170 + push * 200, t > FULL ? 0xFFB04A : 0x5F8AFF,
                (0.25f + (float) Math.sin(full * Math.PI) * 0.3f) * (1 - push));
        // The ring burst is win-only; a loss shows JAMMED! at the same moment.
        if (t > FULL && full < 1 && win()) // ring burst on a full chamber
            c.rim(fx, fy, 90 + easeOut(full) * 200, 0xFFD84A, 1 - full);

        // The size stays at least 1% of REV_SIZE while the revolver rises in.
        float size = REV_SIZE * Math.max(0.01f, rise) * (1 + push * 2.2f);
        float roll = (float) Math.PI + (float) Math.sin(t * 0.9f) * 0.12f;
        float yaw = 0.10f + (float) Math.sin(t * 1.3f) * 0.08f; // sway
        float spin = (float) Math.PI + spin(t);
        Props.Placement pl = new Props.Placement(REV_LO, REV_HI, fx, fy, size, roll, yaw, spin);

        // the cylinder model for the current number of loaded chambers
        if (push < 0.98f) {
            // One model per count, 0..7. On a loss the highest used is 6.
            pl.draw(c, Props.model("titanoboa/revolver_cylinder_" + loaded));
            c.flushItems();
        }

        float[][] ch = new float[LOADS.length][];
        for (int i = 0; i < LOADS.length; i++) {
            float[] d = chamber(i);
            ch[i] = pl.project(d[0], d[1], d[2]);
        }

        for (int i = 0; i < LOADS.length; i++) {
            float lt = LOADS[i];
            float[] p = ch[i];
            // The jammed round flies on a parabola that peaks about 0.23 s in (120 / 520). It is
            // drawn for 1.2 s.
            if (jammed(i) && t >= lt && t < lt + 1.2f) {
                // the jammed round: thrown out of its chamber, tumbling
                float d = t - lt;
                float bx = p[0] + d * 190;
                float by = p[1] - 120 * d + 260 * d * d;
                c.item(Props.model("titanoboa/bullet"), bx, by, 40, d * 6, 0, 0.5f + d * 9);
                continue;
            }
            // A seated round is shown by the cylinder model, not drawn separately.
            if (t >= lt) continue;
            float[] tease = null;
            // Matched by exact float equality with the LOADS entry. A chamber with no matching
            // tease is drawn as a regular fly-in round.
            for (float[] tv : TEASE) if (tv[1] == lt) tease = tv;
            if (tease != null && t >= tease[0]) {
                // extra-shot round: hovers beside the cylinder, jiggles, then
                // drops into its chamber
                float b = prog(t, tease[0], tease[0] + 0.30f);
                // The round drops into its chamber during the last 0.14 s before its load time.
                // Until then it jiggles beside the cylinder.
                float burn = easeIn(prog(t, lt - 0.14f, lt));
                float gx = fx + 72, gy = fy - 112 + (float) Math.sin(t * 5) * 4;
                float jig = t < lt - 0.14f ? (float) Math.sin(t * 40) * 1.5f : 0;
                float x = lerp(gx, p[0], burn) + jig, y = lerp(gy, p[1], burn);
                c.glow(x, y, 36, 0xFFB52E, 0.5f * b);
                c.item(Props.model("titanoboa/bullet"), x, y,
                        44 * Math.max(0.01f, easeBack(b)) * (1.15f - burn * 0.55f), (1 - burn) * t * 4, 0, lerp(0.5f, 0, burn));
            } else if (tease == null && t >= lt - 0.22f) {
                // regular round: flies in from the upper right and seats in its chamber
                float f = easeIn(prog(t, lt - 0.22f, lt));
                c.item(Props.model("titanoboa/bullet"), lerp(fx + 150, p[0], f), lerp(fy - 150, p[1], f),
                        lerp(40f, 26f, f), 0, 0, lerp(0.9f, 0, f));
            }
        }
        c.flushItems();

        // flash on each chamber as it loads
        for (int i = 0; i < LOADS.length; i++) {
            float lt = LOADS[i];
            if (t < lt || t >= lt + 0.35f) continue;
            c.glow(ch[i][0], ch[i][1], jammed(i) ? 40 : 26, jammed(i) ? 0xFFFFFF : 0xFFB04A,
                    0.7f * (1 - prog(t, lt, lt + 0.35f)));
        }

        // shots counter, pulsing on each load
        float counterA = rise * (1 - push);
        // Indexing by loaded - 1 relies on LOADS being in ascending order. The counter pulses to
        // 1.35x and settles within 0.2 s of each load.
        float hit = loaded > 0 ? 1 + (1 - prog(t, LOADS[loaded - 1], LOADS[loaded - 1] + 0.2f)) * 0.35f : 1;
        // Turns amber from the sixth load, the first extra shot.
        c.text(String.valueOf(loaded), SCX, 296, 34 * hit, loaded >= 6 ? 0xFFB52E : 0xFFFFFF,
                Canvas.Align.CENTER, counterA, true);
        c.text("SHOTS", SCX, 322, 11, 0xC8D0E0, Canvas.Align.CENTER, counterA, true);

        // The title is fully faded by the time the first tease appears.
        float teasePct = TEASE[0][0];
        c.text("TITANOBOA", SCX, 28, 24, 0xC8D4E8, Canvas.Align.CENTER,
                prog(t, 0.1f, 0.4f) * (1 - prog(t, teasePct - 0.2f, teasePct)), true);
        for (float[] tv : TEASE) {
            // On a loss the second tease is refused. Its text vanishes within 0.08 s of its load
            // time and no "+1" rises.
            boolean rejected = !win() && tv == TEASE[1];
            float a = prog(t, tv[0], tv[0] + 0.15f) * (rejected
                    ? (1 - prog(t, tv[1], tv[1] + 0.08f)) : (1 - prog(t, tv[1] + 0.25f, tv[1] + 0.4f)));
            float sp = t < tv[1] ? (float) Math.sin(t * 30) * 1.5f : 0;
            c.text("EXTRA SHOT?", SCX + sp, 28, 22 * easeBack(prog(t, tv[0], tv[0] + 0.25f)),
                    0xFFB52E, Canvas.Align.CENTER, a, true);
            if (!rejected && t > tv[1] && t < tv[1] + 0.6f)
                c.text("+1", SCX + 70, 100 - (t - tv[1]) * 30, 20, 0xFFD84A,
                        Canvas.Align.CENTER, 1 - prog(t, tv[1] + 0.3f, tv[1] + 0.6f), true);
        }
        if (t > FULL && win()) // full-chamber banner
            c.rainbow("FULL CHAMBER!", SCX, 28, 24 * easeBack(prog(t, FULL, FULL + 0.3f)), t,
                    1 - prog(t, FULL + 0.5f, FULL + 0.75f));

        if (t > FULL && !win()) {
            float ja = 1 - prog(t, FULL + 0.5f, FULL + 0.75f);
            c.text("JAMMED!", SCX + (float) Math.sin(t * 40) * 2 * (1 - prog(t, FULL, FULL + 0.3f)), 28,
                    26 * easeBack(prog(t, FULL, FULL + 0.3f)), 0xFF4A3A, Canvas.Align.CENTER, ja, true);
            c.text("Close enough…", SCX, 50, 10, 0xC8D0E0, Canvas.Align.CENTER,
                    prog(t, FULL + 0.15f, 3.4f) * ja, false);
        }
        // white flash as the scope opens
        if (t > SCOPE - 0.15f && t < SCOPE + 0.2f)
            c.glow(SCX, SCY, 420, 0xFFFFFF, 0.5f * (1 - Math.abs(t - (SCOPE - 0.05f)) / 0.25f));
    }

    // -- the lake (world space) ----

    private float[] segPos(int seg, float t) {
        float[] b = segBase(seg, t);
        float[] j = jink(seg, t, -1);
        b[0] += j[0]; b[1] += j[1];
        // She moves 460 units right between 9.45 and 10.6.
        if (!win()) b[0] += easeIn(prog(t, LAST + 0.15f, HERO + 0.3f)) * 460; // on a loss she swims off to the right
        return b;
    }

    /** swimming position of a segment, without dodges */
    private float[] segBase(int seg, float t) {
        float drift = (float) Math.sin(t * 0.7f) * 60;
        float y = SNAKE_Y + (float) Math.sin(t * 3 + seg * 0.8f) * 5
                + (float) Math.sin(t * 2 + seg * 0.9f) * 4;
        // She sinks 40 units between 9.9 and 10.6, the same window as the size shrink in world().
        if (!win()) y += easeIn(prog(t, 9.9f, HERO + 0.3f)) * 40; // on a loss: sinks away
        // Segment 2 is centred, so the five segments sit at -148..+148 around the drift.
        return new float[] {drift + (seg - 2) * SEG_GAP, y};
    }

    /** per-shot dodge: a missed segment heaves aside just before the shot and
     *  settles back afterwards, except after the final shot. */
    private float dodge(Shot s, float t) {
        // The heave starts 0.16 s before the shot, fully out 0.02 s before it. The recovery runs
        // from 0.12 to 0.42 s after.
        float up = easeOut(prog(t, s.t() - JINK, s.t() - 0.02f));
        // The final shot is found by exact equality with LAST, which the last Shot in the
        // constructor uses.
        if (s.t() == LAST) return up; // final shot: no recovery
        return up * (1 - easeInOut(prog(t, s.t() + 0.12f, s.t() + 0.42f)));
    }

    /** combined dodge offset of a segment from all missed shots, skipping shot {@code except} */
    private float[] jink(int seg, float t, int except) {
        float jx = 0, jy = 0;
        for (int j = 0; j < shots.size(); j++) {
            Shot s = shots.get(j);
            if (s.hit() || j == except) continue;
            float d = dodge(s, t);
            if (d <= 0) continue;
            int dist = Math.abs(seg - s.seg());
            // The dodge spreads to neighbours at 1, 0.6, 0.3 and 0.12 by distance.
            float fade = dist == 0 ? 1 : dist == 1 ? 0.6f : dist == 2 ? 0.3f : 0.12f;
            // The side alternates with the shot's index. Only the targeted segment also moves
            // down.
            jx += (j % 2 == 0 ? 1 : -1) * JINK_X * fade * d;
            if (dist == 0) jy += JINK_Y * d;
        }
        return new float[] {jx, jy};
    }

    /** strongest dodge of a segment, 0..1 */
    private float ducked(int seg, float t) {
        float m = 0;
        for (Shot s : shots) if (!s.hit() && s.seg() == seg) m = Math.max(m, dodge(s, t));
        return m;
    }

    private int fired(float t) {
        int n = 0;
        for (Shot s : shots) if (t >= s.t()) n++;
        return n;
    }

    private boolean dead(int seg, float t) {
        for (Shot s : shots) if (s.hit() && s.seg() == seg && t >= s.t() + 0.12f) return true;
        return false;
    }

    private float[] track(int idx, float t) {
        Shot s = shots.get(idx);
        float[] b = segBase(s.seg(), t);
        // The shot's own dodge is left out, so the aim goes to where the segment would be without
        // it. The missed segment then heaves away from that point. Dodges from other shots are
        // still included.
        float[] j = jink(s.seg(), t, idx); // a shot never dodges itself
        return new float[] {b[0] + j[0], b[1] + j[1]};
    }

    /**
     * This is frozen at the shot's own time. Splashes and the next swing both start from it, so it
     * stays put while the segment keeps moving.
     */
    private float[] shotPoint(int idx) { return track(idx, shots.get(idx).t()); }

    // -- camera: swings, tracks, and zooms through each shot (world space) ---

    private float zoom(float t) {
        // Zooms from 1x to 1.55x between 8.45 s and LAST, closing in on the final shot.
        float in = easeInOut(prog(t, SCOPE + 4.45f, LAST));
        return 1 + in * 0.55f;
    }

    static float easeInOut(float x) {
        return x < 0.5f ? 4 * x * x * x : 1 - (float) Math.pow(-2 * x + 2, 3) / 2;
    }

    /** camera aim as a world point: swings from the previous shot to the next
     *  target, swaying while it moves, with a recoil kick after each shot */
    private float[] aim(float t) {
        int f = fired(t);
        float x, y, rec;
        // After the final shot the aim holds on that shot's point. A slow sway of up to half
        // strength grows in between LAST + 0.3 and HERO.
        if (f >= shots.size()) {
            float[] l = shotPoint(shots.size() - 1);
            x = l[0]; y = l[1];
            rec = prog(t, LAST + 0.3f, HERO) * 0.5f;
        } else {
            // Example: shots at 4.70 and 5.40 give a swing from 4.82 to 5.08, then 0.32 s held on
            // target. The first swing runs from SCOPE to 4.38.
            float t0 = f == 0 ? SCOPE : shots.get(f - 1).t() + 0.12f; // start of the swing
            float t1 = shots.get(f).t() - SETTLE;                      // on target before the shot
            float[] a = f == 0 ? opening(t) : shotPoint(f - 1);
            float[] b = track(f, t);
            float s = easeInOut(prog(t, t0, t1));
            x = lerp(a[0], b[0], s);
            y = lerp(a[1], b[1], s);
            // Sway is strongest mid-swing, so the aim rests on the target at the swing's ends.
            rec = (float) Math.sin(Math.PI * prog(t, t0, t1)); // sway while moving
        }
        float fx = x + (float) Math.sin(t * 1.7f) * 22 * rec;
        float fy = y + (float) Math.cos(t * 1.3f) * 14 * rec;
        if (f > 0) { // recoil kick right after the last shot
            float k = t - shots.get(f - 1).t();
            // The kick reaches its peak 0.04 s after the shot and is gone by 0.34 s. Squaring it
            // sharpens the kick, which lifts the aim point by up to 26 units.
            rec = prog(k, 0, 0.04f) * (1 - prog(k, 0.04f, 0.34f));
        } else rec = 0;
        return new float[] {fx, fy - rec * rec * 26};
    }

    /** starting aim, above and left of the middle segment */
    private float[] opening(float t) {
        float[] b = segBase(2, t);
        return new float[] {b[0] - 20, b[1] - 70};
    }

    /** world point -> screen px through the zoomed camera */
    private float[] onStage(float wx, float wy, float t) {
        float[] a = aim(t); float z = zoom(t);
        return new float[] {SCX + (wx - a[0]) * z, SCY + (wy - a[1]) * z};
    }

    // -- the scope ---------------------------------------------------------

    /** scope radius: opens at SCOPE, closes after the final shot (later on a loss) */
    private float scopeRadius(float t) {
        // The scope closes between 10.0 and 10.3 on a win. On a loss it closes between 10.7 and
        // 11.0, after the swim-off.
        float in = win() ? prog(t, LAST + 0.7f, LAST + 1.0f) : prog(t, HERO + 0.4f, HERO + 0.7f);
        return SCR * easeBack(prog(t, SCOPE, SCOPE + 0.35f)) * (1 - easeIn(in));
    }

    /** the lake through the scope, then the fog, the frame and the hud */
    private void scope(Canvas c, float t) {
        float r = scopeRadius(t);
        if (r <= 1) return;
        float[] a = aim(t); float z = zoom(t);

        // the world through the camera; items are flushed before anything is drawn on top
        c.push();
        c.translate(SCX - a[0] * z, SCY - a[1] * z);
        c.scale(z, z);
        world(c, t);
        c.pop();
        c.flushItems();
        if (!win()) { // the scope fogs up for a while
            // Example: the fog comes in from 6.3 to 6.9, holds, then clears from 7.9 to 8.4.
            float fog = prog(t, FOG, FOG + 0.6f) * (1 - prog(t, FOG + 1.6f, FOG + 2.1f));
            if (fog > 0) {
                c.glow(SCX, SCY, r * 1.2f, 0xE8F4FF, fog * 0.7f);
                c.rect(SCX - r, SCY - r, 2 * r, 2 * r, 0xC8D8E0, fog * 0.45f);
            }
        }
        overlay(c, t, r);
        hud(c, t, r);
    }

    /** the lake, the snake, splashes and the explosion */
    private void world(Canvas c, float t) {
        c.rect(LAKE_X - 400, LAKE_Y - 400, LAKE_W + 800, 402, 0x4E365F, 1); // fill above the backdrop
        c.rect(LAKE_X - 400, LAKE_Y + LAKE_H - 2, LAKE_W + 800, 400, 0x1E5A72, 1); // water below the backdrop
        c.rect(LAKE_X - 400, LAKE_Y - 2, 402, LAKE_H + 4, 0x4E365F, 1); // fill left of the backdrop
        c.image(Props.tex("titanoboa/lake_backdrop"), 128, 64, 0, 0, 128, 64, LAKE_X, LAKE_Y, LAKE_W, LAKE_H, 0xFFFFFF, 1, false);
        c.rect(LAKE_X + LAKE_W - 2, LAKE_Y - 2, 402, LAKE_H + 4, 0x4E365F, 1); // fill right of the backdrop
        c.glow(156.25f, -113.5f, 120, 0xFFB070, 0.45f); // warm sun glow
        for (int i = 0; i < 26; i++) { // shimmer on the water
            float rx = (ChoppingBlock.h(i, 1) - 0.5f) * 700 + 40;
            float ry = 20 + ChoppingBlock.h(i, 2) * 150;
            c.rect(rx, ry, 18 + ChoppingBlock.h(i, 3) * 50, 2, i % 3 == 0 ? 0xFF6AA0 : 0xFF9A5A,
                    0.3f + (float) Math.sin(t * 4 + i * 1.7f) * 0.2f);
        }
        // the five segments; a hit one vanishes shortly after its shot, the
        // head after the final shot on a win
        for (int i = 0; i < 5; i++) {
            Shot hit = null;
            for (Shot s : shots) if (s.hit() && s.seg() == i) hit = s;
            // A hit segment vanishes 0.14 s after its shot, at the end of its flinch. Pips cross
            // out a little earlier, at 0.12 s.
            if (hit != null && t >= hit.t() + 0.14f) continue;
            if (i == 4 && win() && t >= LAST) continue;
            float[] p = segPos(i, t);
            float flinch = hit != null ? (float) Math.sin(prog(t, hit.t(), hit.t() + 0.14f) * Math.PI) * 0.3f : 0;
            float sinkAmt = win() ? 0 : easeIn(prog(t, 9.9f, HERO + 0.3f));
            // The head is drawn 15% larger. Sinking halves the size, and a dodge shrinks it by up
            // to 15%.
            float size = (i == 4 ? SEG_SIZE * 1.15f : SEG_SIZE) * (1 + flinch) * (1 - sinkAmt * 0.5f) * (1 - ducked(i, t) * 0.15f);
            // water ring under each segment, fading as she sinks
            c.push();
            c.translate(p[0], p[1] + size * 0.32f);
            c.scale(1, 0.3f);
            c.rim(0, 0, size * 0.75f, 0xEAF8FF, 0.6f * (1 - sinkAmt));
            c.pop();
            // the pitch tips her under as she sinks
            c.item(Props.model(i == 4 ? "titanoboa/titanoboa_head" : "titanoboa/titanoboa_segment"), p[0], p[1],
                    size, (float) Math.PI + (float) Math.sin(t * 2 + i) * 0.2f - 0.35f, 0.18f - sinkAmt * 1.2f, 0);
        }
        c.flushItems();
        // missed shots splash into the water
        for (int i = 0; i < shots.size(); i++) {
            Shot s = shots.get(i);
            float age = t - s.t();
            // Each missed shot splashes for 1.2 s, 14 units below the aimed point.
            if (age < 0 || s.hit() || age >= 1.2f) continue;
            float[] p = shotPoint(i);
            splash(c, p[0], p[1] + 14, age);
        }
        if (win() && t >= LAST) {
            explosion(c, t - LAST, segPos(4, t)); // the head blows up
        }
    }

    /** the miss: water column, ripple and droplets. Age in seconds after impact. */
    private static void splash(Canvas c, float x, float y, float age) {
        float rise = easeOut(prog(age, 0, 0.3f)) * (1 - easeIn(prog(age, 0.35f, 1.0f)));
        float w = 14 * (1 + age * 0.6f);
        c.rect(x - w / 2, y - rise * 60, w, rise * 60, 0x9FE0F0, 0.7f * (1 - prog(age, 0.4f, 1.0f)));
        c.push(); // flattened ripple ring
        c.translate(x, y); c.scale(1, 0.3f);
        c.rim(0, 0, 12 + age * 40, 0xEAF8FF, 0.8f * (1 - prog(age, 0, 1.2f)));
        c.pop();
        for (int i = 0; i < 12; i++) { // droplets arcing up and out
            // Droplets fly up with their own speed minus 380·age². Example: a speed of 110 drops
            // back below the surface (dy under -4) at about 0.30 s.
            float dx = (ChoppingBlock.h(i, 7) - 0.5f) * 120, dy = (110 + ChoppingBlock.h(i, 8) * 120) * age - 380 * age * age;
            if (dy < -4) continue; // fallen back below the surface
            c.rect(x + dx * age - 2, y - dy - 2, 4, 4, 0xEAF8FF, 0.9f);
        }
    }

    /** the kill: fire glows, then three animated blast sprites */
    private static void explosion(Canvas c, float age, float[] p) {
        for (int i = 0; i < 6 && age <= 1.1f; i++) {
            // i % 3 scales the spread by 0, 1 or 2, so glows 0 and 3 stay on the centre.
            float a = i * 2.1f, r = 18 * age * (i % 3);
            c.glow(p[0] + (float) Math.cos(a) * r, p[1] - 10 + (float) Math.sin(a) * 14 * age * (i % 3),
                    (1.1f + i % 4 * 0.3f) * easeOut(prog(age, 0, 0.35f)) * 60, FIRE[i % 3],
                    (1 - prog(age, 0.25f, 1.1f)) * 0.5f);
        }
        float[][] frames = {{0, 0, 2.6f}, {-26, -14, 1.7f}, {28, -22, 1.5f}}; // offset x, offset y, scale
        for (int fr = 0; fr < frames.length; fr++) {
            // With three blasts the last one ends at 1.24 s.
            float ft = age - fr * 0.12f; // each blast starts 0.12s after the previous
            // 8 frames at 8 fps, so each blast plays for 1 s. Frame idx is the 32-px cell at idx *
            // 32 in the 256-px-wide sheet.
            int idx = (int) Math.floor(ft * 8);
            if (ft < 0 || idx >= 8) continue;
            float size = frames[fr][2] * 40 * (0.8f + prog(ft, 0, 0.3f) * 0.3f);
            float fx = p[0] + frames[fr][0], fy = p[1] - 16 + frames[fr][1];
            c.image(Props.tex("titanoboa/explosion"), 256, 32, idx * 32, 0, 32, 32, fx - size / 2, fy - size / 2, size, size, 0xFFFFFF, 1, false);
            // emissive layer on top
            c.image(Props.tex("titanoboa/explosion_e"), 256, 32, idx * 32, 0, 32, 32, fx - size / 2, fy - size / 2, size, size, 0xFFFFFF, 0.8f, true);
        }
    }

    /** dark surround, aperture rim and the scope frame */
    private static void overlay(Canvas c, float t, float r) {
        // frame size such that its aperture matches the scope radius
        float d = 2 * r / LENS, L = SCX - d / 2, T = SCY - d / 2;
        int dark = 0x03050A;
        // dark bands around the frame, overlapping it by half a pixel
        c.rect(-400, -300, 1440, T - (-300) + 0.5f, dark, 0.97f);
        c.rect(-400, T + d - 0.5f, 1440, 360 + 300, dark, 0.97f);
        c.rect(-400, T, L - (-400) + 0.5f, d, dark, 0.97f);
        c.rect(L + d - 0.5f, T, 1040, d, dark, 0.97f);
        c.push();
        c.translate(SCX, SCY);
        c.rim(0, 0, r, 0x000A1E, 0.45f);
        c.pop();
        c.image(Props.tex("titanoboa/scope_frame"), 128, 128, 0, 0, 128, 128, L, T, d, d, 0xFFFFFF, 1, false);
    }

    /** readouts around the aperture: segment pips, ammo, banners, hit/miss */
    private void hud(Canvas c, float t, float r) {
        if (r <= 20) return;
        float out = win() ? prog(t, LAST + 0.7f, LAST + 1.0f) : prog(t, HERO + 0.4f, HERO + 0.7f);
        float a = prog(t, SCOPE + 0.2f, SCOPE + 0.5f) * (1 - out);
        // segment pips: dead segments are crossed out, the next target is highlighted
        int nf = fired(t);
        // Clamped so shots.get stays in range once every shot is fired. The highlight is then
        // turned off by the nf < shots.size() check.
        int tracking = Math.min(nf, shots.size() - 1);
        float px = 255f;
        for (int i = 0; i < 5; i++) {
            boolean dead = dead(i, t);
            float x = px + i * 26, y = 10;
            c.rect(x - 1.5f, y - 1.5f, 25, 25, (!dead && i == shots.get(tracking).seg() && nf < shots.size()) ? 0xFFB52E : 0, a);
            if (dead) {
                c.rect(x, y, 22, 22, 0x2A0A0A, a);
                c.text("✖", x + 11, y + 12, 16, 0xFF3A3A, Canvas.Align.CENTER, a, true);
            } else c.image(i == 4 ? HEAD : SEGMENT, 64, 64, 8, 8, 8, 8, x, y, 22, 22, 0xFFFFFF, a, false);
        }
        int left = shots.size() - nf;
        c.image(Props.tex("titanoboa/bullet"), 16, 16, 0, 0, 16, 16, 478, 80, 18, 18, 0xFFFFFF, a, false);
        c.text("×" + left, 498, 90, 20, left <= 1 ? 0xFF5A5A : 0xFFFFFF, Canvas.Align.LEFT, a, true);
        // once the four body segments are down, only the head is left
        int headDown = 0;
        // Only the win schedule hits all four body segments, so this banner shows only on a win.
        for (Shot s : shots)
            if (s.hit() && s.seg() < 4 && t >= s.t()) headDown++;
        // It shows from 8.2 s, 1.1 s before LAST. Its fade-out end (8.9) and the LAST SHOT window
        // (8.75–9.35) are absolute times that line up with LAST = 9.3 and do not follow it if LAST
        // moves.
        if (headDown >= 4 && t > LAST - 1.1f && t < LAST)
            c.text("THE HEAD LEFT", SCX, 98, 18, 0xFF3A3A, Canvas.Align.CENTER,
                    prog(t, LAST - 1.0f, LAST - 0.8f) * (1 - prog(t, LAST - 0.6f, 8.9f)), true);
        // announce the final shot
        if (t > 8.75f && t < 9.35f)
            c.text("LAST SHOT", SCX, 98, 20 * (1 + (float) Math.sin(t * 14) * 0.04f), 0xFF3A3A, Canvas.Align.CENTER,
                    prog(t, 8.75f, 8.9f), true);
        // hit/miss verdict after each shot
        for (Shot s : shots) {
            float age = t - s.t();
            // Verdicts show for 0.7 s.
            if (age < 0 || age >= 0.7f || s.t() == LAST) continue; // the final shot gets the explosion instead
            float k = easeBack(prog(age, 0, 0.2f)), fade = 1 - prog(age, 0.45f, 0.7f);
            if (s.hit()) c.text("HIT!", 396, 140 - age * 12, 22 * k, 0xFF5A2A, Canvas.Align.CENTER, fade, true);
            else c.text("MISS", 396, 140 - age * 12, 16 * k, 0xCFE8FF, Canvas.Align.CENTER, fade, true);
        }
        // loss-only banners
        if (!win() && t > 6.4f && t < 7.4f)
            c.text("FOGGED UP!", SCX, 98, 18, 0xE8F4FF, Canvas.Align.CENTER,
                    prog(t, 6.4f, 6.55f) * (1 - prog(t, 7.2f, 7.4f)), true);
        if (!win() && t > LAST + 0.3f)
            c.text("It swam off!", SCX, 118, 17, 0xFF9A9A, Canvas.Align.CENTER,
                    prog(t, LAST + 0.3f, LAST + 0.6f) * (1 - out), true);
    }

    // -- cues --------------------------------------------------------------

    @Override
    public void update(float t, float dt) {
        for (int i = 0; i < LOADS.length; i++) {
            float lt = LOADS[i];
            // Exact float match against the tease landing times, as in revolver().
            boolean tease = lt == TEASE[0][1] || lt == TEASE[1][1];
            // The jammed load gets no load cue; the "jam" clang plays 0.01 s after it instead.
            if (!jammed(i))
                cue(t, lt, "load" + i, () -> {
                    SceneSfx.load(tease);
                    SuperAnimations.shake(tease ? 0.2f : 0.06f);
                    if (tease) particles.burst(SCX, 110, 16, new int[]{0xFFD84A, 0xFFFFFF}, 160, 0.5f, 3.0f, 200, Particles.Shape.SPARK);
                });
        }
        cue(t, TEASE[0][0], "tease0", SceneSfx::tease);
        cue(t, TEASE[1][0], "tease1", SceneSfx::tease);
        cue(t, FULL, "full", () -> {
            Sfx.fanfare();
            particles.burst(SCX, 168, 30, new int[]{0xFFD84A, 0xFF9A2A, 0xFFFFFF}, 260, 1.0f, 3.0f, 60, Particles.Shape.STAR);
        });
        cue(t, FULL + 0.45f, "out", Sfx::whoosh);
        cue(t, LAST - 1.0f, "lastShot", SceneSfx::charge); // build-up before the final shot
        for (int i = 0; i < shots.size(); i++) {
            Shot s = shots.get(i);
            cue(t, s.t(), "shot" + i, () -> {
                SceneSfx.shot(); SuperAnimations.shake(s.t() == LAST ? 0.5f : 0.22f);
                // Uses segPos, which includes the target's own dodge, so particles burst on the
                // segment rather than at the aimed point.
                float[] sc = onStage(segPos(s.seg(), s.t())[0], segPos(s.seg(), s.t())[1], s.t());
                float px = sc[0], py = sc[1];
                if (s.hit()) {
                    if (s.t() != LAST) SceneSfx.hit(); // the final hit gets the boom instead
                    particles.burst(px, py, s.t() == LAST ? 30 : 16, SNAKE, 220, 1.1f, 3.4f, 420, Particles.Shape.CHUNK);
                } else SceneSfx.miss();
            });
        }
        if (win()) {
            cue(t, LAST + 0.02f, "boom", () -> {
                Sfx.boom();
                float[] c = onStage(segPos(4, t)[0], segPos(4, t)[1], t);
                particles.burst(c[0], c[1], 50, FIRE, 320, 1.2f, 3.6f, 60, Particles.Shape.SPARK);
            });
            cue(t, HERO, "hero", () -> { SceneSfx.reveal();
                particles.burst(SCX, 150, 40, new int[]{0x3FFFD0, 0xFFFFFF, 0x5FD3FF}, 280, 1.3f, 3.4f, 60, Particles.Shape.STAR); });
            // On average about 12 sparks a second while dt·12 stays below 1.
            if (t > HERO && particles.random().nextFloat() < dt * 12) // sparks rising under the reveal
                particles.rise(SCX, 330, 1, new int[]{0x3FFFD0, 0xFFFFFF}, 400, 70, 1.8f, 2.5f, Particles.Shape.SPARK);
        } else {
            cue(t, LOADS[LOADS.length - 1] + 0.01f, "jam", SceneSfx::clang);
            cue(t, FOG, "fog", () -> SceneSfx.splash(0.3f));
            cue(t, LAST + 0.4f, "bust", Sfx::bust);
            cue(t, CONSOLATION, "consolation", SceneSfx::plop);
        }
    }

    // -- draw --------------------------------------------------------------

    @Override
    public void render(Canvas c, float t) {
        c.backdrop(0.92f * prog(t, 0f, 0.4f), t < SCOPE ? 0x030A16 : 0x02121A); // darker once the scope is up
        // the revolver intro, overlapping the scope briefly
        if (t < SCOPE + 0.05f) revolver(c, t);
        if (t >= SCOPE) scope(c, t);
        if (win() && t > HERO) { // flash, then the drop reveal
            c.glow(SCX, 150, 420, 0xFFFFFF,
                    0.7f * (1 - prog(t, HERO, HERO + 0.5f)));
            Pieces.finale(c, t, HERO, drop, 150);
        }
        if (!win() && t > CONSOLATION) {
            float ride = prog(t, CONSOLATION, CONSOLATION + 0.4f);
            // The drop slides in from 90 units above over 0.35 s.
            float slip = (1 - easeOut(prog(t, CONSOLATION, CONSOLATION + 0.35f))) * -90; // drops in from above
            // Fades in from 10.8 s until CONSOLATION.
            c.text("Oops…", SCX, 72, 24, 0xE8F4FF, Canvas.Align.CENTER, prog(t, HERO + 0.5f, CONSOLATION), true);
            c.glow(SCX, 170, 60, drop.rarityColor(), 0.35f * ride);
            c.item(drop.stack(), SCX, 170 + slip + (float) Math.sin(t * 2) * 3, 60 * easeBack(ride), (float) Math.sin(t * 1.5f) * 0.5f, 0, 0);
            c.flushItems();
            c.text(drop.name(), SCX, 222, 15, drop.rarityColor(), Canvas.Align.CENTER,
                    prog(t, CONSOLATION + 0.2f, CONSOLATION + 0.5f), true);
            c.text("The Titanoboa swam off with its rare drops", SCX, 242, 10, 0xBCD4E8, prog(t, CONSOLATION + 0.4f, CONSOLATION + 0.7f));
        }
    }
}
