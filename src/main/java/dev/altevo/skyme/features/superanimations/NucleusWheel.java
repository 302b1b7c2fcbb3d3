package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Particles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.Identifier;

/**
 * The Nucleus Wheel cutscene. The ten slices are filled from the drops of this roll:
 * the priciest drop owns slice {@link #WIN_INDEX} and the next ones fill the others.
 *
 * The wheel eases out to a stop on the prize, ticking as each slice boundary passes
 * the pointer, which bends back and springs forward with every boundary. On a lost
 * roll the wheel stalls in the slice before the prize, rocks back, then creeps on.
 * After landing the prize rises to the centre and its value counts up through the tiers.
 */
public final class NucleusWheel extends Cutscene {

    public static final String ID = "nucleus";
    public static final int SEGMENTS = 10;
    /** The slice that holds the best drop. */
    public static final int WIN_INDEX = 2;

    public static final float SPIN_START = 3.8f;
    public static final float SPIN_END = 8.3f;
    private static final float SPIN_EASE = 2.8f;
    private static final float STOP_IN_SLICE = 0.3f;
    private static final int TURNS = 7;

    static final float CX = 320f, CY = 176f, R = 126f;
    /** Item mounts sit at 60% of the radius. */
    private static final float ITEM_R = R * 0.6f;
    /** The pegs sit just inside the rim. */
    private static final float PEG_R = R * 0.885f;
    /** How far the pointer bends back as a segment slips under it. */
    private static final float FLICK = (float) Math.toRadians(22.5);
    /** Screen pixels per pointer texel. */
    private static final float POINTER_TEXEL = 4f;
    private static final float STALL = 7.55f;
    private static final float ROCK = 7.88f;

    private static final float EXIT_START = 8.75f;
    private static final float EXIT_END = 9.0f;

    private static final Identifier SLICE = Canvas.texture("nucleus/wheel_slice");
    private static final Identifier FRAME = Canvas.texture("nucleus/wheel_frame");
    private static final Identifier RIM = Canvas.texture("nucleus/wheel_rim");
    private static final Identifier RIM_GLOW = Canvas.texture("nucleus/wheel_rim_e");
    private static final Identifier POINTER = Canvas.texture("nucleus/wheel_pointer");
    private static final Identifier RIVET = Canvas.texture("nucleus/wheel_rivet");
    private static final Identifier PEG = Canvas.texture("nucleus/wheel_peg");
    private static final int BULBS = 64;

    /** Gold accent colour. */
    private static final int GOLD = 0xFFD84A;
    /** Count-up tiers: 1M Big, 5M Mega, 20M Legendary, 40M Insane. */
    public static final List<Pieces.Tier> TIERS = List.of(
            new Pieces.Tier(0, "NICE WIN", 0x55FF55, 0x0B2A12, false),
            new Pieces.Tier(1_000_000, "BIG WIN", 0x5FD3FF, 0x0B2233, false),
            new Pieces.Tier(5_000_000, "MEGA WIN", 0xFFD84A, 0x3A2A00, false),
            new Pieces.Tier(20_000_000, "LEGENDARY WIN", 0xFF6FD8, 0x3A0B2E, false),
            new Pieces.Tier(40_000_000, "INSANE WIN", 0xFFFFFF, 0x16301A, true)
    );

    private final List<DropItem> segments;
    private final DropItem best;
    private final int spinPower;
    private final int luck;
    /** Set on a lost roll: the wheel stalls short and rocks before reaching the prize. */
    private final boolean fumble;
    private int rolling = 0;
    private int lastPeg = Integer.MIN_VALUE;
    private float lastTickAt = -1f;
    private Pieces.Tier lastTier = null;

    public NucleusWheel(List<DropItem> drops, Outcome outcome) {
        super(outcome);
        // Priciest drop takes the winning slice; the next nine fill the others, priciest first.
        List<DropItem> ordered = new ArrayList<>(drops);
        // Highest price first. Ties keep their input order because List.sort is stable.
        ordered.sort(Comparator.comparingDouble(DropItem::price).reversed());
        // Throws on an empty list, so at least one drop is required.
        this.best = ordered.getFirst();
        // Takes at most nine runners-up. With a single drop, every slice shows it. With fewer than
        // ten drops the runners-up repeat in order: three runners-up a, b, c fill the nine other
        // slices as a, b, c, a, b, c, a, b, c.
        List<DropItem> others = ordered.size() > 1
                ? ordered.subList(1, Math.min(ordered.size(), SEGMENTS)) : List.of(best);
        List<DropItem> arms = new ArrayList<>(SEGMENTS);
        for (int slot = 0, i = 0; i < SEGMENTS; i++) {
            if (i == WIN_INDEX) {
                arms.add(best);
            } else {
                arms.add(others.get(slot++ % others.size()));
            }
        }
        this.segments = List.copyOf(arms);
        // Seeded from the best drop alone, so the same best drop always shows the same spin power
        // and luck. The int hash is widened to long before the multiply, and the price is
        // truncated.
        Random lever = new Random(best.name().hashCode() * 31L + (long) best.price());
        boolean won = outcome == Outcome.WIN;
        // nextInt(21) gives 0..20, so spin power is 55..75 on a win and 25..45 on a loss. Luck is
        // 81..99 on a win and 10..40 on a loss. With the thresholds in renderCounter, a win always
        // reads "Decent" and "SUPER LUCKY!", and a loss always reads "Weak" and "Unlucky".
        this.spinPower = won ? 55 + lever.nextInt(21) : 25 + lever.nextInt(21);
        this.luck = won ? 81 + lever.nextInt(19) : 10 + lever.nextInt(31);
        this.fumble = !won;
    }

