/*
 * Plays a timed frozen-corpse cutscene whose win or miss path is fixed once by the constructor
 * from whether a prize was passed. The constructor sorts the drops by price and derives the shared
 * state that both passes read: the prize, the runner-up list, the drops popped per strike, the
 * consolation and the tint. update() fires the sounds, shake and particle bursts at fixed times
 * through cue, with one key name per event. render() draws the layers back to front each frame
 * from the same timeline constants: backdrop, glows, ice block, pickaxe, slots, debris, the win or
 * miss effects and finally the profit card.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.superanimations.SceneArt.SceneDrop;
import dev.altevo.skyme.features.superanimations.render.BlockModel;
import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Debris;
import dev.altevo.skyme.features.superanimations.render.Particles;
import dev.altevo.skyme.features.superanimations.render.Scene3D;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Frozen corpse: five pickaxe strikes chip the ice block, each popping one
 * drop into a slot. A prize is a Legendary-or-better item (or any dye)
 * costing at least the min price; it shatters the block and takes the last
 * slot. Otherwise the big swing bounces off, the ice refreezes and the best
 * runner-up slides into the last slot.
 */
public final class CorpseThaw extends Cutscene {

    /**
     * Returned by id().
     */
    public static final String ID = "corpse";

    // ---- timeline (seconds) ----

    private static final float U = 70f;
    /**
     * Strike times in seconds. Index s also picks struck.get(s) and slotX(s). struck never holds
     * more than SLOTS (5) entries, so every struck index has a strike time.
     */
    private static final float[] STRIKES = {1.0f, 2.0f, 3.0f, 4.0f, 5.0f};
    /**
     * Win path only: the block shatters here. The charge cue and the block's tint glow start 1.65s
     * earlier, at 4.1s.
     */
    private static final float SHATTER = 5.75f;
    /**
     * Win path: the prize finale runs from here for 3.6s. The prize then flies to the last slot
     * until 10.95s, which is also when the profit card starts.
     */
    private static final float HERO = 7.05f;
    /**
     * Miss path: the pickaxe starts winding up and the block starts glowing.
     */
    private static final float TEASE = 5.4f;
    /**
     * Miss path: the big swing lands and bounces. The pickaxe's swing sound is cued 0.3s earlier,
     * when its wind-up ends.
     */
    private static final float BIG = 6.1f;
    /**
     * Miss path: the block refreezes. The chip value ramps from 0 to 1 over the next 0.5s.
     */
    private static final float REFREEZE = 6.5f;
    /**
     * Miss path: the consolation rises from here, then lands in the last slot 1.35s later.
     */
    private static final float SLIDE = 7.3f;

    // ---- layout ----

    private static final int SLOTS = 5;
    /**
     * Vertical centre of the slot row, shared by the slots, the settled drops and the name labels.
     */
    private static final float SLOT_Y = 328.0f;
    /** Where the pickaxe strikes the ice. */
    private static final float CRACK_X = 358.0f;
    /**
     * Struck drops start their flight to the slots from CRACK_X, CRACK_Y, and the stray crack
     * starts there too.
     */
    private static final float CRACK_Y = 117.0f;
    /**
     * Tint of the ice box when it is drawn in drawBlock.
     */
    private static final int ICE_TINT = 0x8CCAFF;

    // ---- textures ----

    private static final Identifier ICE = SceneArt.tex("corpse", "ice_block");
    /**
     * Crack sheet of five frames, stepped by one frame per strike in drawBlock.
     */
    private static final Identifier CRACKS = SceneArt.tex("corpse", "ice_cracks");
    /**
     * Drawn as two quads in drawPickaxe: a dark offset shadow first, then the pickaxe itself.
     */
    private static final Identifier PICKAXE = SceneArt.tex("corpse", "mithril_pickaxe");
    /**
     * Base texture of the frozen_corpse block model.
     */
    private static final Identifier CORPSE = SceneArt.tex("corpse",
            "frozen_corpse");
    /**
     * Passed to the block model together with CORPSE as its second texture.
     */
    private static final Identifier CORPSE_GLOW = SceneArt.tex("corpse",
            "frozen_corpse_e");
    /**
     * Orb sheet drawn in drawOrbs, stepped ten frames a second with each orb offset by its index.
     */
    private static final Debris.Sheet ORBS =
            new Debris.Sheet(SceneArt.tex("corpse", "gold_orb"), 64, 16, 4);
    /**
     * Sparkle sprite used during the refreeze.
     */
    private static final Identifier SPARK =
            SkyMe.id("textures/superanimations/spark.png");

    /** Polyline of the stray crack drawn when the big swing bounces off. */
    private static final float[][] STRAY = strayCrack();

    // ---- state ----

