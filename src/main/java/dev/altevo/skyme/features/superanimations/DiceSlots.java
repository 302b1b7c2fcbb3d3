/*
 * Plays a slot-machine cutscene in which three reels spin and land on a dealt number, all driven
 * by the elapsed time t. The constructor fixes the outcome, the number of faces on the strip, each
 * reel's stop time and the coin payout. update fires timed sounds and particles through cue, and
 * render draws the backdrop, rig, reels, bulbs and captions from the same t. reelAngle is the
 * shared motion curve that faceAt, reelSpeed and reel all derive from. place(t) supplies the
 * machine matrix for both drawing and particle positions, and lastTick is the one piece of state
 * that changes as frames run.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.ModelLayer;
import dev.altevo.skyme.features.superanimations.render.Particles;
import dev.altevo.skyme.features.superanimations.render.Rig;
import dev.altevo.skyme.features.superanimations.render.Sprites;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Dice Slots: three reels spin, stop one by one and land the dealt number.
 * A six or seven is a win, and a six pays coins. The machine is drawn in 3D
 * from the resource-pack textures.
 */
public final class DiceSlots extends Cutscene {

    public static final String ID = "dice";

    /**
     * Face each reel starts on; reelAngle spins away from its angle.
     */
    private static final int[] START = {3, 2, 6};
    private static final float CX = 320f;
    private static final float CY = 172f;
    private static final float SCALE = 7.6f;
    /**
     * Seconds after the last stop time before the third reel jams on a bust; update, render and
     * bulbs all offset from it.
     */
    private static final float JAM = 0.15f;
    /**
     * Model-space x of each reel window's centre; a window spans 2.6 units either side of it.
     */
    private static final float[] REEL_X = {2f, 8f, 14f};

    private static final Identifier REEL = Sprites.tex("dice/reel_strip");
    private static final Identifier SEVEN = Sprites.tex("dice/symbol_lucky_seven");
    private static final Identifier BULB = Sprites.tex("dice/marquee_bulb");
    private static final Identifier[] SYMBOLS = {
            Sprites.tex("dice/symbol_cherry"),
            Sprites.tex("dice/symbol_bell"),
            Sprites.tex("dice/symbol_diamond"),
            Sprites.tex("dice/symbol_lucky_seven")
    };
    /**
     * Screen positions of the floating symbols, matched by index to SYMBOLS.
     */
    private static final float[][] SYMBOL_POS =
            {{150f, 110f}, {162f, 210f}, {490f, 106f}, {480f, 206f}};

    /**
     * Only the lever part is given an angle when drawn (see render).
     */
    private static final Rig MACHINE = new Rig()
            .part("cabinet", "dice/slot_machine_cabinet", 8f, 0f, 10f, 'y', null)
            .part("lever", "dice/slot_machine_lever", 21.5f, 7f, 7.5f, 'x', null);

    /**
     * Bulb positions are computed once and projected through the pose each frame.
     */
    private static final float[][] BULBS = bulbs();

    private final boolean highClass;
    private final int number;
    private final String hearts;
    private final int faces;
    /**
     * Seconds at which each reel stops; on a win the third stop moves from 2.95 to 3.75 so the
     * last reel spins longer.
     */
    private final float[] stops;
    private final double coins;
    private final ItemStack dice;
    /**
     * Starts at -1 so the first tick always sounds; both tick loops in update share it.
     */
    private int lastTick = -1;

    /** number is the dealt face, clamped to 1-7. */
    public DiceSlots(boolean highClass, int number, String hearts) {
        // The outcome is decided from the raw number before clamping, so 9 still wins and is shown
        // as 7, while 0 busts and is shown as 1.
        super(number >= 6 ? Outcome.WIN : Outcome.BUST);
        this.highClass = highClass;
        this.number = Math.clamp(number, 1, 7);
        this.hearts = hearts;
        // The seven only sits on the reels for a high class table or a rolled 7.
        this.faces = (this.number == 7 || highClass) ? 7 : 6;
        this.stops = outcome == Outcome.WIN
                ? new float[] {1.75f, 2.35f, 3.75f}
                : new float[] {1.75f, 2.35f, 2.95f};
        // Only a six pays coins; a winning seven pays 0 and shows the hearts bonus instead.
        this.coins = this.number == 6 ? (highClass ? 100_000_000 : 15_000_000) : 0;
        this.dice = Drops.stack(
                highClass ? "HIGH_CLASS_ARCHFIEND_DICE" : "ARCHFIEND_DICE",
                highClass ? "High Class Archfiend Dice" : "Archfiend Dice");
    }