    public DropItem best() { return best; }

    public List<DropItem> segments() { return segments; }

    @Override public String id() { return ID; }
    @Override public String name() { return "Nucleus Wheel"; }
    @Override public float duration() { return 13.2f; }
    @Override public boolean always() { return true; }
    @Override public String bestDropName() { return best.name(); }
    @Override public double bestDropCoins() { return best.price(); }

    private static float segmentAngle() {
        return (float) (Math.PI * 2 / SEGMENTS);
    }

    /** Segment zero centred straight up. */
    private static float startAngle() {
        return (float) (-Math.PI / 2 - segmentAngle() * 0.5f);
    }

    private static float finalAngle() {
        // Lands 2.3 slices plus seven full turns past the pointer at straight up. turnedSlices is
        // then 70 + 2.3 = 72.3, and floorMod(72, 10) = 2 = WIN_INDEX. The fumble curve ends on the
        // same 72.3, so changing WIN_INDEX, STOP_IN_SLICE, TURNS or SEGMENTS means changing its
        // constants too.
        return (float) (-Math.PI / 2 - (WIN_INDEX + STOP_IN_SLICE) * segmentAngle() - TURNS * Math.PI * 2);
    }

    /** The normal eased stop. */
    static float wheelAngle(float t) {
        return wheelAngle(t, false);
    }

    /**
     * Rotation in radians. Normally the eased stop: fast early and settling onto the
     * winning slice. With {@code fumble} it stalls in the slice before, rocks back,
     * then eases on to the same stop.
     */
    static float wheelAngle(float t, boolean fumble) {
        if (fumble && t > SPIN_START && t < SPIN_END) {
            // stall near the end of the slice before the prize, then ease on to the normal stop
            float stall = 71.95f;
            // Must equal the normal stop, 70 + WIN_INDEX + STOP_IN_SLICE = 72.3 turned slices, so
            // the angle is continuous when the normal path takes over at SPIN_END. The stall at
            // 71.95 puts slice 1, the one before the prize, under the pointer 95% of the way
            // through. Rocking back 0.11 to 71.84 keeps it there, so no tick fires on the way
            // back.
            float end = 72.3f;
            float turns;
            if (t < STALL) {
                // Starts from 0.5 turned slices, which is startAngle, so nothing jumps at
                // SPIN_START.
                turns = lerp(0.5f, stall, 1f - (float) Math.pow(1 - prog(t, SPIN_START, STALL), SPIN_EASE));
            } else if (t < ROCK) {
                turns = stall - 0.11f * (float) Math.sin(prog(t, STALL, ROCK) * Math.PI / 2);
            } else {
                turns = lerp(stall - 0.11f, end, SceneArt.easeInOut(prog(t, ROCK, SPIN_END)));
            }
            return (float) (-Math.PI / 2 - turns * segmentAngle());
        }
        float e = 1f - (float) Math.pow(1 - prog(t, SPIN_START, SPIN_END), SPIN_EASE);
        // a last small wobble as it settles
        float settle = (float) Math.sin(prog(t, SPIN_END, SPIN_END + 0.35f) * Math.PI) * 0.025f;
        // settle is zero before SPIN_END and after 8.65 s. It peaks at 0.025 rad, 0.04 of a slice,
        // so turned slices dip only to 72.26 and the prize slice stays under the pointer.
        return lerp(startAngle(), finalAngle(), e) + settle;
    }

    /** Angular speed in rad/s — zero before the spin and once it has stopped. */
    static float wheelSpeed(float t) {
        return wheelSpeed(t, false);
    }

    static float wheelSpeed(float t, boolean fumble) {
        if (fumble) {
            if (t <= SPIN_START || t >= SPIN_END) return 0;
            // Numeric derivative of the piecewise fumble curve.
            float eps = 0.004f;
            // Central difference over ±4 ms. The abs keeps the rock-back positive, so tick
            // loudness and pointer depth never go negative.
            return Math.abs(wheelAngle(t + eps, true) - wheelAngle(t - eps, true)) / (2 * eps);
        }
        float p = prog(t, SPIN_START, SPIN_END);
        if (p <= 0 || p >= 1) return 0;
        // d/dt of the ease above
        float rate = (float) Math.pow(1 - p, SPIN_EASE - 1);
        // Derivative of lerp(start, final, 1 - (1 - p)^2.8), which is span × 2.8 × (1 - p)^1.8 /
        // 4.5 s. The span is 71.8 slices, about 45.1 rad, so the top speed at p = 0 is about 28.1
        // rad/s, roughly 45 slices a second. The settle wobble is not included.
        return Math.abs(finalAngle() - startAngle()) * SPIN_EASE * rate / (SPIN_END - SPIN_START);
    }