    private final String corpseName;
    /**
     * Colour of the corpse name in the profit card header.
     */
    private final int corpseColor;
    /** Non-prize drops, descending price. */
    private final List<SceneDrop> rows;
    /** Drops popped out of the ice during the five strikes. */
    private final List<SceneDrop> struck;
    /**
     * Already carries its banner text and colour when set.
     */
    private final @Nullable SceneDrop prize;
    /** Best runner-up sliding into the last slot on a miss. */
    private final @Nullable SceneDrop consolation;
    /**
     * When null, the profit card has no key line and no key cost is taken from the profit.
     */
    private final @Nullable String keyName;
    /**
     * Subtracted from the drop total only when keyName is set.
     */
    private final double keyPrice;
    /**
     * Accent colour for glows and bursts, shared by update and render.
     */
    private final int tell;

    /**
     * Debris is owned by this cutscene: update steps it and render draws it.
     */
    private final Debris debris = new Debris();

    /**
     * @param prize the major drop, or null when the corpse fumbled
     */
    public CorpseThaw(String corpseName, int corpseColor, List<SceneDrop> drops,
                      @Nullable SceneDrop prize, @Nullable String keyName, double keyPrice) {
        // Every timing branch below reads outcome, so a non-null prize always gives the win
        // timeline.
        super(prize != null ? Outcome.WIN : Outcome.BUST);
        this.corpseName = corpseName;
        this.corpseColor = corpseColor;
        this.keyName = keyName;
        this.keyPrice = keyPrice;

        // Sorting happens on a copy, so the caller's list keeps its order. List.sort is stable, so
        // drops with equal prices keep their input order.
        List<SceneDrop> sorted = new ArrayList<>(drops);
        sorted.sort(Comparator.comparingDouble(SceneDrop::price).reversed());
        // Removes the first element equal to the prize before its banner is applied, so the prize
        // is not listed twice. A null prize only removes a null entry.
        sorted.remove(prize);

        // The banner text and colour come from bannerText and bannerColor.
        this.prize = prize == null ? null : prize.withBanner(
                bannerText(prize), bannerColor(prize), null);
        // List.copyOf gives an unmodifiable list, so the rows() getter hands out a list that
        // cannot be changed.
        this.rows = List.copyOf(sorted);
        // A consolation exists only on a miss with at least one drop, and it is the highest-priced
        // drop. On a miss the struck list then starts at index 1, so the consolation is not popped
        // twice.
        this.consolation = prize == null && !rows.isEmpty() ? rows.getFirst() : null;

        // the best non-prize drops, popped out one per strike
        this.struck = consolation == null
                ? rows.subList(0, Math.min(SLOTS, rows.size()))
                : rows.subList(1, Math.min(SLOTS + 1, rows.size()));

        // the prize's color (gold brightened); a cold blue otherwise
        this.tell = prize == null ? 0xBFE8FF
                : prize.color() == 0xFFAA00 ? 0xFFCC3A : prize.color();
    }

    /**
     * A Legendary-or-better item (any dye counts as one) at or above the user's
     * min drop price
     */
    public static boolean isPrize(SceneDrop drop, double minPrice) {
        // For example, a drop named "X Dye" with a low rarity level still qualifies if its price
        // is 5M and the minimum is 1M. A level-4 drop priced below the minimum never qualifies.
        return (SceneArt.rarityLevel(drop.color()) >= 4 || drop.name().endsWith(" Dye"))
                && drop.price() >= minPrice;
    }

    /** Best-priced {@linkplain #isPrize qualifying} drop in the list, or null */
    public static @Nullable SceneDrop findPrize(List<SceneDrop> drops, double minPrice) {
        // The comparison is strictly greater, so among drops of equal price the first in list
        // order wins.
        SceneDrop best = null;
        for (SceneDrop drop : drops) {
            if (isPrize(drop, minPrice) && (best == null || drop.price() > best.price())) {
                best = drop;
            }
        }
        return best;
    }

    /**
     * A dye always reads "DYE DROP!". Otherwise the tier name is used, and an empty tier becomes
     * "RARE DROP!".
     */
    private static String bannerText(SceneDrop drop) {
        if (drop.name().endsWith(" Dye")) return "DYE DROP!";
        String tier = SceneArt.rarity(drop.color());
        return (tier.isEmpty() ? "RARE" : tier) + " DROP!";
    }

    /**
     * Drops that are not dyes keep their own colour for the banner.
     */
    private static int bannerColor(SceneDrop drop) {
        // a dye's banner is white, never the tier's color
        return drop.name().endsWith(" Dye") ? -1 : drop.color();
    }

    public @Nullable SceneDrop prize() {
        return prize;
    }

