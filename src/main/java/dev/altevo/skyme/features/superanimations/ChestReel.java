/*
 * Plays a scripted chest-opening cutscene driven by elapsed time: the chest drops and opens, a
 * strip of cards scrolls past a marker, and the scene ends on a loot and profit panel. The
 * constructor builds a fixed 40-card strip with the real drop at a target index, plus a pricier
 * near-miss card before it on bust rolls. offset(t) is the one timing curve that card drawing,
 * tick sounds and the marker label all read. update(t, dt) fires keyed sound and particle cues and
 * keeps its own tick and tier state. render(g, t) layers the chest, reel, flying card, tier
 * counter and summary by time window.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.ModelLayer;
import dev.altevo.skyme.features.superanimations.render.Particles;
import dev.altevo.skyme.features.superanimations.render.Rig;
import dev.altevo.skyme.features.superanimations.render.Sprites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Chest-opening reel shared by the Dungeons and Kuudra chest rolls.
 *
 * The chest drops into frame and opens, then a strip of cards spins past a marker
 * and stops on the best drop. A winning card flies to centre stage while a tier
 * counter tallies its coin value; busted rolls flash a "so close" banner over a
 * near-miss card first. A loot and profit summary closes the scene.
 */
public final class ChestReel extends Cutscene {

    /** Backdrop tint per game mode. */
    public enum Kind { DUNGEON(0x08040E), KUUDRA(0x120402); final int tint; Kind(int tint) { this.tint = tint; } }
    /**
     * The chest's art: which model, and for the paid kind which crystal skin.
     */
    public enum Look {
        /**
         * The three trailing ints are the particle colours for the landing dust burst.
         */
        WOOD("wood_chest", null,     7226912, 9396786, 4861460),
        GOLD("gold_chest", null,     13934110, 16308296, 9067016),
        DIAMOND("diamond_chest", null,    2271408, 7333606, 1475724),
        EMERALD("emerald_chest", null,    1544256, 6086794, 676900),
        OBSIDIAN("obsidian_chest", null,  2496060, 4861042, 14723104),
        BEDROCK("bedrock_chest", null,    3815999, 7105651, 2039586),
        /**
         * Every paid look shares one model and body colours and differs only in lid and latch skin
         * and in its third dust colour.
         */
        PAID_BASIC("paid_chest", "basic",    6167576, 9056294, 8366335),
        PAID_HOT("paid_chest", "hot",      6167576, 9056294, 16762938),
        PAID_BURNING("paid_chest", "burning",  6167576, 9056294, 16747546),
        PAID_FIERY("paid_chest", "fiery",   6167576, 9056294, 16727070),
        PAID_INFERNAL("paid_chest", "infernal",6167576, 9056294, 14687834);

        /** The lid's hinge height on the 16-unit body. */
        static final float SEAM = 9;

        /**
         * Three-part model: the base, the lid hinged at SEAM and swung about x, and the latch,
         * which is parented to the lid so it follows the lid's swing.
         */
        final Rig rig;
        final int[] dust;

        Look(String chest, @Nullable String skin, int... dust) {
            // A null skin adds no suffix, so the lid and latch use the plain paid-chest textures.
            String s = skin == null ? "" : "_" + skin;
            rig = new Rig()
                    .part("base",  "chests/" + chest + "_base",        8, 0,    8,  'y', null)
                    .part("lid",   "chests/" + chest + "_lid" + s,     8, SEAM, 16, 'x', null)
                    .part("latch", "chests/" + chest + "_latch" + s,   8, 11,   0,  'x', "lid");
            this.dust = dust;
        }

        /**
         * Maps the wood name case-insensitively; null, empty or any unknown name falls through to
         * BEDROCK.
         */
        public static Look dungeon(@Nullable String wood) {
            return switch (wood == null ? "" : wood.toLowerCase(Locale.ROOT)) {
                case "wood" -> WOOD;
                case "gold" -> GOLD;
                case "diamond" -> DIAMOND;
                case "emerald" -> EMERALD;
                case "obsidian" -> OBSIDIAN;
                default -> BEDROCK;
            };
        }

        /**
         * Matches by prefix, testing the highest tier first, so "fiery_x" gives PAID_FIERY and
         * null or an unknown skin gives PAID_BASIC.
         */
        public static Look paid(@Nullable String skin) {
            String s = skin == null ? "" : skin.toLowerCase(Locale.ROOT);
            if (s.startsWith("infernal")) return PAID_INFERNAL;
            if (s.startsWith("fiery")) return PAID_FIERY;
            if (s.startsWith("burning")) return PAID_BURNING;
            if (s.startsWith("hot")) return PAID_HOT;
            return PAID_BASIC;
        }
    }

    /**
     * Loot and costs behind the summary panel; both totals are recomputed on every call.
     */
    public record Summary(List<DropItem> loot, List<Cost> costs) {

        /**
         * Sums the item prices; empty loot gives 0.
         */
        public double value() {
            double v = 0;
            for (DropItem i : loot) v += i.price();
            return v;
        }