    private static float topSpeed() {
        return Math.abs(finalAngle() - startAngle()) * SPIN_EASE / (SPIN_END - SPIN_START);
    }

    /** Segments that have slipped under the pointer so far — fractional. */
    private static float turnedSlices(float t, boolean fumble) {
        return (float) ((-Math.PI / 2 - wheelAngle(t, fumble)) / segmentAngle());
    }

    /** The segment now under the pointer, 0..SEGMENTS-1. */
    public static int underPointer(float t) {
        return underPointer(t, false);
    }

    public static int underPointer(float t, boolean fumble) {
        // floorMod keeps the index in 0..9 for any turn count.
        return Math.floorMod((int) Math.floor(turnedSlices(t, fumble)), SEGMENTS);
    }

    public boolean fumbles() {
        return fumble;
    }

    /**
     * How far the pointer is bent back, in radians. Each segment boundary it passes
     * bends it back and lets it spring forward, deeper the faster the wheel turns.
     */
    public static float pointerFlick(float t) {
        return pointerFlick(t, false);
    }

    public static float pointerFlick(float t, boolean fumble) {
        float seg = segmentAngle();
        // For into below: Java's % keeps the sign of the dividend and the angle is negative, so
        // the second modulo brings the result into [0, seg).
        float speed = wheelSpeed(t, fumble);
        // how far past this segment's edge the wheel has turned
        float into = (float) (((wheelAngle(t, fumble) + Math.PI / 2) % seg + seg) % seg);
        // deeper the faster the wheel turns
        float depth = FLICK * (0.5f + 0.5f * Math.min(1f, speed / topSpeed() * 1.6f));
        // bent back at the boundary, springing forward over the first 30% of the slice
        float hold = seg * 0.3f;
        // depth above is half of FLICK (11.25°) when nearly still, and the full 22.5° from 62.5%
        // of top speed up, where speed / top × 1.6 reaches 1. hold is 30% of the 36° slice, 10.8°.
        float wind = into < hold ? depth * (1 - into / hold) : 0;
        // and a damped wobble as the next peg approaches
        float dt = speed > 1e-4f ? (seg - into) / speed : 10f;
        // Decays with an 80 ms time constant while oscillating at 7 Hz.
        float settle = (float) (Math.exp(-dt / 0.08f) * Math.cos(dt * Math.PI * 2 * 7));
        // Both terms are scaled by depth and wind is never negative, so the result is never below
        // zero.
        return Math.max(wind, depth * settle);
    }

    private static float wheelDrop(float t) {
        // slides up into place, then sinks away on exit
        return enterDrop(t) + easeIn(prog(t, EXIT_START, EXIT_END)) * 50f;
    }

    /** Downward offset while the wheel slides in from below. */
    private static float enterDrop(float t) {
        // Sits 300 px below until 3.4 s, eased into place by 3.95 s.
        return (1f - easeOut(prog(t, 3.4f, 3.95f))) * 300f;
    }

    /** Raises the pointer above its rest while it enters and leaves. */
    private static float pointerLift(float t) {
        return (1f - easeOut(prog(t, 3.55f, 4.0f))) * 130f
                + easeIn(prog(t, EXIT_START, EXIT_END)) * 40f;
    }

    /** 0 while the prize rides its slice → 1 once it has risen above the hub. */
    private static float lift(float t) {
        return easeOut(prog(t, SPIN_END + 0.05f, SPIN_END + 0.6f));
    }

    /** The winning slice's centre, in slices from the wheel's zero angle. */
    private static final float WINNER_LOCAL = 2.5f;

    /** Where the prize item sits this frame: riding its slice, then lifting to the centre. */
    private float[] prizeAt(float t) {
        // WINNER_LOCAL is WIN_INDEX + 0.5, the winning slice's centre. The two must change
        // together.
        float a = wheelAngle(t, fumble) + WINNER_LOCAL * segmentAngle();
        float c = lift(t);
        float x = lerp(CX + (float) Math.cos(a) * ITEM_R, CX, c);
        // Follows the entry slide but not the exit sink in wheelDrop. Lifts to 8 px above the top
        // item mount, at (320, 92.4).
        float y = lerp(CY + enterDrop(t) + (float) Math.sin(a) * ITEM_R, CY - ITEM_R - 8f, c);
        float wc = easeOut(prog(t, EXIT_START - 0.1f, EXIT_END));
        // Slides to (CX, 150) between 8.65 and 9.0 s. That is the point where the count-up bursts
        // and the exit flash are centred.
        return new float[]{lerp(x, CX, wc), lerp(y, 150f, wc)};
    }