    /**
     * Builds 38 points: two rows of 11 at heights 27.6 and 22.4, with x stepping 1.8 from -0.5 to
     * 17.5, plus two side columns of 8 at x -1.5 and 16.5.
     */
    private static float[][] bulbs() {
        float[][] out = new float[38][];
        int n = 0;
        for (int k = 0; k < 11; k++) out[n++] = new float[] {-0.5f + k * 1.8f, 27.6f, 3.4f};
        for (int k = 0; k < 11; k++) out[n++] = new float[] {-0.5f + k * 1.8f, 22.4f, 3.4f};
        for (int k = 0; k < 8; k++) {
            out[n++] = new float[] {-1.5f, 2f + k * 2.7f, 2.8f};
            out[n++] = new float[] {16.5f, 2f + k * 2.7f, 2.8f};
        }
        return out;
    }

    @Override public String id() { return ID; }
    @Override public String name() { return "Dice Slots"; }
    @Override public float duration() { return outcome == Outcome.WIN ? 8.6f : 6.0f; }
    @Override public float shortAt() { return 2.6f; }
    @Override public String bustText() { return "Rolled a " + number + " · Bonus " + hearts + " ❤"; }
    @Override public String bestDropName() { return number == 6 ? "+" + coins(coins) + " coins" : "Rolled a " + number; }
    @Override public double bestDropCoins() { return coins; }

    public int number() { return number; }
    public double coins() { return coins; }
    public boolean highClass() { return highClass; }

    private String diceName() {
        return highClass ? "High Class Archfiend Dice" : "Archfiend Dice";
    }

    private float faceAngle(int face) {
        // Face 1 sits at angle 0; with 6 faces, face 4 is at (3/6)·2π = π.
        return (float) ((face - 1) / (double) faces * Math.PI * 2);
    }

    /** Angle of a reel's strip at time t; it comes to rest on face {@code number}. */
    float reelAngle(int reel, float t) {
        boolean win = outcome == Outcome.WIN;
        float stop = stops[reel];
        float from = faceAngle(START[reel]);
        // Target is the dealt face plus whole turns: 7 for reel 0, 9 for reel 1 and 11 for reel 2,
        // or 13 on a win, so every reel rests exactly on the dealt face.
        float to = faceAngle(number)
                + (float) (Math.PI * 2 * (7 + reel * 2 + (reel == 2 && win ? 2 : 0)));
        // Ease-out over progress from 0.6 s to the reel's stop time; the larger 3.4 power on the
        // winning last reel makes it crawl longer near the end.
        float base = lerp(from, to, 1f - (float) Math.pow(1f - prog(t, 0.6f, stop),
                reel == 2 && win ? 3.4f : 2.1f));
        // After stopping, the strip dips back by up to 0.16 rad over 0.28 s; the sine is zero at
        // both ends, so it settles on the exact face angle.
        if (t > stop) base -= (float) Math.sin(prog(t, stop, stop + 0.28f) * Math.PI)
                * 0.16f * (1f - prog(t, stop, stop + 0.28f));
        return base;
    }

    private float reelSpeed(int reel, float t) {
        // Finite difference over 0.02 s, giving the spin speed in radians per second.
        return Math.abs(reelAngle(reel, t + 0.02f) - reelAngle(reel, t)) / 0.02f;
    }

    /** The face currently nearest the front of a reel. */
    int faceAt(int reel, float t) {
        // The double modulo keeps raw in [0, faces) even for negative angles; rounding can give
        // faces, which the next % wraps back to face 1. Example: 6 faces, angle 7·2π + π gives raw
        // 3, so face 4.
        double raw = (reelAngle(reel, t) / (Math.PI * 2 / faces) % faces + faces) % faces;
        return ((int) Math.round(raw) % faces) + 1;
    }