        /**
         * Subtracts every cost from value(), so it can go negative; e.g. loot worth 5M with a 2M
         * cost gives 3M.
         */
        public double profit() {
            double p = value();
            for (Cost c : costs) p -= c.coins();
            return p;
        }
    }

    public record Cost(String name, double coins) {}

    public static final String ID = "chests";

    /** Cards on the strip; [TARGET-1] is the near-miss slot on buzzer rolls, TARGET the drop. */
    static final int CARDS = 40;
    /**
     * Index 34: wins stop further along the strip, so they spin longer.
     */
    static final int WIN_INDEX = CARDS - 6;

    /**
     * Index 30, used for every outcome that is not a win.
     */
    static final int SMALL_INDEX = CARDS - 10;

    /**
     * Pixel distance between card centres along the strip, and the divisor that turns offsets into
     * card indices.
     */
    private static final float SPACING = 82;

    /**
     * Radius of the virtual drum the cards wrap around; card angle is arc length over this.
     */
    private static final float RADIUS = 336;

    /**
     * Timeline in seconds: the chest lands, opens, the reel starts, the win reel stops, the card
     * flies, and it arrives at centre stage.
     */
    private static final float T_LAND = 0.55f;

    private static final float T_OPEN = 1.60f;

    private static final float T_REEL = 2.05f;

    private static final float T_STOP = 6.60f;

    private static final float T_FLY = 7.15f;

    private static final float T_HERO = 7.60f;
    /**
     * The stop time for non-win reels, earlier than T_STOP.
     */
    private static final float SMALL_STOP = 5.0f;

    private static final float CX = 320;

    private static final float REEL_Y = 158;
    private static final float CARD_W = 70;
    private static final float CARD_H = 88;

    /**
     * On near-miss rolls the reel hovers from stopAt - SLIP_HOLD and slips onto the real drop over
     * the last SLIP seconds.
     */
    private static final float SLIP_HOLD = 0.95f;
    private static final float SLIP = 0.3f;

    /**
     * The summary start time for each outcome; duration() adds SUMMARY_TIME to it.
     */
    private static final float WIN_SUMMARY = 12.6f;
    private static final float SMALL_SUMMARY = 6.9f;
    private static final float SUMMARY_TIME = 5.0f;
    /**
     * At most nine summary rows; with more items the ninth row becomes a "+N more" line.
     */
    private static final int SUMMARY_ROWS = 9;

    private static final Identifier CARD = Sprites.tex("chests/reel_card");
    private static final Identifier RAY = Sprites.tex("shared/fx_light_ray");
    private static final Identifier GLOW = Sprites.tex("glow");

    /** Tier ladder the win counter climbs through. */
    public static final List<Pieces.Tier> TIERS = List.of(
            new Pieces.Tier(0, "NICE WIN", 0x55FF55, 0x0B2A12, false),
            new Pieces.Tier(1e7, "BIG WIN", 0x5FD3FF, 0x0B2233, false),
            new Pieces.Tier(1e8, "MEGA WIN", 0xFFD84A, 0x3A2A00, false),
            new Pieces.Tier(3e8, "LEGENDARY WIN", 0xFF6FD8, 0x3A0B2E, false),
            new Pieces.Tier(8e8, "INSANE WIN", 0xFFFFFF, 0x16301A, true)
    );

    private final Kind kind;
    private final Look look;
    private final String title;
    private final String subtitle;
    private final DropItem best;
    private final List<DropItem> cards;
    private final int target;

    /**
     * The near-miss card, set only on BUST rolls when some filler is pricier than the real drop.
     */
    private final @Nullable DropItem tease;

    private final float stopAt;
    private final Summary summary;
    /**
     * The last card index that ticked; MIN_VALUE marks that no card has been seen yet, so the
     * first frame of the spin makes no sound.
     */
    private int lastCard = Integer.MIN_VALUE;

    /**
     * The last counter tick step, and the last tier reached, so each sound fires once per change.
     */
    private int lastCount = -1;

    private Pieces.Tier lastTier = null;

    public ChestReel(Kind kind, Look look, String title, String subtitle, DropItem best,
                     List<DropItem> filler, Outcome outcome, Summary summary) {
        super(outcome);
        this.summary = summary;
        this.kind = kind;
        this.look = look;
        this.title = title;
        this.subtitle = subtitle;
        this.best = best;

        // One fixed strip the reel scrolls along, so it spins the same way every run.
        List<DropItem> pool = filler.isEmpty() ? List.of(best) : filler;
        // Cards are picked with stride 7 from offset 3 and wrap around the pool; with 5 fillers
        // the strip starts at indices 3, 0, 2, 4, 1.
        List<DropItem> c = new ArrayList<>(CARDS);
        for (int i = 0; i < CARDS; i++) c.add(pool.get((i * 7 + 3) % pool.size()));

        // The real drop sits deeper on the strip for wins, which spin longer.
        target = outcome == Outcome.WIN ? WIN_INDEX : SMALL_INDEX;
        // Whatever the pattern placed at the target is overwritten, so the real drop always sits
        // there.
        c.set(target, best);
        // Near miss: on a bust, the priciest filler drop that beats the real one
        // sits just before it, so the reel can hover on it and then slip past.
        DropItem t = null;
        if (outcome == Outcome.BUST) {
            // Keeps the strictly pricier filler with the highest price; on a tie the first one
            // found wins. If nothing beats the real drop, there is no near miss.
            for (DropItem d : filler) if (d.price() > best.price() && (t == null || d.price() > t.price())) t = d;
        }
        this.tease = t;
        if (t != null) c.set(target - 1, t);
        // The strip is frozen here, and every render and sound reads this same list.
        cards = List.copyOf(c);
        // The stop time follows the same win test as target, so a win stops at T_STOP and any
        // other outcome at SMALL_STOP.
        stopAt = outcome == Outcome.WIN ? T_STOP : SMALL_STOP;
    }