    @Override
    public void update(float t, float scale) {
        // ── sound cues ──────────────────────────────────────────────────────────────
        cue(t, 0.05f, "fanfare", Sfx::fanfare);
        cue(t, SPIN_START, "whoosh", Sfx::whoosh);
        // the thump as it lands on the prize
        cue(t, SPIN_END + 0.02f, "landed", () -> {
            Sfx.chime();
            SuperAnimations.shake(0.25f);
            // burst from where the prize landed
            float[] w = prizeAt(SPIN_END);
            particles.burst(w[0], w[1], 34, new int[]{best.rarityColor(), GOLD, 0xFFFFFF},
                    230f, 1f, 3f, 120f, Particles.Shape.STAR);
            particles.burst(w[0], w[1], 18, new int[]{GOLD, 0xFFF3B0}, 300f, 0.7f, 3f, 200f,
                    Particles.Shape.SPARK);
        });
        cue(t, 2.0f, "spin", Sfx::click);
        cue(t, 3.25f, "luck", Sfx::click);
        // A strained tick as the wheel stalls.
        if (fumble) {
            cue(t, STALL + 0.05f, "strain", () -> Sfx.tick(0.15f));
        }
        // ── the ticks: fired as boundaries slip under the pointer, so they track the
        //    decelerating cadence on their own and die with the motion ────────────────
        rolling = particles.random().nextInt(99);
        // Runs 50 ms past SPIN_END so the last boundary before the stop is still heard.
        if (t >= SPIN_START && t < SPIN_END + 0.05f) {
            int slot = (int) Math.floor(turnedSlices(t, fumble));
            // The first boundary seen after SPIN_START only records the slot and makes no sound.
            if (slot != lastPeg) {
                // one tick per boundary, but never closer than 28 ms apart
                if (lastPeg != Integer.MIN_VALUE && t - lastTickAt >= 0.028f) {
                    // Loudness is the speed as a fraction of the normal top speed. A fumble covers
                    // 71.45 slices in 3.75 s, so on that path the ratio peaks near 1.19.
                    Sfx.tick(wheelSpeed(t, fumble) / topSpeed());
                    lastTickAt = t;
                }
                // At top speed boundaries pass every ~22 ms, under the 28 ms gap, so early ticks
                // are dropped. lastPeg still advances, so dropped ticks are not replayed later.
                lastPeg = slot;
            }
        }
        // ── the sparkle wash around the prize, doubled once it has landed ───────────
        if (t >= 3.9f && t < EXIT_START) {
            boolean stopped = t >= SPIN_END;
            float rate = (outcome == Outcome.WIN ? 22f : 8f) * (stopped ? 2f : 1f) * scale;
            // around the prize's position this frame
            float[] w = prizeAt(t);
            // Emits floor(rate) sparkles plus one more with probability equal to the fraction. For
            // example, 2.3 gives two and a 30% chance of a third.
            for (float s = rate; s > 0; s -= 1f) {
                if (particles.random().nextFloat() < s) {
                    float dx = (particles.random().nextFloat() - 0.5f) * 44f;
                    float dy = (particles.random().nextFloat() - 0.5f) * 44f;
                    int col = particles.random().nextBoolean() ? 0xFFFFFF : best.rarityColor();
                    particles.burst(w[0] + dx, w[1] + dy, 1, new int[]{col}, 18f, 0.55f, 2.4f, 0f,
                            Particles.Shape.STAR);
                }
            }
        }
        // ── the count-up: a beat per tier crossed, a shower as it settles ───────────
        if (t >= EXIT_END) {
            Pieces.Tier now = Pieces.tierAt(Pieces.countedValue(best.price(), t - EXIT_END), TIERS);
            // Identity comparison against one fixed list, so this fires once each time the counted
            // value enters a new tier, and not while tierAt returns null.
            if (now != null && now != lastTier) {
                lastTier = now;
                Sfx.tierUp(TIERS.indexOf(now));
                particles.burst(CX, 150f, 24, new int[]{now.color(), 0xFFFFFF},
                        260f, 1.2f, 3f, 160f, Particles.Shape.STAR);
            }
            float rain = 30f * scale;
            // Uses the same fractional count as the sparkle loop. Each hit spawns two sparks on a
            // 34 px ring around (CX, 150).
            for (float s = rain; s > 0; s -= 1f) {
                if (particles.random().nextFloat() < s) {
                    double a = particles.random().nextDouble() * Math.PI * 2;
                    particles.burst(CX + (float) Math.cos(a) * 34f, 150f + (float) Math.sin(a) * 34f,
                            2, new int[]{GOLD, 0xFFF3B0}, 220f, 1.4f, 3f, 120f, Particles.Shape.SPARK);
                }
            }
            // falling coins from the Mega tier up, thicker the bigger the tier
            int tier = now == null ? 0 : TIERS.indexOf(now);
            // At most one coin per frame. The chance is 16 × scale at tier 2, rising to 28 × scale
            // at tier 4.
            if (tier >= 2 && particles.random().nextFloat() < scale * (4 + tier * 6)) {
                particles.fall(particles.random().nextFloat() * 640f, -5, 90, 3f, 4f,
                        0xFFCF3A, Particles.Shape.COIN);
                if (particles.random().nextFloat() < 0.3f) Sfx.coin();
            }
        }
    }