    @Override
    public void update(float t, float dt) {
        boolean win = outcome == Outcome.WIN;
        float jackpot = stops[2];

        // Lever at 0.3 s, landing thud at 0.5 s when the drop in place ends, and whoosh at 0.55 s
        // as the lever starts back.
        cue(t, 0.3f, "lever", () -> Sfx.layer(SoundEvents.LEVER_CLICK, 0.7f, 0.8f, 0f, "lever"));
        cue(t, 0.5f, "land", () -> { Sfx.thud(); SuperAnimations.shake(0.15f); });
        cue(t, 0.55f, "spin", Sfx::whoosh);

        for (int reel = 0; reel < 3; reel++) {
            // Copied into an effectively final local so the lambda can capture it.
            int r = reel;
            // Each reel's stop cue has its own key, and its sparks are placed at that reel's
            // screen x.
            cue(t, stops[reel], "stop" + reel, () -> {
                Sfx.layer(SoundEvents.CHEST_CLOSE, 1.3f, 0.6f, 0f, "stop");
                Sfx.click();
                SuperAnimations.shake(0.08f);
                particles.burst(reelX(r), CY - 30, 8, new int[] {0xFFD84A, 0xFFFFFF},
                        140, 0.5f, 3f, 160, Particles.Shape.SPARK);
            });
        }

        // Tick while the reels spin; on a win the ticking slows for the last reel.
        if (t > 0.6f && t < jackpot) {
            // Ticks 13 times a second, dropping to 7 once the second reel has stopped on a win;
            // e.g. t = 1.0 gives tick 13.
            int tick = (int) Math.floor(t * (win && t > stops[1] ? 7 : 13));
            if (tick != lastTick) {
                lastTick = tick;
                Sfx.tick();
            }
        }

        if (win) {
            cue(t, stops[1] + 0.1f, "tease", () -> {
                Sfx.layer(SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.6f, 0f, "tease");
                Sfx.layer(SoundEvents.NOTE_BLOCK_PLING, 0.8f, 0.4f, 0.4f, "tease");
                Sfx.layer(SoundEvents.NOTE_BLOCK_PLING, 0.95f, 0.45f, 0.8f, "tease");
                Sfx.layer(SoundEvents.NOTE_BLOCK_PLING, 1.1f, 0.5f, 1.15f, "tease");
            });
            cue(t, jackpot, "jackpot", () -> {
                Sfx.fanfare();
                Sfx.layer(SoundEvents.TOTEM_USE, 1.2f, 0.4f, 0.1f, "jackpot");
                Sfx.layer(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.45f, 0.2f, "jackpot");
                SuperAnimations.shake(0.4f);
                particles.burst(CX, CY, 40, new int[] {0xFFD84A, 0xFF4A4A, 0xFFFFFF},
                        360, 1.3f, 4f, 140, Particles.Shape.STAR);
            });
            if (t > jackpot) {
                float since = t - jackpot;
                if (since < 3.4f) {
                    // Chance per frame proportional to dt, about 34 coins a second, spawned from
                    // the projected top of the machine for 3.4 s.
                    if (particles.random().nextFloat() < dt * 34) {
                        Vector3f top = Rig.project(place(t), 9.5f, 3f, 1f);
                        particles.burst(top.x, top.y, 1, new int[] {0xFFCF3A}, 260, 1.6f, 4f, 420, Particles.Shape.COIN);
                    }
                }
                if (particles.random().nextFloat() < dt * 22) {
                    particles.fall(particles.random().nextFloat() * 640, -6, 70, 4, 4, 0xFFCF3A, Particles.Shape.COIN);
                }
                if (particles.random().nextFloat() < dt * 6) Sfx.coin();
                // Count-up ticks at 16 per second between 0.3 s and 2.6 s after the jackpot, the
                // same window render uses to count the coin text up.
                if (coins > 0 && since > 0.3f && since < 2.6f) {
                    int tick = (int) Math.floor(since * 16);
                    if (tick != lastTick) {
                        lastTick = tick;
                        Sfx.tick();
                    }
                }
            }
        } else {
            // Bust sequence: jam at jackpot + JAM, the bust sound 0.5 s later and the plop 0.7 s
            // later.
            cue(t, jackpot + JAM, "jam", () -> {
                Sfx.layer(SoundEvents.ANVIL_LAND, 1.8f, 0.3f, 0f, "jam");
                Sfx.layer(SoundEvents.ITEM_BREAK, 0.8f, 0.7f, 0.03f, "jam");
                SuperAnimations.shake(0.3f);
                particles.burst(reelX(2), CY - 25, 22, new int[] {0x777777, 0xAAAAAA, 0xFFD84A},
                        150, 0.8f, 4f, -20, Particles.Shape.SQUARE);
            });
            cue(t, jackpot + JAM + 0.5f, "bust", Sfx::bust);
            cue(t, jackpot + JAM + 0.7f, "plop", () -> Sfx.layer(SoundEvents.ITEM_PICKUP, 0.6f, 0.6f, 0f, "plop"));
        }
    }