    public DropItem best() { return best; }
    public List<DropItem> cards() { return cards; }
    public @Nullable DropItem tease() { return tease; }
    public int target() { return target; }
    public Kind kind() { return kind; }
    public Look look() { return look; }
    public Summary summary() { return summary; }
    public float summaryAt() { return outcome == Outcome.WIN ? WIN_SUMMARY : SMALL_SUMMARY; }

    @Override public String id() { return "chests"; }
    @Override public String name() { return "Chest Reel"; }
    @Override public float duration() { return summaryAt() + SUMMARY_TIME; }
    @Override public boolean always() { return true; }
    @Override public String bestDropName() { return best.name(); }
    @Override public double bestDropCoins() { return best.price(); }

    /**
     * Scroll offset of the strip in pixels at time {@code t}. Without a near miss the
     * strip overshoots the target a little and eases back; with one it hovers just
     * past the near-miss card, then slips onto the real drop at the stop.
     */
    float offset(float t) {
        // Resting offset: target times spacing, e.g. 34 × 82 = 2788 px on a win.
        float d = target * SPACING;
        if (tease != null) {
            // Spin up to rest slightly into the near-miss card, jitter there, then slip on.
            float tF = d - SPACING + SPACING * 0.12f;
            float spinT = prog(t, T_REEL, stopAt - SLIP_HOLD);
            // Cubic-style ease-out from six cards before the start (-492 px) up to the hover
            // point.
            if (spinT < 1) return lerp(-SPACING * 6, tF, 1 - (float) Math.pow(1 - spinT, 3.4));
            // While hovering, the strip jitters by ±1.5 px.
            if (t < stopAt - SLIP) return tF + (float) Math.sin((t - stopAt) * 30) * 1.5f;
            float e = easeIn(prog(t, stopAt - SLIP, stopAt));
            // Eases in onto the drop, then dips up to 6 px back over the 0.3 s after the stop.
            return lerp(tF, d, e) - (float) Math.sin(prog(t, stopAt, stopAt + 0.3f) * Math.PI) * 6;
        }
        float spinT = prog(t, T_REEL, stopAt);
        float e = 1 - (float) Math.pow(1 - spinT, 3.4);
        // Spins past the target by 0.42 of a card, e.g. to 2822.44 px on a win.
        if (spinT < 1) return lerp(-SPACING * 6, d + SPACING * 0.42f, e);
        // Settle: ease the overshoot back onto the target card.
        float b = prog(t, stopAt + 0.05f, stopAt + 0.45f);
        // Cubic ease-in-out from the overshoot back onto d, starting 0.05 s after the stop.
        return lerp(d + SPACING * 0.42f, d,
                b < 0.5f ? 4 * b * b * b : 1 - (float) Math.pow(-2 * b + 2, 3) / 2);
    }

    /** Index of the card resting under the marker at time {@code t} (tests' selection oracle). */
    public int underMarkerForTesting(float t) { return underMarker(t); }

    int underMarker(float t) {
        // Rounds to the nearest card and clamps it into the strip, so the negative offsets at spin
        // start read as card 0.
        return Math.clamp(Math.round(offset(t) / SPACING), 0, CARDS - 1);
    }