    @Override
    public void render(Canvas c, float t) {
        c.backdrop(0.55f * prog(t, 0, 0.4f), 0);

        // ── beat 1: the title pops in ─────────────────────────────────────────────────
        if (t < 1.1f) {
            float o = prog(t, 0, 0.35f);
            c.glow(CX, 160f, 150f, 0xFF6FD8, 0.35f * o);
            float s = 34f * easeBack(prog(t, 0, 0.35f));
            c.rainbow("WHEEL TIME!", CX, 160f, s, t, 1f);
        }

        // ── beat 2: the stats flash on one at a time (spin power, then luck) ─────────
        if (t >= 1.1f && t < 3.6f) {
            renderCounter(c, t);
        }

        // ── beat 3: the wheel comes in, turns, lands, and points ─────────────────────
        if (t >= 3.4f && t < EXIT_END) {
            renderWheel(c, t);
        }

        // ── beat 4: the total counts up ──────────────────────────────────────────────
        if (t >= EXIT_END) {
            Pieces.countTier(c, t, EXIT_END, best, TIERS);
        }

        // white flash as the wheel leaves
        float flash = (float) Math.sin(prog(t, EXIT_START + 0.1f, EXIT_END + 0.25f) * Math.PI);
        // Peaks near 9.05 s, midway through 8.85 to 9.25 s. The whiteFlashes setting only changes
        // the peak, from 0.9 to 0.35.
        if (flash > 0) c.glow(CX, 150f, 150f, 0xFFFFFF, flash * (c.config().whiteFlashes ? 0.9f : 0.35f));
    }

    // ── beat 2 ──────────────────────────────────────────────────────────────────────

    private void renderCounter(Canvas c, float t) {
        boolean second = t >= 2.35f;
        float start = second ? 2.35f : 1.1f;
        float roller = prog(t, start, start + 0.9f);
        int value = second ? luck : spinPower;
        // For 0.9 s from the start of each stat, this shows rolling, a fresh 0..98 drawn every
        // update, then settles on the real value.
        int show = roller < 1 ? rolling : value;
        float vis = 1f - prog(t, 3.4f, 3.6f);
        c.glow(CX, 165f, 90f, second ? GOLD : 0x5FD3FF, 0.3f * vis);
        c.text(second ? "LUCK" : "SPIN POWER", CX, 120f, 14f, 0xFFFFFF, Canvas.Align.CENTER, vis, true);
        c.text(String.valueOf(show), CX, 165f, 46f, 0xFFFFFF, Canvas.Align.CENTER, vis, true);
        if (roller >= 1) {
            String verdict;
            int tone;
            if (second) {
                verdict = value > 80 ? "SUPER LUCKY!" : "Unlucky";
                tone = value > 80 ? GOLD : 0xAAAAAA;
            } else {
                verdict = value > 50 ? "Decent" : "Weak";
                tone = value > 50 ? 0x55FF55 : 0xAAAAAA;
            }
            c.text(verdict, CX, 205f, 16f, tone, Canvas.Align.CENTER, vis, true);
        }
    }

    // ── beat 3 ──────────────────────────────────────────────────────────────────────

    /** Alternating lighter and darker shades of each slice's rarity colour. */
    private int sliceColor(int i) {
        int rarity = segments.get(i).rarityColor();
        return Canvas.shade(rarity, i % 2 == 0 ? 0.22f : 0.08f);
    }

    /** One slice sprite, drawn out from the hub and rotated to its start angle. */
    private static void slice(Canvas c, float cx, float cy, float r, float start, int color, float alpha, boolean glow) {
        c.push();
        c.translate(cx, cy);
        c.rotate(start);
        c.region(SLICE, 64, 64, 0, 0, 64, 64, 0, 0, r, r, color, alpha, glow);
        c.pop();
    }