    public List<SceneDrop> rows() {
        return rows;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String name() {
        return "Corpse Thaw";
    }

    @Override
    public float duration() {
        // The profit card starts at 10.95s on a win and 8.8s on a miss, which leaves about 3s of
        // card on either path.
        return outcome == Outcome.WIN ? 14.0f : 11.8f;
    }

    @Override
    public float shortAt() {
        return 1.5f;
    }

    @Override
    public String bustText() {
        return "No big drop in this " + corpseName + " corpse";
    }

    @Override
    public @Nullable String bestDropName() {
        // rows is sorted by price in descending order, so its first entry is the best runner-up.
        // With no drops at all this returns null.
        return prize != null ? prize.name()
                : rows.isEmpty() ? null : rows.getFirst().name();
    }

    @Override
    public double bestDropCoins() {
        // Mirrors bestDropName and returns 0.0 when there is nothing to report.
        return prize != null ? prize.price()
                : rows.isEmpty() ? 0.0 : rows.getFirst().price();
    }

    private float profitAt() {
        // Win: 7.05 + 3.9 = 10.95s, the moment the prize settles in its slot.
        return outcome == Outcome.WIN ? HERO + 3.9f : 8.8f;
    }

    /** Best runner-up sliding into the last slot on a miss, or null */
    public @Nullable SceneDrop consolation() {
        return consolation;
    }

    /**
     * Builds 11 points starting at the crack point. Each step moves right by 15 plus a hashed
     * share of 12, and up or down by a hashed offset scaled by 24. drawFumble draws the 10
     * segments between them.
     */
    private static float[][] strayCrack() {
        float[][] points = new float[11][];
        float x = CRACK_X;
        float y = CRACK_Y;
        for (int i = 0; i < points.length; i++) {
            points[i] = new float[]{x, y};
            x += 15.0f + SceneArt.hash(i, 40) * 12.0f;
            y += (SceneArt.hash(i, 41) - 0.62f) * 24.0f;
        }
        return points;
    }

    // ---- simulation ----

    @Override
    public void update(float time, float dt) {
        boolean win = outcome == Outcome.WIN;
        // The config value is a percentage, so 50 gives an amount of 0.5.
        debris.setAmount(SuperAnimations.config().particles / 100f);
        debris.step(dt);

        // For each strike: a swing sound 0.2s before it, the hit effects at the strike, and a pop
        // 0.7s after it while the drop is still in flight.
        for (int s = 0; s < STRIKES.length; s++) {
            float strike = STRIKES[s];
            cue(time, strike - 0.2f, "swing" + s, Sfx::swing);
            cue(time, strike, "hit" + s, () -> {
                Sfx.iceHit();
                SuperAnimations.shake(0.12f);
                debris.burst(SceneArt.SHARDS, CRACK_X, CRACK_Y, 10, 230,
                        0.9f, 11, 8, 640.0f, 0xE8FBFF, false);
                particles.burst(CRACK_X, CRACK_Y, 10, new int[]{0xE8FBFF, 0xFFFFFF},
                        200, 0.6f, 3, 200, Particles.Shape.SPARK);
            });
            // With only three struck drops, strikes 4 and 5 still hit the ice but pop nothing.
            if (s < struck.size()) cue(time, strike + 0.7f, "pop" + s, Sfx::slotPop);
        }

        if (win) {
            cue(time, SHATTER - 1.65f, "tell", Sfx::charge);
            cue(time, SHATTER, "shatter", () -> {
                Sfx.shatter();
                SuperAnimations.shake(0.5f);
                // Spawns 48 shards across a 150 by 210 area centred on (320,150). Horizontal speed
                // is four times the offset from the centre plus jitter, so the shards fly outward.
                // Vertical speed falls in (-360, 60], so most shards go up.
                for (int k = 0; k < 48; k++) {
                    float sx = 320.0f + (debris.random().nextFloat() - 0.5f) * 150.0f;
                    float sy = 150.0f + (debris.random().nextFloat() - 0.5f) * 210.0f;
                    debris.spawn(SceneArt.SHARDS, -1, false, sx, sy,
                            (sx - 320.0f) * 4.0f + (debris.random().nextFloat() - 0.5f) * 300.0f,
                            debris.random().nextFloat() * -420.0f + 60.0f, 1.6f,
                            12.0f + debris.random().nextFloat() * 18.0f,
                            0, 6.0f, U * 12.0f, 0xDFF8FF, false);
                }
                particles.burst(320, 150, 30, new int[]{0xFFFFFF, 0xBFEFFF, tell},
                        320, 1.1f, 3, 120, Particles.Shape.SPARK);
            });
            cue(time, HERO, "fanfare", () -> {
                Sfx.fanfare();
                // The reveal sound uses level 3 for rarity level 5 or above, and level 1
                // otherwise.
                Sfx.reveal(prize != null && SceneArt.rarityLevel(prize.color()) >= 5
                        ? 3 : 1);
                particles.burst(320, 150, 40, new int[]{tell, 0xFFFFFF, 0xFFF3B0},
                        300, 1.4f, 3, 60, Particles.Shape.STAR);
            });
            // Coin rain runs during the 3.6s finale. The chance per frame is dt*10, which gives
            // about ten coins a second whatever the frame rate (about 0.17 per frame at 60 fps). A
            // quarter of the coins also play a sound.
            if (time > HERO && time < HERO + 3.6f && particles.random().nextFloat() < dt * 10.0f) {
                particles.fall(particles.random().nextFloat() * 640.0f, -5, 90,
                        3.0f, 4, 0xFFCF3A, Particles.Shape.COIN);
                if (particles.random().nextFloat() < 0.25f) Sfx.coin();
            }
        }

        // Miss path: wind-up, the bouncing big swing, the refreeze, then the optional consolation.
        if (!win) {
            cue(time, TEASE, "tease", Sfx::charge);
            cue(time, BIG - 0.3f, "bigSwing", Sfx::swing);
            cue(time, BIG, "boing", () -> {
                Sfx.iceHit();
                Sfx.boing();
                SuperAnimations.shake(0.3f);
                debris.burst(SceneArt.SHARDS, CRACK_X, CRACK_Y, 6, 160, 0.7f, 9, 8,
                        640.0f, 0xE8FBFF, false);
                particles.burst(CRACK_X, CRACK_Y, 14, new int[]{0xFFFFFF, 0xFFE27A},
                        260, 0.5f, 3, 200, Particles.Shape.STAR);
            });
            cue(time, REFREEZE, "refreeze", () -> {
                Sfx.refreeze();
                particles.burst(320, 160, 22, new int[]{0xFFFFFF, 0xDFF8FF},
                        130, 0.9f, 2.5f, -20, Particles.Shape.STAR);
            });
            if (consolation != null) {
                cue(time, SLIDE, "slide", Sfx::plop);
                // Fires at SLIDE+1.35, the moment drawSlots finishes the consolation's flight into
                // the last slot.
                cue(time, SLIDE + 1.35f, "slot", Sfx::slotPop);
            }
        }

        // Fires just after the profit card starts, with a sound chosen by the outcome.
        cue(time, profitAt() + 0.02f, "card", win ? Sfx::twinkle : Sfx::bust);
    }

    // ---- render ----

    @Override
    public void render(Canvas c, float time) {
        boolean win = outcome == Outcome.WIN;
        // The backdrop darkens to 0.78 over the first half second.
        c.backdrop(0.78f * prog(time, 0.0f, 0.5f), 0x06121A);

        // intro eases from 0 to 1 over 0.7s and lifts the block from -4 to 0.35 scene units.
        float intro = easeOut(prog(time, 0.0f, 0.7f));
        float lift = lerp(-4.0f, 0.35f, intro);
        // On a win, shake ramps from 4.1s to 5.2s and holds until the shatter. On a miss it rises
        // over 5.4 to 6.0s, then drops to zero within 0.25s of BIG, scaled by 0.7, so at 6.1s it
        // is 1 × 1 × 0.7 = 0.7.
        float shake = win ? prog(time, SHATTER - 1.65f, SHATTER - 0.55f)
                : prog(time, TEASE, TEASE + 0.6f) * (1.0f - prog(time, BIG, BIG + 0.25f)) * 0.7f;
        // Always 0 on a win, so the refreeze tint, the crack fade and the sparkles only appear on
        // a miss.
        float chip = win ? 0.0f : prog(time, REFREEZE, REFREEZE + 0.5f);

        // The blue glow rises 220px into place with intro. On a win it fades over the second after
        // the shatter.
        c.glow(320.0f, 150.0f + (1.0f - intro) * 220.0f, 210.0f, 0x2A6FA8,
                0.35f * intro * (win && time > SHATTER ? 1.0f - prog(time, SHATTER, SHATTER + 1.0f) : 1.0f));
        if (shake > 0.0f && (!win || time < SHATTER)) {
            c.glow(320.0f, 150.0f, 190.0f, tell, 0.45f * shake * (1.0f + (float) Math.sin(time * 9.0f) * 0.2f));
        }

        // The block exists until the shatter on a win, or until 8.8s on a miss, when drawBlock's
        // fade-out ends.
        if (win ? time < SHATTER : time < REFREEZE + 2.3f) {
            drawBlock(c, time, lift, shake, chip, win);
        }
        if (!win) {
            drawFumble(c, time, chip);
        }
        // On a miss the pickaxe stays visible until 7.0s, long enough for its flight after the
        // bounce.
        if (time > 0.45f && time < (win ? SHATTER - 0.25f : BIG + 0.9f)) {
            drawPickaxe(c, time, intro, win);
        }

        drawSlots(c, time, win);
        c.flushItems();

        // name of each struck drop as it pops out of the ice
        for (int i = 0; i < struck.size(); i++) {
            // Uses the same t0 as drawSlots, so each name appears as its drop leaves the ice.
            float t0 = STRIKES[i] + 0.05f;
            if (time > t0 && time < t0 + 0.95f && time < SHATTER + 0.15f) {
                SceneDrop drop = struck.get(i);
                // The name fades in over 0.15s and out over its last 0.2s. For example, at t0+0.85
                // the alpha is 1 − 0.5 = 0.5.
                float a = Math.min(prog(time, t0, t0 + 0.15f), 1.0f - prog(time, t0 + 0.75f, t0 + 0.95f));
                c.text(drop.name(), 320.0f, SLOT_Y - 32.0f, 12,
                        drop.color(), Canvas.Align.CENTER, a, true);
            }
        }

        debris.render(c);

        if (!win) {
            // The comic word pops in at BIG, next to the point where the swing bounces.
            SceneArt.comicWord(c, time, BIG, SceneArt.fumble("corpse.boing"),
                    428.0f, 83.0f, 20.0f, 0xFFE27A);
            // The tag shows while the consolation rises above the slots, with 0.2s fades at each
            // end.
            if (consolation != null && time > SLIDE + 0.15f && time < SLIDE + 1.05f) {
                float a = Math.min(prog(time, SLIDE + 0.15f, SLIDE + 0.35f),
                        1.0f - prog(time, SLIDE + 0.85f, SLIDE + 1.05f));
                SceneArt.nameTag(c, consolation.name(), 320.0f, SLOT_Y - 31.0f, consolation.color(), a);
            }

            // fade the caption out as the profit card comes in
            float cap = c.alpha;
            // The caption fades over 0.35s as the card arrives. The saved alpha is restored right
            // after, so later layers are not dimmed.
            c.alpha *= 1.0f - prog(time, profitAt() - 0.25f, profitAt() + 0.1f);
            if (time < profitAt() + 0.1f) {
                SceneArt.fumbleCaption(c, time, BIG + 0.6f, SceneArt.fumble("corpse.title"),
                        SceneArt.fumble("corpse.line"), 30.0f, 0x9FDCFF);
            }
            c.alpha = cap;
        }

        if (win && prize != null) {
            // A white flash over the scene, fading over 0.6s from the shatter.
            if (time > SHATTER && time < SHATTER + 0.6f) {
                c.glow(320.0f, 160.0f, 420.0f, 0xFFFFFF, 0.8f * (1.0f - prog(time, SHATTER, SHATTER + 0.6f)));
            }
            drawOrbs(c, time);

            // hot is the time since the finale start. From 0 to 3.6s the finale draws the prize.
            // From 3.6 to 3.9s it flies to the last slot, shrinking from 72 to 24. After that,
            // drawSlots keeps it in place.
            float hot = time - HERO;
            if (hot >= 0.0f && hot < 3.6f) {
                SceneArt.finale(c, time, HERO, prize, 150.0f);
            } else if (hot >= 3.6f && hot < 3.9f) {
                float fly = easeOut(prog(hot, 3.6f, 3.9f));
                SceneArt.drop(c, prize, lerp(320.0f, slotX(SLOTS), fly),
                        lerp(150.0f, SLOT_Y, fly), lerp(72.0f, 24.0f, fly),
                        time * 3.0f, 0.0f);
                c.flushItems();
            }
            // A second flash straddles the finale start, fading from 0.9 over 0.6s.
            if (time > HERO - 0.1f && time < HERO + 0.5f) {
                c.glow(320.0f, 150.0f, 420.0f, 0xFFFFFF, 0.9f * (1.0f - prog(time, HERO - 0.1f, HERO + 0.5f)));
            }
        }

        // Drawn last, so the card covers everything else.
        if (time > profitAt()) profitCard(c, time, profitAt());
    }

    private static float slotX(int index) {
        // Six slots, 49px apart, centred on x=320: index 0 gives 197.5 and index 5 (SLOTS) gives
        // 442.5.
        return 320.0f + (-1.75f + index * 0.7f) * U;
    }

    private void drawBlock(Canvas c, float time, float lift, float shake, float chip, boolean win) {
        // A fresh scene is built each frame, and flush() at the end submits its boxes.
        Scene3D scene = new Scene3D(c, 320.0f, 180.0f, U, 0.12f, 0.0f);
        Matrix4f root = new Matrix4f().translate(0.0f, lift, 0.0f)
                .rotateY(0.18f + (float) Math.sin(time * 0.6f) * 0.06f);
        // On a miss the block and corpse fade out from 8.2s to 8.8s. On a win they stay opaque
        // until the shatter.
        float gone = win ? 1.0f : 1.0f - prog(time, REFREEZE + 1.7f, REFREEZE + 2.3f);

        // Translating by -8 on x and z before scaling puts model point (8,8) on the rotation axis.
        // The model is turned half a turn and lowered under the ice.
        Matrix4f corpseM = new Matrix4f(root).translate(0.0f, -1.0699999f, 0.0f)
                .rotateY((float) Math.PI).scale(0.071875f)
                .translate(-8.0f, 0.0f, -8.0f);
        BlockModel.get("frozen_corpse").draw(scene, corpseM, Map.of(), CORPSE, CORPSE_GLOW, 64,
                new Scene3D.Look(0xE6F2FF, gone, 0.9f, 0xFFFFFF, false, true));

        Matrix4f blockM = new Matrix4f(root).translate(0.0f, 0.1f, 0.0f)
                .rotateXYZ(0.04f, -0.32f, 0.03f);
        // The ice's alpha goes from 0.34 to 0.62 as it refreezes, times the fade-out.
        float a = (0.34f + chip * 0.28f) * gone;
        // Flash is the larger of the pulsing shake glow and the refreeze glow.
        float flash = Math.max(shake * 0.55f * (1.0f + (float) Math.sin(time * 9.0f) * 0.25f), chip * 0.3f);
        scene.box(blockM, -1.15f, -1.55f, -0.75f, 1.15f, 1.55f, 0.75f,
                Scene3D.Skin.whole(ICE, 16).all(),
                new Scene3D.Look(ICE_TINT, a, flash, tell, true, true));

        // crack overlay on the front face, one frame further per strike
        int frame = Math.clamp((int) Math.floor(time), 0, 5);
        if (frame > 0 && chip < 1.0f) {
            Scene3D.Skin[] skins = new Scene3D.Skin[6];
            skins[Scene3D.Dir.SOUTH.ordinal()] = Scene3D.Skin.frame(CRACKS, 16, 5, frame - 1, null);
            float half = 0.45f + frame * 0.12f;
            float cx = 0.5f, cy = 0.75f;
            // Placed at z 0.76, just in front of the 0.75 front face, so the cracks sit on the
            // ice.
            scene.box(blockM, cx - half, cy - half, 0.76f, cx + half, cy + half, 0.76f,
                    skins, new Scene3D.Look(0xEAF8FF, 0.85f * gone * (1.0f - chip), 0.3f, 0xBFEFFF, false, false));
        }
        // Drawn with the same bounds as the ice box, fading with it.
        scene.edges(blockM, -1.15f, -1.55f, -0.75f, 1.15f, 1.55f, 0.75f,
                1.5f, 0xFFFFFF, 0.55f * gone);
        scene.flush();
    }

    private void drawPickaxe(Canvas c, float time, float intro, boolean win) {
        float rot = 0.0f;
        // Around each strike, rot eases from -1.2 to 0.8 over 0.45s and then recovers to 0 over
        // 0.3s. Outside these windows it rests at 0.
        for (float strike : STRIKES) {
            if (time > strike - 0.45f && time < strike + 0.3f) {
                rot = time < strike
                        ? -1.2f + easeIn(prog(time, strike - 0.45f, strike)) * 2.0f
                        : 0.8f - prog(time, strike, strike + 0.3f) * 0.8f;
            }
        }

        float x = CRACK_X + 116.0f;
        // The pickaxe starts 280px (4U) lower and rises with intro.
        float y = CRACK_Y + 91.0f + (1.0f - intro) * 4.0f * U;
        if (!win && time > TEASE) {
            if (time < BIG - 0.3f) {
                // Winds back to -1.9 with a small jitter, then swings through to 0.8 just as BIG
                // lands.
                float wind = easeOut(prog(time, TEASE, BIG - 0.3f));
                rot = -wind * 1.9f + (float) Math.sin(time * 30.0f) * 0.03f;
            } else if (time < BIG) {
                rot = -1.9f + easeIn(prog(time, BIG - 0.3f, BIG)) * 2.7f;
            } else {
                // After the bounce, the pickaxe follows a parabola and spins. At rip 0.5 it is
                // 165px right and 35px higher, and falling from then on.
                float rip = time - BIG;
                x += rip * 330.0f;
                y += -rip * 430.0f + 720.0f * rip * rip;
                rot = 0.8f - rip * 15.0f;
            }
        }

        // push and pop keep the translate and rotate from affecting later draws.
        c.push();
        c.translate(x, y);
        c.rotate(-rot);
        float length = 100.0f;
        float ox = -38.5f;
        float oy = -52.5f;
        // The shadow is drawn first, 3px offset at 0.35 alpha in black, so the pickaxe drawn next
        // covers it.
        c.quad(PICKAXE, 16, 16, 0, 0, 16, 16,
                ox + length / 2.0f + 3.0f, oy - length / 2.0f + 3.0f,
                -length, 0.0f, 0.0f, length, 0x000000, 0.35f, false);
        c.quad(PICKAXE, 16, 16, 0, 0, 16, 16,
                ox + length / 2.0f, oy - length / 2.0f,
                -length, 0.0f, 0.0f, length, 0xFFFFFF, 1.0f, false);
        c.pop();
    }

    private void drawSlots(Canvas c, float time, boolean win) {
        // All slots slide in together between 0.3s and 0.7s.
        float slide = prog(time, 0.3f, 0.7f);
        boolean glow = win && time > HERO + 0.5f;
        // One extra slot past the five struck slots is reserved for the prize or the consolation.
        // On a win it glows once the finale is 0.5s in.
        for (int s = 0; s <= SLOTS; s++) {
            if (s == SLOTS && glow) c.glow(slotX(s), SLOT_Y, 30.0f, tell, 0.6f);
            SceneArt.slot(c, slotX(s), SLOT_Y, 30.0f, s == SLOTS && glow, slide);
        }

        // hammered item chips out of the ice and settles in the next slot
        for (int s = 0; s < struck.size(); s++) {
            SceneDrop drop = struck.get(s);
            float t0 = STRIKES[s] + 0.05f;
            // p runs from 0 to 1 over 0.65s. Once p reaches 1 the drop rests with a gentle sway.
            float p = prog(time, t0, t0 + 0.65f);
            if (p >= 1.0f) {
                SceneArt.drop(c, drop, slotX(s), SLOT_Y, 24.0f,
                        (float) Math.sin(time * 1.5f + s) * 0.4f, 0.1f);
            } else if (time > t0) {
                float e = SceneArt.easeInOut(p);
                // The flight arcs up to 98px above the straight path at mid-flight, shrinks from
                // 46 to 24 and turns once.
                SceneArt.drop(c, drop,
                        lerp(CRACK_X, slotX(s), e),
                        lerp(CRACK_Y, SLOT_Y, e) - (float) Math.sin(e * Math.PI) * 98.0f,
                        lerp(46.0f, 24.0f, e), e * 6.28f, 0.1f);
            }
        }

        // the prize rests in the last slot once it has flown down
        if (win && prize != null && time > HERO + 3.9f) {
            // Takes over from render's flight at HERO+3.9, the moment that flight ends.
            SceneArt.drop(c, prize, slotX(SLOTS), SLOT_Y, 24.0f, time, 0.1f);
        }

        // a runner-up sliding into the last slot on a miss
        if (consolation != null && time > SLIDE) {
            // Stages by time since SLIDE: from 0 to 1s it rises and grows above the slots with a
            // decaying wobble, from 1 to 1.35s it hops to the last slot, then it rests there.
            float st = time - SLIDE;
            if (st < 1.0f) {
                float rise = easeOut(prog(st, 0.0f, 0.45f));
                c.glow(320.0f, SLOT_Y - 66.0f, 50.0f * rise, consolation.color(), 0.35f * rise);
                SceneArt.drop(c, consolation,
                        320.0f + (float) Math.sin(st * 9.0f) * 6.0f * (1.0f - rise),
                        lerp(SLOT_Y - 82.0f, SLOT_Y - 66.0f, rise),
                        lerp(12.0f, 58.0f, rise),
                        (1.0f - rise) * 5.0f + (float) Math.sin(st * 3.0f) * 0.3f, 0.1f);
            } else if (st < 1.35f) {
                float fly = easeOut(prog(st, 1.0f, 1.35f));
                SceneArt.drop(c, consolation, lerp(320.0f, slotX(SLOTS), fly),
                        lerp(SLOT_Y - 66.0f, SLOT_Y, fly) - (float) Math.sin(fly * Math.PI) * 40.0f,
                        lerp(58.0f, 24.0f, fly), fly * 6.28f, 0.1f);
            } else {
                SceneArt.drop(c, consolation, slotX(SLOTS), SLOT_Y, 24.0f,
                        (float) Math.sin(time * 1.5f) * 0.4f, 0.1f);
            }
        }
    }

    private void drawFumble(Canvas c, float time, float chip) {
        // Grows from 0 to 10 segments over 0.35s. At BIG+0.175 it is 5, so five segments are drawn
        // in full.
        float crumble = prog(time, BIG, BIG + 0.35f) * (STRAY.length - 1);
        float fade = 1.0f - chip;
        if (crumble > 0.0f && fade > 0.0f) {
            for (int i = 0; i < STRAY.length - 1 && i < crumble; i++) {
                // The last segment in progress is drawn only partway, which lets the crack grow
                // smoothly.
                float seg = Math.min(1.0f, crumble - i);
                float[] a = STRAY[i];
                float[] b = STRAY[i + 1];
                float px = lerp(a[0], b[0], seg);
                float py = lerp(a[1], b[1], seg);
                // A wide translucent blue line goes first, with a thin white core over it. Both
                // fade as the ice refreezes.
                c.line(a[0], a[1], px, py, 6.0f, 0x7FC8FF, 0.6f * fade);
                c.line(a[0], a[1], px, py, 2.5f, 0xFFFFFF, 0.95f * fade);
            }
        }
        // Twelve sparkles twinkle during the refreeze, fading from 7.9s to 8.5s.
        if (chip > 0.0f && time < REFREEZE + 2.0f) {
            float age = 1.0f - prog(time, REFREEZE + 1.4f, REFREEZE + 2.0f);
            for (int i = 0; i < 12; i++) {
                // The hash offsets each sparkle's phase so they do not pulse in step.
                float t = (time * 1.3f + SceneArt.hash(i, 50)) % 1.0f;
                float sx = 320.0f + (SceneArt.hash(i, 51) - 0.5f) * 150.0f;
                float sy = 170.0f + (SceneArt.hash(i, 52) - 0.5f) * 200.0f;
                c.sprite(SPARK, 16, sx, sy, 5.0f + SceneArt.hash(i, 53) * 6.0f,
                        t * 3.0f, 0xE8FBFF, (float) Math.sin(t * Math.PI) * chip * age, true);
            }
        }
    }

    private void drawOrbs(Canvas c, float time) {
        // Orbs exist only between the shatter and the finale.
        if (time <= SHATTER + 0.05f || time >= HERO) return;
        float spiral = prog(time, SHATTER + 0.1f, HERO - 0.05f);
        for (int i = 0; i < 7; i++) {
            // Seven orbs spin faster as spiral goes from 0 to 1, while the radius eases from 2.2U
            // down to 0.05U, so they converge on the centre.
            double angle = i / 7.0 * Math.PI * 2.0 + time * (2.0f + spiral * 6.0f);
            float radius = lerp(2.2f, 0.05f, easeIn(spiral));
            float ox = 320.0f + (float) Math.cos(angle) * radius * U;
            float oy = 180.0f - (0.4f + (float) Math.sin(angle) * radius * 0.8f) * U;
            c.glow(ox, oy, 26.0f + spiral * 10.0f, tell, 0.7f);
            ORBS.draw(c, (int) (time * 10.0f + i), ox, oy, 22.0f * (0.7f + spiral * 0.4f), 0.0f, 0xFFFFFF, 1.0f, false);
        }
    }

    private void profitCard(Canvas c, float time, float start) {
        float a = prog(time, start, start + 0.35f);
        // The prize comes first, then the runner-ups by price in descending order.
        List<SceneDrop> all = new ArrayList<>();
        if (prize != null) all.add(prize);
        all.addAll(rows);
        final int maxRows = 9;
        // With more than 9 drops, the ninth line becomes "+N more". For example, 12 drops show 8
        // names and "+4 more". With 9 or fewer, colAt equals the size and no line matches it.
        int colAt = all.size() > maxRows ? maxRows - 1 : all.size();
        int shown = all.size() > maxRows ? maxRows : all.size();
        double total = 0.0;
        for (SceneDrop row : all) total += row.price();
        // The total includes the prize. The key cost is taken off only when a key name is given.
        double profit = total - (keyName != null ? keyPrice : 0.0);

        float w = 360.0f;
        // The panel grows by 15px per shown line.
        float h = 118 + shown * 15;
        float x = 320.0f - w / 2.0f;
        float y = 34.0f + (1.0f - a) * 12.0f;
        SceneArt.panel(c, x, y, w, h, a, 0x1E3350, 0x3A5A86);
        c.text(corpseName + " Corpse", x + 14, y + 16, 13, corpseColor,
                Canvas.Align.LEFT, a, true);
        c.text(all.size() + (all.size() == 1 ? " drop" : " drops"), x + w - 14, y + 16,
                11, 0xAAAABB, Canvas.Align.RIGHT, a, false);

        boolean showPrices = c.config().showPrice;
        for (int i = 0; i < shown; i++) {
            // Each line fades in 0.07s after the line above it.
            float ra = a * prog(time, start + 0.15f + i * 0.07f, start + 0.35f + i * 0.07f);
            float ry = y + 38 + i * 15;
            if (i == colAt) {
                c.text("+" + (all.size() - colAt) + " more", x + 14, ry, 11, 0x9A9AAA,
                        Canvas.Align.LEFT, ra, false);
                continue;
            }
            SceneDrop row = all.get(i);
            c.text(row.name(), x + 14, ry, 11, row.color(), Canvas.Align.LEFT, ra, false);
            if (showPrices) {
                // A price of zero or less shows "-" instead of a number.
                c.text(row.price() > 0 ? SceneArt.shortCoins(row.price()) : "-",
                        x + w - 14, ry, 10, 0xC8C8D0, Canvas.Align.RIGHT, ra, false);
            }
        }

        // The totals block sits below the last shown line.
        float by = y + 50 + shown * 15;
        c.text("Drops", x + 14, by, 11, 0xFFFFFF, Canvas.Align.LEFT, a, false);
        if (showPrices) {
            c.text(SceneArt.shortCoins(total), x + w - 14, by, 11, 0xFFFFFF,
                    Canvas.Align.RIGHT, a, false);
        }
        if (keyName != null) {
            c.text(keyName + " (key)", x + 14, by + 16, 11, 0xBBBBBB,
                    Canvas.Align.LEFT, a, false);
            if (showPrices) {
                c.text(keyPrice > 0 ? "-" + SceneArt.shortCoins(keyPrice) : "-",
                        x + w - 14, by + 16, 11, 0xFF5555, Canvas.Align.RIGHT, a, false);
            }
        }
        // A profit of exactly zero counts as green.
        int net = profit >= 0 ? 0x55FF55 : 0xFF5555;
        c.text("Profit", x + 14, by + 38, 17, net, Canvas.Align.LEFT, a, true);
        if (showPrices) {
            float counting = easeOut(prog(time, start + 0.5f, start + 1.6f));
            // The profit figure counts up from 0 over 0.5s to 1.6s after the card starts. The "+"
            // appears only for a strictly positive profit.
            c.text((profit > 0 ? "+" : "") + SceneArt.shortCoins(profit * counting),
                    x + w - 14, by + 38, 17, net, Canvas.Align.RIGHT, a, true);
        }
        // Footer stating which price source the totals assume.
        c.text("Bazaar sell price, else lowest BIN", x + 14, by + 58, 9, 0x7A8AA0,
                Canvas.Align.LEFT, a, false);
    }

}