    @Override
    public void update(float t, float dt) {
        boolean win = outcome == Outcome.WIN;
        // Each cue has its own key, so every one-shot effect is tied to one key and time.
        cue(t, T_LAND, "land", () -> {
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.6f, 0.35f, 0, "land");
            Sfx.thud();
            SuperAnimations.shake(0.25f);
            particles.burst(CX, REEL_Y + 104, 18, look.dust, 160, 0.9f, 5f, -30, Particles.Shape.SQUARE);
        });
        // Wins rattle the lid three times before opening, other rolls once.
        float[] rattles = win ? new float[]{0.95f, 1.2f, 1.4f} : new float[]{1.1f};
        for (int i = 0; i < rattles.length; i++) {
            cue(t, rattles[i], "rattle" + i, () ->
                    Sfx.layer(SoundEvents.CHEST_LOCKED, 1f, 0.6f, 0, "rattle"));
        }
        cue(t, T_OPEN, "open", () -> {
            if (win) {
                Sfx.layer(SoundEvents.ENDER_CHEST_OPEN, 0.9f, 0.8f, 0, "open");
                Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.4f, 0.25f, 0.02f, "open");
                SuperAnimations.shake(0.4f);
            } else {
                Sfx.layer(SoundEvents.CHEST_OPEN, 1f, 0.7f, 0, "open");
                Sfx.click();
            }
            int rc = win ? best.rarityColor() : 0xFFFFFF;
            particles.burst(CX, REEL_Y + 42, win ? 60 : 16, new int[]{rc, 0xFFFFFF, Canvas.shade(rc, 0.5f)},
                    win ? 340 : 170, 1.6f, 3f, 260, Particles.Shape.STAR);
            particles.burst(CX, REEL_Y + 42, win ? 30 : 8, new int[]{0xFFFFFF, 0xFFE8A0},
                    360, 1.1f, 3f, 240, Particles.Shape.SPARK);
        });
        cue(t, T_REEL, "reel", Sfx::whoosh);
        // The summary sound depends on profit sign: a zero profit counts as good.
        cue(t, summaryAt() + 0.02f, "card", summary.profit() >= 0 ? Sfx::twinkle : Sfx::bust);
        // Tick once for every card that passes the marker.
        if (t > T_REEL && t < stopAt) {
            // Adding half a spacing makes the index change as each card centre crosses the marker,
            // giving one tick per card passed.
            int card = (int) Math.floor((offset(t) + SPACING * 0.5f) / SPACING);
            if (card != lastCard) {
                if (lastCard != Integer.MIN_VALUE) Sfx.tick();
                lastCard = card;
            }
        }
        cue(t, stopAt, "stop", () -> {
            if (win) {
                Sfx.chime();
                Sfx.layer(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.4f, 0.05f, "stop");
            } else {
                Sfx.click();
            }
        });
        // Non-win rolls return after their near-miss and NICE WIN cues and never reach the fly,
        // hero or counter effects.
        if (!win) {
            if (tease != null) {
                // The bait pling marks the start of the hover on the near-miss card, and the slip
                // cue marks its slide off.
                cue(t, stopAt - SLIP_HOLD, "bait", () -> {
                    Sfx.layer(SoundEvents.NOTE_BLOCK_PLING, 1.2f, 0.5f, 0, "bait");
                    Sfx.layer(SoundEvents.NOTE_BLOCK_PLING, 1.5f, 0.5f, 0.12f, "bait");
                });
                cue(t, stopAt - SLIP, "slip", () -> {
                    Sfx.tick();
                    Sfx.layer(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.7f, 0.15f, "slip");
                    Sfx.layer(SoundEvents.NOTE_BLOCK_BASS, 0.5f, 0.7f, 0.3f, "slip");
                });
            }
            cue(t, stopAt + 0.6f, "nice", () -> {
                Sfx.chime();
                particles.burst(CX, REEL_Y, 20, new int[]{0x55FF55, 0xFFFFFF}, 220, 1f, 3f, 120, Particles.Shape.STAR);
            });
            return;
        }
        cue(t, T_FLY, "fly", Sfx::whoosh);
        cue(t, T_HERO, "hero", () -> {
            Sfx.fanfare();
            SuperAnimations.shake(0.3f);
            particles.burst(CX, REEL_Y - 8, 34, new int[]{best.rarityColor(), 0xFFFFFF, 0xFFE8FF},
                    300, 1.4f, 3f, 120, Particles.Shape.STAR);
        });
        if (t > T_HERO && t < summaryAt()) {
            float since = t - T_HERO;
            // The tier is looked up from the value counted up since the hero moment, not from the
            // final price, so tiers are reached one by one.
            Pieces.Tier tier = Pieces.tierAt(Pieces.countedValue(best.price(), since), TIERS);
            if (tier != null && tier != lastTier) {
                // The first tier is silent when its threshold is 0 (NICE WIN), so the sound only
                // plays on a real climb.
                if (lastTier != null || tier.at() > 0) Sfx.tierUp(TIERS.indexOf(tier));
                lastTier = tier;
                SuperAnimations.shake(0.25f);
                particles.burst(CX, REEL_Y - 8, 30, new int[]{tier.rainbow() ? 0xFF5FFF : tier.color(), 0xFFFFFF},
                        280, 1.3f, 3f, 160, Particles.Shape.STAR);
            }
            if (since > 0.6f && since < 4.2f) {
                // Counter ticks run at 16 steps a second between 0.6 s and 4.2 s after the hero
                // moment.
                int count = (int) Math.floor(since * 16);
                if (count != lastCount) {
                    lastCount = count;
                    Sfx.tick();
                }
            }
            // Chance per frame scales with dt, which averages about 30 coin particles and 5 coin
            // sounds a second while dt × 30 stays below 1.
            if (particles.random().nextFloat() < dt * 30) {
                particles.burst(CX + (particles.random().nextFloat() - 0.5f) * 60, REEL_Y - 8, 1,
                        new int[]{0xFFCF3A}, 300, 2f, 4f, 520, Particles.Shape.COIN);
            }
            if (particles.random().nextFloat() < dt * 5) Sfx.coin();
        }
    }

    /** Body transform with a squash/stretch that rides out of the landing. */
    private Matrix4f chest(float t, float power) {
        // spawn drives the drop from 420 px above, open lifts and grows the chest after the lid
        // opens, and bounce is a decaying hop after landing.
        float spawn = prog(t, 0, T_LAND);
        float open = easeIn(prog(t, T_OPEN + 0.35f, T_OPEN + 0.80f));
        float bounce = t > T_LAND ? Math.max(0, (float) Math.sin((t - T_LAND) * 18)) * 7 * (float) Math.exp(-(t - T_LAND) * 8) : 0;
        float bodyY = lerp(-420, 0, easeIn(spawn)) + open * 260 - bounce;
        float impact = t > T_LAND ? (float) Math.exp(-(t - T_LAND) * 9) : 0;
        // Stretched to 1.08 while falling, then a decaying squash wobble after impact.
        float sy = t > T_LAND ? 1 - impact * 0.14f * (float) Math.cos((t - T_LAND) * 30) : 1.08f;
        float CY = 290 + bodyY;
        // power scales the shaking as the chest strains before opening.
        float lurch = (float) Math.sin(t * 61) * 4 * power;
        float ry = (float) Math.sin(t * 47) * 0.04f * power;
        float rx = 0.32f;
        float rz = (float) Math.sin(t * 53) * 0.03f * power;
        Matrix4f raw = Rig.place(CX + lurch, CY, 6.2f * (1 + open * 0.6f),
                (float) (Math.PI - 0.5f + ry), rx, rz,
                8, 0, 8);
        // Scales about the body's own centre; x uses 1/√sy so width moves opposite to height.
        return new Matrix4f().translate(CX, CY, 0)
                .scale(1 / (float) Math.sqrt(sy), sy, 1)
                .translate(-CX, -CY, 0).mul(raw);
    }

    @Override
    public void render(Canvas g, float t) {
        boolean win = outcome == Outcome.WIN;

        // The backdrop fades in over the first 0.3 s in the mode's tint.
        g.backdrop(0.72f * prog(t, 0f, 0.3f), kind.tint);
        int rc = best.rarityColor();
        boolean afterFly = win && t >= T_HERO;

        float scene = g.alpha;
        // The whole stage fades out over the 0.3 s before the summary; alpha is restored
        // afterwards so the title and summary are not dimmed.
        g.alpha = scene * (1f - prog(t, summaryAt() - 0.30f, summaryAt()));
        if (g.alpha > 0f) {
            if (t < T_OPEN + 0.85f) renderChest(g, t, win, rc);
            // The reel shows from just before it starts; on a win it is dropped once the belt has
            // folded away after the fly.
            if (t > T_REEL - 0.15f && !(win && t > T_FLY + 0.70f)) renderReel(g, t, win);
            if (win && t > T_FLY) renderFly(g, t);
            if (afterFly) { Pieces.countTier(g, t, T_HERO, best, TIERS); if (t < T_HERO + 0.4f) g.glow(CX, REEL_Y - 8, 420, 0xFFFFFF, 0.8f * (1f - prog(t, T_HERO, T_HERO + 0.4f))); }
        }
        g.alpha = scene;
        if (t > 0.2f && t < T_REEL + 0.20f) {
            // The title fades in from 0.2 s and fades out around the reel start.
            float f = prog(t, 0.2f, 0.5f) * (1f - prog(t, T_REEL - 0.10f, T_REEL + 0.20f));
            g.text(title, CX, 40, 22, 0xFFD84A, Canvas.Align.CENTER, f, true);
            g.text(subtitle, CX, 62, 11, 0xD8C8F0, f);
        }

        if (t > summaryAt()) summaryCard(g, t, summaryAt());
    }

    private void summaryCard(Canvas g, float t, float at) {
        float intro = prog(t, at, at + 0.35f);
        // Sorts a copy, priciest first, leaving the summary's list unchanged.
        List<DropItem> loot = new ArrayList<>(summary.loot());
        loot.sort(Comparator.comparingDouble(DropItem::price).reversed());

        // With 12 items, drawn = 8 and rows = 9, and row 9 reads "+4 more".
        int drawn = loot.size() > SUMMARY_ROWS ? SUMMARY_ROWS - 1 : loot.size();
        int rows = Math.min(loot.size(), SUMMARY_ROWS);
        boolean kuudra = kind == Kind.KUUDRA;
        float w = 360;
        // The panel height grows by 15 px for each loot row and 16 px for each cost line.
        float h = 134 + rows * 15 + summary.costs().size() * 16;

        float x = CX - w / 2, y = 26 + (1 - intro) * 12;
        SceneArt.panel(g, x, y, w, h, intro, kuudra ? 0x50261C : 0x2C2450, kuudra ? 0x8A4630 : 0x54468A);
        g.text(title, x + 14, y + 16, 13, 0xFFD84A, Canvas.Align.LEFT, intro, true);
        g.text(loot.size() + (loot.size() == 1 ? " item" : " items"), x + w - 14, y + 16, 11, 0xAAAABB, Canvas.Align.RIGHT, intro, false);

        boolean prices = g.config().showPrice;
        for (int i = 0; i < rows; i++) {
            // Rows fade in one after another, 0.07 s apart.
            float ri = intro * prog(t, at + 0.15f + i * 0.07f, at + 0.35f + i * 0.07f);
            float ry = y + 38 + i * 15;
            if (i == drawn) {
                g.text("+" + (loot.size() - drawn) + " more", x + 14, ry, 11, 0x9A9AAA, Canvas.Align.LEFT, ri, false);
                continue;
            }
            DropItem d = loot.get(i);
            float size = 11;
            float budget = w - 28 - 60; // the coin column sits on the right edge
            float tw = g.textWidth(d.name(), size, false);
            // Long names shrink to fit the 272 px left of the coin column.
            if (tw > budget) size *= budget / tw;
            g.text(d.name(), x + 14, ry, size, d.rarityColor(), Canvas.Align.LEFT, ri, false);
            if (prices) g.text(d.price() > 0 ? SceneArt.shortCoins(d.price()) : "-", x + w - 14, ry, 10, 0xC8C8D0, Canvas.Align.RIGHT, ri, false);
        }

        float ry = y + 50 + rows * 15;
        g.text("Value", x + 14, ry, 11, 0xFFFFFF, Canvas.Align.LEFT, intro, false);
        if (prices) g.text(SceneArt.shortCoins(summary.value()), x + w - 14, ry, 11, 0xFFFFFF, Canvas.Align.RIGHT, intro, false);
        for (Cost c : summary.costs()) {
            ry += 16;
            g.text(c.name(), x + 14, ry, 11, 0xBBBBBB, Canvas.Align.LEFT, intro, false);
            if (prices) g.text(c.coins() > 0 ? "-" + SceneArt.shortCoins(c.coins()) : "-", x + w - 14, ry, 11, 0xFF5555, Canvas.Align.RIGHT, intro, false);
        }

        double profit = summary.profit();
        int pc = profit >= 0 ? 0x55FF55 : 0xFF5555;
        g.text("Profit", x + 14, ry + 22, 17, pc, Canvas.Align.LEFT, intro, true);
        // The profit rolls up from 0 over 1.1 s; a plus sign is only added above zero.
        if (prices) g.text((profit > 0 ? "+" : "") + SceneArt.shortCoins(profit * easeOut(prog(t, at + 0.5f, at + 1.6f))),
                x + w - 14, ry + 22, 17, pc, Canvas.Align.RIGHT, intro, true);

        g.text("Bazaar sell price, else lowest BIN", x + 14, ry + 42, 9, 0x7A8AA0, Canvas.Align.LEFT, intro, false);
        g.text("Nothing is bought yet: the chest opens next and the choice is yours", x + 14, ry + 54, 9, 0x9AAAC0, Canvas.Align.LEFT, intro, false);
    }

    private void renderChest(Canvas g, float t, boolean win, int rc) {
        // Strain builds from 0.85 s until the lid opens; non-win chests strain at 45% power.
        float strain = t < T_OPEN ? prog(t, 0.85f, T_OPEN) : 0;
        float power = strain * (win ? 1f : 0.45f);
        Matrix4f m = chest(t, power);

        // These values are radians: a small rattle before opening, then an elastic swing to 1.95
        // (win) or 1.6 after it.
        float lidDeg =
                t < T_OPEN ? Math.max(0, (float) Math.sin(t * 38)) * 0.07f * power :
                        elastic(prog(t, T_OPEN, T_OPEN + 0.7f)) * (win ? 1.95f : 1.6f);

        // The light from the chest fades in for 0.15 s after opening and fades out over 0.4 s once
        // the reel starts.
        float beam = prog(t, T_OPEN, T_OPEN + 0.15f) * (1 - prog(t, T_REEL, T_REEL + 0.40f));
        // Screen position of the lid seam's centre, used to anchor the beam and glows.
        Vector3f top = Rig.project(m, 8, Look.SEAM, 8);
        if (beam > 0) {
            if (win && g.config().lightRays) {
                float pulse = 1 + (float) Math.sin(t * 20) * 0.05f;
                Sprites.frame(g, RAY, 16, 64, 1, true, 0, top.x, top.y - 150, 110 * pulse, 320,
                        (float) Math.PI, Canvas.shade(rc, 0.35f), beam * 0.7f, true);
            }
            g.glow(top.x, top.y, 110, rc, beam * 0.9f);
        }

        // Draw the rig with the lid and latch swung by the current lid angle.
        ModelLayer.Batch layer = new ModelLayer.Batch(g);
        double lid = Math.toDegrees(lidDeg);
        look.rig.draw(layer, m, k -> switch (k) {
            case "lid" -> lid;
            // The latch tilts back, reaching -22.5° once the lid is past 1.2 rad.
            case "latch" -> -22.5 * Math.clamp(lidDeg / 1.2, 0, 1);
            default -> 0;
        });
        layer.flush();

        if (t < T_OPEN && strain > 0) {
            // Glow on the seam at the front face, pulsing with strain while the chest is still
            // shut.
            Vector3f core = Rig.project(m, 8, Look.SEAM, -0.5f);
            float heat = strain * (win ? 0.9f : 0.4f) * (0.6f + (float) Math.sin(t * 30) * 0.4f);
            Sprites.frame(g, GLOW, 64, 64, 1, true, 0, core.x, core.y, 150, 26, 0,
                    Canvas.shade(rc, 0.30f), heat, true);
        }

        if (beam > 0) g.glow(top.x, top.y - 10, 70, 0xFFFFFF, beam * 0.6f);

        if (win && t > T_OPEN && t < T_OPEN + 0.4f) {
            g.glow(CX, REEL_Y + 22, 420, 0xFFFFFF, 0.85f * (1f - prog(t, T_OPEN, T_OPEN + 0.4f)));
        }
    }

    /**
     * Elastic ease-out with period 0.3: it overshoots, rings, and settles at exactly 1.
     */
    private static float elastic(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        float p = 0.30f;
        return (float) (Math.pow(2, -10 * t) * Math.sin((t - p / 4) * (2 * Math.PI) / p) + 1);
    }

    private void renderReel(Canvas g, float t, boolean win) {
        float rise = easeOut(prog(t, T_REEL - 0.15f, T_REEL + 0.35f));
        float fly = win ? easeIn(prog(t, T_FLY + 0.20f, T_FLY + 0.70f)) : 0;
        float belt = rise * (1 - fly);
        // Nothing is drawn while the belt is almost gone.
        if (belt <= 0.01f) return;

        float bh = 124 * rise;
        g.rect(0, REEL_Y - bh / 2, 640, bh, 0x07050C, 0.82f * belt);
        g.rect(0, REEL_Y - bh / 2 - 3, 640, 3, 0xFFC23A, belt);
        g.rect(0, REEL_Y + bh / 2, 640, 3, 0xFFC23A, belt);

        float offset = offset(t);
        float settle = prog(t, stopAt + 0.45f, stopAt + 0.8f);
        List<int[]> labels = new ArrayList<>(); // card, cx, cy, w, h

        for (int i = 0; i < CARDS; i++) {
            if (win && i == target && t > T_FLY) continue;
            // Card angle on the drum: with RADIUS 336, cards beyond 1.25 rad, about 5.1 cards
            // either side of the marker, are skipped.
            float a = (i * SPACING - offset) / RADIUS;
            if (Math.abs(a) >= 1.25f) continue;

            // Cards turn edge-on toward the sides: x moves along sin(a) and width shrinks by
            // cos(a).
            float scale = (float) Math.cos(a);
            float cx = CX + (float) Math.sin(a) * RADIUS;
            float cy = REEL_Y;
            float cw = CARD_W * scale, ch = CARD_H;
            float s = rise, dim = 0;
            if (i == target) {
                // Once settled, the target card grows by 14% and pulses gently.
                s *= 1 + settle * (1 + (float) Math.sin(t * 10) * 0.04f) * 0.14f;
            } else {
                float f = Math.abs(i - target) * 0.05f;
                // On a win the other cards sink away in turn, 0.05 s later for each step from the
                // target, and vanish once fully gone.
                float away = win ? easeIn(prog(t, stopAt + 0.50f + f, stopAt + 1.00f + f)) : 0;
                cy += away * 150;
                s *= 1 - away * 0.6f;
                dim = settle * 0.55f;
                if (away >= 1) continue;
            }
            card(g, cards.get(i), cx, cy, cw * s, ch * s, dim, belt);
            labels.add(new int[]{i, Math.round(cx), Math.round(cy), Math.round(cw * s), Math.round(ch * s)});
            // The card's item icon, gently wobbling.
            g.item(cards.get(i).stack(), cx, cy - 10 * s, 40 * s * scale, (float) Math.sin(t * 2 + i) * 0.35f, 0.1f, 0);
        }
        if (!win || t <= T_FLY) {
            // Labels are drawn after the batched item icons are flushed, from the positions saved
            // in the loop.
            g.flushItems();
            for (int[] l : labels) {
                DropItem d = cards.get(l[0]);
                // Skip cards too narrow for a readable label.
                if (l[3] < 40) continue;
                String txt = shortName(d.name());
                // The font scales with card height and shrinks to 88% of the card width if needed.
                float size = 6.5f * l[4] / CARD_H;
                float tw = g.textWidth(txt, size, false);
                if (tw > l[3] * 0.88f) size *= l[3] * 0.88f / tw;
                g.text(txt, l[1], l[2] + l[4] * 0.19f, size, 0xFFFFFF, Canvas.Align.CENTER, belt, false);
            }
        }

        g.pointer(CX, REEL_Y - bh / 2 - 14, REEL_Y - bh / 2 + 2, 9, 0xFFCF3A, belt);
        g.push();
        // The lower marker is the same pointer rotated half a turn about a point under the belt.
        g.translate(CX, REEL_Y + bh / 2 + 14);
        g.rotate((float) Math.PI);
        g.translate(-CX, 0);
        g.pointer(CX, 0, 16, 9, 0xFFCF3A, belt);
        g.pop();
        g.rect(CX - 1, REEL_Y - bh / 2 + 4, 2, bh - 8, 0xFFD84A,
                belt * 0.55f * (1 - prog(t, stopAt + 0.30f, stopAt + 0.6f)));

        g.glow(CX, REEL_Y, 70, rc(win), 0.85f * prog(t, stopAt + 0.30f, stopAt + 0.70f) * (1 - fly) * (win ? 1f : 0.5f));

        // Name the card actually under the marker.
        DropItem under = cards.get(underMarker(t));
        if (!win || t < T_FLY) g.text(under.name(), CX, REEL_Y + 88, 15, under.rarityColor(), Canvas.Align.CENTER, belt, true);

        // The banner runs from the slip until 0.7 s after the stop, pops in with easeBack and
        // fades in its last 0.25 s.
        if (tease != null && t > stopAt - SLIP && t < stopAt + SLIP_HOLD - 0.25f && g.config().dropBanner) {
            float pop = easeBack(prog(t, stopAt - SLIP, stopAt + 0.1f))
                    * (1 - prog(t, stopAt + SLIP_HOLD - 0.5f, stopAt + SLIP_HOLD - 0.25f));
            g.text(I18n.get("skyme.superAnimations.fumble.soClose"),
                    CX, REEL_Y - 106, 26 * Math.max(0.01f, pop), 0xFFB04A, Canvas.Align.CENTER, pop, true);
        }
        // The near-miss glow builds during the hover and ends at the stop.
        if (tease != null && t > stopAt - SLIP_HOLD && t < stopAt) {
            g.glow(CX, REEL_Y, 80, tease.rarityColor(), 0.6f * prog(t, stopAt - SLIP_HOLD, stopAt - SLIP));
        }

        // Non-win rolls get their NICE WIN banner and coin value 0.6 s after the stop.
        if (!win && t > stopAt + 0.6f) {
            float f = prog(t, stopAt + 0.6f, stopAt + 0.9f);
            if (g.config().dropBanner) g.text("NICE WIN", CX, REEL_Y - 106, 26, 0x55FF55, Canvas.Align.CENTER, f, true);
            if (g.config().showPrice && best.price() > 0) {
                g.text(coins(best.price()) + " coins", CX, REEL_Y + 110, 13, 0xFFD84A, Canvas.Align.CENTER, f, true);
            }
        }
    }

    /** The winning drop's rarity colour on a win, NICE WIN green otherwise. */
    private int rc(boolean win) {
        return win ? best.rarityColor() : 0x55FF55;
    }

    private static String shortName(String name) {
        // Names over 16 chars keep 15 chars, trimmed, plus an ellipsis; exactly 16 stay whole.
        return name.length() > 16 ? name.substring(0, 15).strip() + "…" : name;
    }

    private void card(Canvas g, DropItem d, float cx, float cy, float w, float h, float dim, float alpha) {
        // Skips cards too thin to draw, as in the edge-on frames of the fly spin.
        if (w < 2) return;
        Sprites.region(g, CARD, 32, 40, 0, 0, 32, 40, cx - w / 2, cy - h / 2, w, h, 0xFFFFFF, alpha);
        // The rarity bar covers texels 4–28 across and 32–36 down of the 32×40 card art, scaled to
        // the card size.
        g.rect(cx - w / 2 + w * 4 / 32f, cy - h / 2 + h * 32 / 40f, w * 24 / 32f, h * 4 / 40f,
                d.rarityColor(), alpha);
        g.glow(cx, cy - h * 0.12f, w * 0.55f, d.rarityColor(), 0.35f * alpha * (1 - dim));
        // Darken cards that did not win.
        if (dim > 0) g.rect(cx - w / 2, cy - h / 2, w, h, 0x000000, dim * alpha);
    }

    /** The winning card leaves the belt, spins and grows on its way to centre stage. */
    private void renderFly(Canvas g, float t) {
        // After the hero moment the counter takes over, so nothing is drawn here.
        if (t >= T_HERO) return;
        float p = prog(t, T_FLY, T_HERO);
        // Cubic ease-in-out over the 0.45 s flight.
        float e = p < 0.5f ? 4 * p * p * p : 1 - (float) Math.pow(-2 * p + 2, 3) / 2;
        // cos(e·3π) gives one and a half turns and ends at -1, so the card lands back-facing at
        // full width; |spin| sets the width.
        float spin = (float) Math.cos(e * Math.PI * 3);
        // Starts at 1.14 to match the settled target card and grows to 1.64.
        float s = 1.14f + e * 0.5f;
        float y = lerp(REEL_Y, REEL_Y - 8, e);
        card(g, best, CX, y, CARD_W * s * Math.abs(spin), CARD_H * s, 0, 1);
        // The icon shows only while the front face is turned toward the viewer.
        if (spin > 0) g.item(best.stack(), CX, y - 10 * s, 40 * s * spin, 0, 0.1f, 0);
        g.glow(CX, y, 90 * s, best.rarityColor(), 0.6f);
    }

}