    private void renderWheel(Canvas c, float t) {
        float seg = segmentAngle();
        float rotate = wheelAngle(t, fumble);
        float cx = CX, cy = CY + wheelDrop(t);
        // high while the wheel is at speed; drives how fast the rim bulbs chase
        float blur = prog(t, SPIN_START, SPIN_START + 0.2f) * (1f - prog(t, SPIN_END - 0.4f, SPIN_END));
        // blur above rises to 1 over 3.8 to 4.0 s and falls back over 7.9 to 8.3 s. Above 0.5, the
        // rim bulbs toggle 12 times a second instead of 4.
        float c0 = lift(t);

        int rarity = best.rarityColor();
        // start edge of the winning slice
        float winAng = rotate + WIN_INDEX * seg;

        float vis = 1f - prog(t, EXIT_START, EXIT_END);
        float a0 = c.alpha;
        // Everything on the wheel fades out from 8.75 to 9.0 s. a0 is restored before the prize,
        // so the prize stays opaque, and again at the end.
        c.alpha = a0 * vis;

        // ── the backdrop rays and glow behind the wheel ─────────────────────────────
        c.rays(cx, cy, 330, 18, t * 0.12f, GOLD, 0.13f);
        c.glow(cx, cy, 206f, 0xFFB000, 0.30f);

        // the wheel's body: grounding shadow, a darker copy offset below for depth,
        // then every slice's tile
        c.shadow(cx + 3, cy + 16, 136f, R * 0.9f, 0.6f);
        for (int i = 0; i < SEGMENTS; i++) {
            // A darker copy 7 px lower, drawn before the real slices so only its lower edge shows.
            slice(c, cx, cy + 7, R, rotate + seg * i, 0x5A3606, 1f, false);
        }
        rim(c, cx, cy + 7, rotate, 0, 0x8A5A10, false);

        for (int i = 0; i < SEGMENTS; i++) {
            boolean win = i == WIN_INDEX;
            slice(c, cx, cy, R, rotate + seg * i,
                    win ? Canvas.shade(rarity, 0.10f + 0.2f) : sliceColor(i), 1f, false);
        }

        // the losing slices darken as the prize rises
        if (c0 > 0) {
            for (int i = 0; i < SEGMENTS; i++) {
                if (i == WIN_INDEX) continue;
                slice(c, cx, cy, R, rotate + seg * i, 0x000000, 0.45f * c0, false);
            }
        }

        // the winning slice pulses between gold and its rarity colour, both additive
        float glow = 0.5f + 0.5f * (float) Math.sin(t * 6f);
        slice(c, cx, cy, R, winAng, GOLD, 0.20f + 0.15f * glow, true);
        slice(c, cx, cy, R, winAng, rarity, 0.20f + 0.2f * (1f - glow), true);

        // a light beam sweeping across the winning slice
        {
            // One sweep every 1/0.9 ≈ 1.11 s across 10% to 90% of the slice. The sin fade is zero
            // at both ends, so the wrap does not pop.
            float sweep = t * 0.9f % 1f;
            float from = 0.1f;
            float arm = seg * (from + (0.8f) * sweep);
            c.ray(cx, cy, R * 0.98f, winAng + arm, seg * 0.3f, 0xFFFFFF,
                    0.7f * (float) Math.sin(sweep * Math.PI));
        }

        // white flash over the winning slice as the wheel lands, fading out
        slice(c, cx, cy, R, winAng, 0xFFFFFF, 0.8f * (t >= SPIN_END ? 1f - prog(t, SPIN_END, SPIN_END + 0.5f) : 0f), true);

        // soft highlight up-left and shading low
        c.glow(cx - R * 0.25f, cy - R * 0.45f, R * 0.85f, 0xFFF3D0, 0.1f);
        c.shadow(cx, cy + R * 0.55f, R * 0.85f, R * 0.45f, 0.22f);

        // ── the frame overlay, turned half a slice back to line up with the slice edges
        {
            // 18° is half of a 36° slice, which ties this to SEGMENTS = 10.
            float face = rotate - (float) Math.toRadians(18);
            c.push();
            c.translate(cx, cy);
            c.rotate(face);
            c.region(FRAME, 128, 128, 0, 0, 128, 128, -R, -R, R * 2, R * 2, 0xFFFFFF, 1f, false);
            c.pop();
        }

        // ── the gold frame around the winning slice ─────────────────────────────────
        prizeFrame(c, cx, cy, winAng, seg, t);

        // rays behind the prize once it rises
        float wxp = prizeAt(t)[0], wyp = prizeAt(t)[1];
        if (c0 > 0) {
            c.rays(wxp, wyp, 150f, 12, t * 0.7f, rarity, 0.4f * c0);
        }

        // the bulb rim; the bulbs chase faster while the wheel is at speed
        rim(c, cx, cy, rotate, (int) Math.floor(t * (blur > 0.5f ? 12 : 4)) % 2, 0xFFFFFF, true);

        // the pegs at the slice boundaries
        pegs(c, cx, cy, rotate, seg);

        // the other drops ride their slices
        c.push();
        c.translate(cx, cy);
        c.rotate(rotate);
        for (int i = 0; i < SEGMENTS; i++) {
            if (i == WIN_INDEX) continue;
            float local = (i + 0.5f) * seg;
            c.push();
            c.rotate(local);
            c.item(segments.get(i).stack(), ITEM_R, 0, 34f, (float) Math.sin(t * 2 + i) * 0.35f, 0.15f, (float) (Math.PI / 2));
            c.pop();
        }
        c.pop();
        c.alpha = a0;
        // the prize at full alpha, growing as it rises and losing its slice tilt
        c.glow(wxp, wyp, 30f + 14f * c0, rarity, 0.5f + 0.2f * glow);
        float shown = 40f + 4f * glow * (1f - c0) + 24f * c0;
        c.item(best.stack(), wxp, wyp, shown,
                (float) Math.sin(t * 2.4f) * 0.4f + c0 * (t - SPIN_END) * 5f, 0.15f,
                (float) (rotate + WINNER_LOCAL * seg + Math.PI / 2) * (1f - c0));
        c.flushItems();
        c.alpha = a0 * vis;

        // ── the pointer, fading out with the wheel ───────────────────────────────────
        pointer(c, t, fumble);

        // ── the name of the drop under the pointer ───────────────────────────────────
        namePlate(c, t);

        c.alpha = a0;
    }

    /**
     * The gold frame around the winning slice: two straight rails along its edges,
     * an outer and an inner arc, three lights chasing along it, and a glow near the rim.
     */
    private static void prizeFrame(Canvas c, float rimCx, float rimCy, float ang, float seg, float t) {
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 9f);
        // how far the rails sit inside the slice edges
        final float over = 4.5f;
        final float in = R * 0.22f, out = R * 0.9f;