    private float reelX(int reel) {
        // Uses the pose at t = 1 rather than the live one, so particle x stays put while the
        // machine sways.
        return Rig.project(place(1f), REEL_X[reel], 15f, 5f).x;
    }

    /** The whole machine's world matrix at time t (drop, bounce, scale, sway). */
    private Matrix4f place(float t) {
        // Drops in from 330 units above over the first 0.5 s, then hops with a 7-unit sine between
        // 0.5 s and 0.75 s.
        float drop = prog(t, 0f, 0.5f);
        float y = drop < 1f ? lerp(-330f, 0f, easeIn(drop))
                : (float) Math.sin(prog(t, 0.5f, 0.75f) * Math.PI) * 7f;
        float s = 1f;
        // On a win the scale pops by up to 7% over 0.3 s after the last stop, plus a small 1.2%
        // wobble.
        if (outcome == Outcome.WIN && t >= stops[2]) {
            float st = t - stops[2];
            s = 1f + (float) Math.sin(prog(st, 0f, 0.3f) * Math.PI) * 0.07f
                    + (float) Math.sin(st * 9) * 0.012f;
        }
        // In the last 0.45 s the scale shrinks to 40%.
        float fade = 1f - prog(t, duration() - 0.45f, duration()) * 0.6f;
        return Rig.place(CX, CY + y, SCALE * s * Math.min(1f, fade),
                2.9215927f + (float) Math.sin(t * 0.7f) * 0.04f, 0.05f, 0f,
                9.5f, 14f, 8.5f);
    }

    @Override
    public void render(Canvas c, float t) {
        boolean win = outcome == Outcome.WIN;
        float jackpot = stops[2];
        boolean landed = win && t >= jackpot;
        float since = t - jackpot;
        // On a win this ramps from the tease cue to the jackpot and drives the glows and the
        // payline.
        float pulse = win ? prog(t, stops[1] + 0.1f, jackpot) : 0f;

        c.backdrop(0.8f * prog(t, 0f, 0.4f), 0x12020A);
        c.glow(CX, CY - 10, 260f, 0xFFCF3A, landed ? 0.55f : pulse * 0.35f + 0.12f);
        if (landed) c.rays(CX, CY - 10, 380f, 18, t * 0.4f, 0xFFCF3A, 0.5f * prog(since, 0f, 0.4f));

        symbols(c, t, landed, since);

        Matrix4f pose = place(t);
        ModelLayer.Batch batch = new ModelLayer.Batch(c);
        float lever = prog(t, 0.3f, 0.55f);
        float back = prog(t, 0.55f, 1.05f);
        // Pulled to 45 degrees over 0.3 to 0.55 s, then released with elastic over 0.55 to 1.05 s,
        // swinging slightly past rest before settling.
        float leverAngle = lever < 1f ? easeIn(lever) * 45f
                : 45f * (1f - elastic(back));
        MACHINE.draw(batch, pose, s -> s.equals("lever") ? leverAngle : 0.0);
        // Flushed here, before the reel windows, payline and bulbs are drawn.
        batch.flush();

        // Once jammed, the third window is drawn empty and fumble throws its face out.
        boolean jammed = !win && t >= jackpot + JAM;
        for (int reel = 0; reel < 3; reel++) {
            if (reel == 2 && jammed) emptyWindow(c, pose);
            else reel(c, pose, reel, t);
        }

        // Payline endpoints at the height of the reel centres, running across all three windows.
        Vector3f l = Rig.project(pose, -0.5f, 15f, 4.9f);
        Vector3f r = Rig.project(pose, 16.5f, 15f, 4.9f);
        // Once landed it flickers between 0.2 and 1.0; before that it follows pulse.
        float live = landed ? 0.6f + (float) Math.sin(since * 14) * 0.4f : pulse * 0.5f;
        c.line(l.x, l.y, r.x, r.y, 2.5f, 0xFF3A3A, live);
        c.glow(CX, l.y, 120f, 0xFF3A3A, live * 0.4f);
        bulbs(c, pose, t, landed, jammed);
        if (pulse > 0f && !landed) c.glow(reelX(2), l.y, 60f, 0xFFD84A, pulse * 0.5f);

        if (win) {
            if (landed) {
                if (c.config().dropBanner)
                    c.rainbow(number == 7 ? "LUCKY 7!" : "JACKPOT!", CX, CY - 142,
                        30f * easeBack(prog(since, 0f, 0.35f)), since, prog(since, 0f, 0.2f));
                // The amount counts up from 0 with easeOut; with coins set but showPrice off, no
                // amount line is drawn.
                if (coins > 0 && c.config().showPrice)
                    c.text("+" + coins(coins * easeOut(prog(since, 0.3f, 2.6f))) + " coins",
                        CX, CY + 140, 20f, 0xFFD84A, Canvas.Align.CENTER, prog(since, 0.2f, 0.4f), true);
                else if (coins <= 0)
                    c.text("Bonus " + hearts + " ❤", CX, CY + 140, 20f, 0xFF6A6A,
                            Canvas.Align.CENTER, prog(since, 0.2f, 0.4f), true);
                c.text(diceName() + " · rolled a " + number, CX, CY + 164, 10f, 0xE8C8A0, prog(since, 0.5f, 0.8f));
            }
        } else {
            if (jammed) fumble(c, pose, t - jackpot - JAM);
            // Bust captions fade in 0.6 s after the jam.
            float nox = jackpot + JAM + 0.6f;
            c.text("Rolled a " + number + " · Bonus " + hearts + " ❤", CX, CY + 142, 16f, 0xFFB0B0,
                    Canvas.Align.CENTER, prog(t, nox, nox + 0.3f), true);
            c.text(diceName(), CX, CY + 164, 10f, 0xC8A8A0, prog(t, nox + 0.2f, nox + 0.5f));
        }
    }

    private void emptyWindow(Canvas c, Matrix4f pose) {
        // Same window rectangle that reel computes for reel 2, filled dark.
        Vector3f a = Rig.project(pose, REEL_X[2] - 2.6f, 20.6f, 4.9f);
        Vector3f b = Rig.project(pose, REEL_X[2] + 2.6f, 8.4f, 4.9f);
        c.rect(Math.min(a.x, b.x), Math.min(a.y, b.y),
                Math.abs(b.x - a.x), Math.abs(b.y - a.y), 0x0A0606, 1f);
    }