        // the two straight rails, each nudged inward from its slice edge
        float na = ang, fa = ang + seg;
        float[][] bind = new float[2][4];
        for (int i = 0; i < 2; i++) {
            float a = i == 0 ? na : fa;
            float hx = (float) Math.cos(a), hy = (float) Math.sin(a);
            float px = -hy * (i == 0 ? 1 : -1), py = hx * (i == 0 ? 1 : -1);
            bind[i] = new float[]{rimCx + hx * in + px * over, rimCy + hy * in + py * over,
                    rimCx + hx * out + px * over, rimCy + hy * out + py * over};
        }
        // the same inset as an angle on the outer arc
        float t0 = over / out;
        for (float[] b : bind) {
            c.line(b[0], b[1], b[2], b[3], 6f, 0x3A2000, 0.75f);
        }
        c.arc(rimCx, rimCy, out, ang + t0, ang + seg - t0, 6f, 0x3A2000, 0.75f);
        for (float[] b : bind) {
            c.line(b[0], b[1], b[2], b[3], 3.6f, GOLD, 1f);
            c.line(b[0], b[1], b[2], b[3], 1.4f, 0xFFFFFF, 0.85f * pulse);
        }
        c.arc(rimCx, rimCy, out, ang + t0, ang + seg - t0, 3.6f, GOLD, 1f);
        c.arc(rimCx, rimCy, out, ang + t0, ang + seg - t0, 1.4f, 0xFFFFFF, 0.85f * pulse);
        // the inner arc near the hub
        c.arc(rimCx, rimCy, in + over * 0.6f, ang + over / in, ang + seg - over / in,
                2.4f, GOLD, 1f);

        // three lights chasing along the rails: out one edge, around the outer arc, back the other
        float[][] rails = {bind[0], new float[]{bind[0][2], bind[0][3]},
                new float[]{bind[1][2], bind[1][3]}, bind[1]};
        for (int cm = 0; cm < 3; cm++) {
            float along = ((t * 0.6f + cm / 3f) % 1f) * 3f;
            int leg = Math.min(2, (int) along);
            float u = along - leg;
            float px = lerp(rails[leg][0], rails[leg + 1][0], u);
            float py = lerp(rails[leg][1], rails[leg + 1][1], u);
            // the middle leg follows the outer arc
            if (leg == 1) {
                float a = lerp(ang + t0, ang + seg - t0, u);
                px = rimCx + (float) Math.cos(a) * out;
                py = rimCy + (float) Math.sin(a) * out;
            }
            c.glow(px, py, 9f, 0xFFFFFF, 0.9f);
            c.glow(px, py, 18f, GOLD, 0.5f);
        }