    /** The jammed reel throws its face out of the machine, then the dice drop down. */
    private void fumble(Canvas c, Matrix4f pose, float t) {
        Vector3f faceC = Rig.project(pose, REEL_X[2], 15f, 4.9f);
        Vector3f l = Rig.project(pose, REEL_X[2] - 2.6f, 15f, 4.9f);
        Vector3f r = Rig.project(pose, REEL_X[2] + 2.6f, 15f, 4.9f);
        float w = Math.abs(r.x - l.x);
        // Thrown face follows a parabola: 120 units/s sideways, 60 units/s upward at the start,
        // and 1040 units/s² of downward pull from the 520·t² term.
        float x = faceC.x + t * 120f;
        float y = faceC.y - t * 60f + 520f * t * t;
        // Fades out between 0.9 s and 1.2 s after the jam.
        float a = 1f - prog(t, 0.9f, 1.2f);
        if (a > 0f) {
            c.push();
            c.translate(x, y);
            c.rotate(t * 5f);
            c.rect(-w / 2, -w * 1.2f, w, w * 2.4f, 0xE8DCC0, a);
            // A seven uses its own sprite; other numbers take frame number - 1 of the six-frame
            // strip.
            if (number == 7) Sprites.frame(c, SEVEN, 16, 16, 1, true, 0, 0, 0, w * 0.82f, w * 0.82f, 0, 0xFFFFFF, a, false);
            else Sprites.frame(c, REEL, 16, 96, 6, true, number - 1, 0, 0, w, w, 0, 0xFFFFFF, a, false);
            c.outline(-w / 2, -w * 1.2f, w, w * 2.4f, 0x8A6A3A, a, 1.5f);
            c.pop();
        }
        float pop = easeBack(prog(t, 0.1f, 0.4f));
        if (c.config().dropBanner) {
            c.push();
            c.translate(CX, CY - 138);
            c.rotate((float) Math.sin(t * 9) * 0.06f * (1f - prog(t, 0.4f, 1.2f)));
            c.text(I18n.get("skyme.superAnimations.fumble.jammed"), 0, 0, 26f * pop, 0xFF5A5A, Canvas.Align.CENTER, prog(t, 0.1f, 0.2f), true);
            c.pop();
        }
        float drop = prog(t, 0.55f, 1.0f);
        if (drop > 0f) {
            Vector3f top = Rig.project(pose, 9.5f, 2f, 0f);
            // After landing at 1.0 s the dice bounce up to 14 units, decaying as e^(-5s).
            float bounce = t > 1.0f ? (float) Math.abs(Math.sin((t - 1) * 10)) * 14
                    * (float) Math.exp(-(t - 1) * 5) : 0f;
            float dy = lerp(top.y, CY + 90, easeIn(drop)) - bounce;
            c.glow(CX - 160, dy, 40f, 0xFF5A5A, 0.35f);
            c.item(dice, lerp(top.x, CX - 160, drop), dy, 46f, t * 3, 0.3f, t * 6);
        }
    }

    /**
     * Ease-out elastic: returns exactly 0 and 1 at the ends, overshooting and oscillating in
     * between.
     */
    private static float elastic(float p) {
        if (p <= 0) return 0;
        if (p >= 1) return 1;
        return (float) (Math.pow(2, -10 * p) * Math.sin((p * 10 - 0.75) * (2 * Math.PI / 3)) + 1);
    }

    private void reel(Canvas c, Matrix4f pose, int reel, float t) {
        // The window spans model y 8.4 to 20.6, 2.6 units either side of the reel centre.
        Vector3f a = Rig.project(pose, REEL_X[reel] - 2.6f, 20.6f, 4.9f);
        Vector3f b = Rig.project(pose, REEL_X[reel] + 2.6f, 8.4f, 4.9f);
        float x = Math.min(a.x, b.x), xr = Math.max(a.x, b.x);
        float y = Math.min(a.y, b.y), yb = Math.max(a.y, b.y);
        float w = xr - x, h = yb - y, cx = (x + xr) / 2, cy = (y + yb) / 2;

        c.rect(x, y, w, h, 0xE8DCC0, 1f); // reel window background

        float angle = reelAngle(reel, t);
        float speed = reelSpeed(reel, t);
        float fh = w * 1.02f;
        // Radius of a polygon with faces sides of length fh; with 6 faces sin(π/6) = 0.5, so rad =
        // fh.
        float rad = fh / (2 * (float) Math.sin(Math.PI / faces));
        // Drawing is clipped to the window; finally releases the scissor even if drawing throws.
        c.graphics().enableScissor(Math.round(x), Math.round(y), Math.round(xr), Math.round(yb));
        try {
            // Above 6 rad/s the strip is drawn three times, at -0.12, 0 and +0.12 rad with alphas
            // 0.3, 0.55 and 0.3, as motion blur.
            float strength = Math.clamp((speed - 6f) / 14f, 0f, 1f);
            int ghosts = strength > 0 ? 3 : 1;
            for (int g = 0; g < ghosts; g++) {
                float gap = ghosts == 1 ? 0f : (g - 1) * 0.12f;
                float alpha = ghosts == 1 ? 1f : (g == 1 ? 0.55f : 0.3f);
                for (int f = 1; f <= faces; f++) {
                    // IEEEremainder puts rel in [-π, π]; faces turned a quarter turn or more away
                    // are skipped.
                    double rel = Math.IEEEremainder(faceAngle(f) - angle + gap, Math.PI * 2);
                    if (Math.abs(rel) >= Math.PI / 2) continue;
                    float fc = (float) Math.cos(rel);
                    // Faces sit on a drum: their offset follows sin(rel)·rad and their height
                    // shrinks by cos(rel).
                    float yy = cy + (float) Math.sin(rel) * rad;
                    float fh2 = fh * fc;
                    // Face 7 exists only when faces is 7; it gets a blank card under the seven
                    // sprite.
                    if (f == 7) {
                        c.rect(cx - w / 2, yy - fh2 / 2, w, fh2, 0xE8DCC0, alpha);
                        Sprites.frame(c, SEVEN, 16, 16, 1, true, 0, cx, yy, w * 0.82f, fh2 * 0.82f, 0, 0xFFFFFF, alpha, false);
                    } else {
                        Sprites.frame(c, REEL, 16, 96, 6, true, f - 1, cx, yy, w, fh2, 0, 0xFFFFFF, alpha, false);
                    }
                    // Darkens faces by up to 80% as they turn away.
                    c.rect(cx - w / 2, yy - fh2 / 2, w, fh2, 0x000000, (1f - fc) * 0.8f * alpha);
                }
            }
            // Six bands at the top and bottom, each set covering 22% of the height, fade from 0.55
            // alpha toward the centre to curve the drum.
            for (int bnd = 0; bnd < 6; bnd++) {
                float fall = bnd / 6f;
                c.rect(x, y + fall * h * 0.22f, w, h * 0.22f / 6 + 0.5f, 0x000000, 0.55f * (1 - fall));
                c.rect(x, yb - (fall + 1 / 6f) * h * 0.22f, w, h * 0.22f / 6 + 0.5f, 0x000000, 0.55f * (1 - fall));
            }
        } finally {
            c.graphics().disableScissor();
        }
    }

    private void bulbs(Canvas c, Matrix4f pose, float t, boolean landed, boolean jammed) {
        // Chase speed: 16 steps a second once landed, 7 while the reels spin and 2 otherwise.
        int phase = (int) Math.floor(t * (landed ? 16 : t > 0.6f && t < stops[2] ? 7 : 2));
        // When jammed, all bulbs go dark except on one 1/12 s step in seven during the first 0.8 s
        // after the jam, and stay dark after that.
        boolean flash = jammed && ((int) Math.floor(t * 12) % 7 != 0 || !(t < stops[2] + JAM + 0.8f));
        for (int k = 0; k < BULBS.length; k++) {
            float[] bl = BULBS[k];
            Vector3f s = Rig.project(pose, bl[0], bl[1], bl[2]);
            // Every third bulb is lit, shifted by phase to make the chase.
            boolean on = !flash && ((k + phase) % 3 == 0);
            int color = landed ? (on ? 0xFFE24A : 0xFF3A3A) : (on ? 0xFFF2C0 : 0xFF7A3A);
            Sprites.frame(c, BULB, 4, 8, 2, true, on ? 1 : 0, s.x, s.y, 9f, 9f, 0, color, 1f, false);
            if (on) c.glow(s.x, s.y, 10f, color, landed ? 0.8f : 0.5f);
        }
    }

    private void symbols(Canvas c, float t, boolean landed, float since) {
        for (int i = 0; i < SYMBOLS.length; i++) {
            // Each symbol pops in 0.08 s after the one before.
            float pop = easeBack(prog(t, 0.25f + i * 0.08f, 0.6f + i * 0.08f));
            float pulse = landed ? 1f + Math.abs((float) Math.sin(since * 6 + i)) * 0.2f : 1f;
            float s = 46f * pop * pulse;
            // Horizontal squash ranges from cos(0.6), about 0.83, up to 1.
            float spin = (float) Math.cos(Math.sin(t * 1.6f + i) * 0.6f);
            float y = SYMBOL_POS[i][1] + (float) Math.sin(t * 2 + i * 1.7f) * 6f;
            c.glow(SYMBOL_POS[i][0], y, s * 0.7f, 0xFFCF3A, 0.25f * pop);
            c.push(); // each symbol sways, squashed sideways as if turning
            c.translate(SYMBOL_POS[i][0], y);
            c.scale(spin, 1f);
            Sprites.frame(c, SYMBOLS[i], 16, 16, 1, true, 0, 0, 0, s, s, 0, 0xFFFFFF, 1f, false);
            c.pop();
        }
    }
}