        // a glow at the middle of the slice, near the rim
        float la = ang + seg * 0.5f;
        c.glow(rimCx + (float) Math.cos(la) * R * 0.88f, rimCy + (float) Math.sin(la) * R * 0.88f,
                26f, GOLD, 0.45f * pulse);
    }

    /**
     * The 64 rim bulbs, each a tile from the rim strip, rotated to lie along the circle.
     * {@code phase} picks the strip row, so alternating it makes the bulbs chase. The
     * emissive pass adds the glow strip on top and a glow on every fourth bulb.
     */
    private static void rim(Canvas c, float cx, float cy, float rotate, int phase, int seen, boolean emissive) {
        float rr = 121.59f;
        // Bulbs are R × 0.115 ≈ 14.5 px tall. along, below, is 2π × 121.59 / 64 ≈ 11.94 px plus
        // 0.7, about 12.64 px.
        float size = R * 0.115f;
        // one bulb's share of the circumference, padded so neighbours overlap without gaps
        float along = (float) (Math.PI * 2 * rr / BULBS) + 0.7f;
        for (int pass = 0; pass < (emissive ? 2 : 1); pass++) {
            for (int i = 0; i < BULBS; i++) {
                float ang = rotate + (float) (i * Math.PI * 2 / BULBS);
                c.push();
                c.translate(cx, cy);
                c.rotate(ang + (float) (Math.PI / 2)); // tangent
                if (pass == 0) {
                    // Source tiles repeat every eight bulbs across the 64 px strip. phase picks
                    // row 0 or 8 of the 16 px-tall strip, so it must stay 0 or 1. The base rim is
                    // always drawn with phase 0.
                    c.region(RIM, 64, 16, (i % 8) * 8, phase * 8, 8, 8,
                            -along / 2, -rr - size / 2, along, size, seen, 1f, false);
                } else {
                    c.region(RIM_GLOW, 64, 16, (i % 8) * 8, phase * 8, 8, 8,
                            -along / 2, -rr - size / 2, along, size, 0xFFF3C0, 0.9f, true);
                }
                c.pop();
            }
        }
        // Starting the glow loop at phase makes the glowing bulbs hop by one each toggle.
        if (!emissive) return;
        // a glow on every fourth bulb
        for (int i = phase; i < BULBS; i += 4) {
            float ang = rotate + (float) (i * Math.PI * 2 / BULBS);
            c.glow(cx + (float) Math.cos(ang) * rr, cy + (float) Math.sin(ang) * rr,
                    7f, 0xFFE9A0, 0.45f);
        }
    }

    /**
     * The pegs at the slice boundaries, just inside the rim: a drop shadow, a dark
     * border, the peg texture, and bevel highlights and shading.
     */
    private static void pegs(Canvas c, float cx, float cy, float rotate, float seg) {
        float hand = 8.5f;
        for (int i = 0; i < SEGMENTS; i++) {
            float ang = rotate + i * seg;
            float mx = cx + (float) Math.cos(ang) * PEG_R;
            float my = cy + (float) Math.sin(ang) * PEG_R;
            c.push();
            c.translate(mx, my);
            // Drawn before the rotate, so the shadow stays down and right at every angle.
            c.rect(-hand / 2 + 1.5f, -hand / 2 + 2.2f, hand, hand, 0x2A1800, 0.9f); // drop shadow, unrotated
            c.rotate(ang);
            // dark border, then the peg texture
            c.rect(-hand / 2 - 1f, -hand / 2 - 1f, hand + 2, hand + 2, 0x5A3606, 1f);
            c.region(PEG, 16, 16, 0, 0, 2, 2, -hand / 2, -hand / 2, hand, hand, 0xFFFFFF, 1f, false);
            // bevel: light top and left edges, dark bottom edge
            c.rect(-hand / 2, -hand / 2, hand, 1.5f, 0xFFF0B0, 0.9f);
            c.rect(-hand / 2, -hand / 2, 1.5f, hand, 0xFFF0B0, 0.6f);
            c.rect(-hand / 2, hand / 2 - 1.5f, hand, 1.5f, 0x8A5A10, 0.9f);
            c.pop();
        }
    }

    /**
     * The pointer above the wheel: a small mount, the pointer sprite with a drop
     * shadow and a dark outline, and a rivet at its pivot. It bends back as each
     * segment slips under it.
     */
    private static void pointer(Canvas c, float t, boolean fumble) {
        float e = POINTER_TEXEL;
        float rest = 67.49f;
        // At rest the pivot sits at 67.49 - 32 = 35.49 px. pointerLift raises it by up to 130 px
        // on entry and 40 px on exit.
        float top = rest - 8 * e - pointerLift(t);

        float flick = pointerFlick(t, fumble);

        // glow under the pointer
        c.glow(CX, top + 12, 30f, GOLD, 0.45f);

        // ── the mount above the pivot ─────────────────────────────────────────────────
        c.rect(CX - 9, top - 13, 18, 9, 0x3A2400, 1f); // dark outline
        c.rect(CX - 8, top - 12, 16, 7, 0xC88A18, 1f); // body
        c.rect(CX - 8, top - 12, 16, 1.5f, 0xFFE27A, 1f); // top highlight
        c.rect(CX - 1.5f, top - 5, 3, 5, 0x8A5A10, 1f); // the shaft down to the pivot

        // ── 1. the shadow, behind everything ──
        c.push();
        c.translate(CX + 2.5f, top + 3);
        c.rotate(flick);
        // The 8×10 texel sprite draws at 32×40 px and pivots at texel (4, 2), so flick turns it
        // about a point two texels down its centre line.
        c.region(POINTER, 8, 10, 0, 0, 8, 10, -4 * e, -2 * e, 8 * e, 10 * e, 0, 0.45f, false);
        c.pop();

        // ── 2. the outline — the same sprite tinted dark and nudged each way ─────────
        int[][] nudge = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] n : nudge) {
            c.push();
            c.translate(CX + n[0] * 1.3f, top + n[1] * 1.3f);
            c.rotate(flick);
            c.region(POINTER, 8, 10, 0, 0, 8, 10, -4 * e, -2 * e, 8 * e, 10 * e, 0x3A1E00, 1f, false);
            c.pop();
        }

        // ── 3. the pointer itself ──
        c.push();
        c.translate(CX, top);
        c.rotate(flick);
        c.region(POINTER, 8, 10, 0, 0, 8, 10, -4 * e, -2 * e, 8 * e, 10 * e, 0xFFFFFF, 1f, false);
        c.pop();

        // the rivet at the pivot
        c.region(RIVET, 2, 2, 0, 0, 2, 2, CX - e, top - e, 2 * e, 2 * e, 0xFFFFFF, 1f, false);
    }

    // ── beat 3 ──────────────────────────────────────────────────────────────────────

    /**
     * The name plate under the wheel: the drop under the pointer while spinning, the
     * prize once it lands. It is sized to fit the name, with a 120 px minimum.
     */
    private void namePlate(Canvas c, float t) {
        boolean done = t >= SPIN_END;
        // While spinning, this uses the same turned-slice maths as the ticks, so the name changes
        // on each tick.
        DropItem label = done ? best : segments.get(underPointer(t, fumble));
        float vis = prog(t, 3.9f, 4.15f);
        if (vis <= 0) return;
        float baseSize = done ? 13f + 2f * easeBack(prog(t, SPIN_END, SPIN_END + 0.3f)) : 13f;
        float cy = 328f;
        // Adds 28 px of padding around the text, and is never narrower than 120 px.
        float width = Math.max(120f, c.textWidth(label.name(), baseSize, true) + 28f);
        float h = 20f;
        // gold border once the prize is shown
        int frameTone = done ? GOLD : 0x6A5A3A;
        if (done) c.glow(CX, cy, width * 0.6f, best.rarityColor(), 0.35f * vis);
        c.panel(CX - width / 2, cy - h / 2, width, h, 0x120E08, 0.88f * vis, frameTone, vis);
        c.text(label.name(), CX, cy + 0.5f, baseSize, label.rarityColor(),
                Canvas.Align.CENTER, vis, true);
    }
}
