/*
 * Plays a timed slayer-kill cutscene on a stage centred at (320, 172). Two flame pillars rise and
 * three cuts land with sigils. Then either a charged burst reveals the rare drop, or the strike
 * fizzles and a consolation token rolls in. The constructor fixes the outcome from whether a drop
 * was given, and win() steers both update and render. update fires sounds and particles as time
 * passes each cue; render redraws the whole frame from the time alone. Per-boss looks come from
 * the Boss enum and from the switches in backSet, centrepiece and overlay, while CUTS and
 * SIGIL_POS share timing and positions by cut index.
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
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public final class SlayerFinale extends Cutscene {

    public static final String ID = "slayer";

    /**
     * Each constant bundles a display name and three colours: accent for glows, fire sparks and
     * the title; sigil for sigils, slashes and cut sparks; dim for the backdrop. It also holds
     * debris tints for chunk particles and the consolation token's id and name.
     */
    public enum Boss {
        BLAZE("blaze", "Inferno Demonlord", 0xFF8A1A, 0xFFD84A, 0x160602, new int[]{0xFFCF3A, 0xFF8A1A, 0xE8A81A},
                "DERELICT_ASHE", "Derelict Ashe"),
        REVENANT("rev", "Revenant Horror", 0x3FDF3F, 0x7FFF5A, 0x020A03, new int[]{0x7A7D85, 0x5F626A, 0x3F8A3A},
                "REVENANT_FLESH", "Revenant Flesh"),
        TARANTULA("tara", "Tarantula Broodfather", 0xFF3A3A, 0xFF6A5A, 0x0E0204, new int[]{0xF4F4F4, 0xCFCFCF, 0xA82222},
                "TARANTULA_WEB", "Tarantula Web"),
        SVEN("sven", "Sven Packmaster", 0x5FD3FF, 0x9FE8FF, 0x02060E, new int[]{0xE8E8E8, 0xCFCFCF, 0xFF3030},
                "WOLF_TOOTH", "Wolf Tooth"),
        VOIDGLOOM("void", "Voidgloom Seraph", 0xC27BFF, 0xFF9AE8, 0x0A020F, new int[]{0xC27BFF, 0x2A0F3A, 0xFF6FD8},
                "NULL_SPHERE", "Null Sphere"),
        VAMPIRE("vamp", "Riftstalker Bloodfiend", 0xFF3355, 0xFF7A90, 0x0E0206, new int[]{0x8A0A1A, 0xFF3355, 0x2A0A10},
                "COVEN_SEAL", "Coven Seal");

        /**
         * Suffix shared by the pillar model and fire texture paths, e.g. "blaze" gives
         * slayer/flame_pillar_blaze and slayer/fire_blaze.
         */
        final String key;
        public final String bossName;
        final int accent;
        final int sigil;
        final int dim;
        /**
         * Colours handed only to the chunk bursts at each cut and at the win burst.
         */
        final int[] debris;
        final ItemStack pillar;
        final Identifier fire;
        /**
         * Both are nullable, but every constant here sets them; a null tokenId means no token
         * stack is built.
         */
        final @Nullable String tokenId;
        final @Nullable String tokenName;

        Boss(String key, String bossName, int accent, int sigil, int dim, int[] debris, @Nullable String tokenId, @Nullable String tokenName) {
            this.key = key;
            this.bossName = bossName;
            this.accent = accent;
            this.sigil = sigil;
            this.dim = dim;
            this.debris = debris;
            // Both assets are resolved once per constant when the enum is initialised, not once
            // per cutscene.
            this.pillar = Rig.model("slayer/flame_pillar_" + key);
            this.fire = Sprites.tex("slayer/fire_" + key);
            this.tokenId = tokenId;
            this.tokenName = tokenName;
        }
    }

    private final Boss boss;
    private final String label;
    /**
     * Copy of the caller's drop carrying this cutscene's banner text and colour; null means a
     * bust.
     */
    private final @Nullable DropItem drop;
    /**
     * Kept in 0..3 so it can index BANNER and choose the reveal sound.
     */
    private final int dropTier;
    private final String bustLine;
    /**
     * Cube drawn six times as orbiting shards around the Voidgloom crystal.
     */
    private final ItemStack obsidian = new ItemStack(Items.OBSIDIAN);
    /**
     * Drawn near the four stage corners in the Tarantula overlay.
     */
    private final ItemStack cobweb = new ItemStack(Items.COBWEB);
    /**
     * Holds a real stack only for VAMPIRE; for every other boss it stays ItemStack.EMPTY.
     */
    private final ItemStack stake;
    /**
     * Built only on a bust for a boss with a token id; fumble skips the token while this is empty.
     */
    private final ItemStack token;

    public SlayerFinale(Boss boss, String tier, @Nullable DropItem drop, int dropTier, String bustLine) {
        // The outcome is fixed here: any drop means WIN, null means BUST, and win() reads it for
        // the rest of the run.
        super(drop != null ? Outcome.WIN : Outcome.BUST);
        this.boss = boss;
        // An empty tier leaves just the boss name; otherwise the tier follows after a space, e.g.
        // "Sven Packmaster" plus "IV".
        this.label = tier.isEmpty() ? boss.bossName : boss.bossName + " " + tier;
        // Clamping comes first because the next statement indexes BANNER[this.dropTier]; a tier of
        // 7 becomes 3 and -1 becomes 0.
        this.dropTier = Math.clamp(dropTier, 0, 3);
        // Name, colour, stack, price, odds and first pass through unchanged; only the banner text
        // and banner colour are replaced from the clamped tier.
        this.drop = drop == null ? null
            : new DropItem(drop.name(), drop.rarityColor(), drop.stack(), drop.price(),
                RareDropFinale.bannerText(this.dropTier), BANNER[this.dropTier], drop.odds(), drop.first());
        this.bustLine = bustLine;
        this.stake = boss == Boss.VAMPIRE ? Drops.stack("STEAK_STAKE", "Steak Stake") : ItemStack.EMPTY;
        this.token = drop == null && boss.tokenId != null ? Drops.stack(boss.tokenId, boss.tokenName) : ItemStack.EMPTY;
    }

    public Boss boss() { return boss; }
    public @Nullable DropItem drop() { return drop; }
    public String bustLine() { return bustLine; }
    public String label() { return label; }

    @Override public String id() { return ID; }
    @Override public String name() { return "Slayer Finale"; }
    /**
     * A win runs 9.8 seconds to leave room for the drop reveal and the rising sparks; a bust ends
     * at 6.2, after the token roll.
     */
    @Override public float duration() { return outcome == Outcome.WIN ? 9.8f : 6.2f; }
    @Override public float shortAt() { return 1.6f; }
    @Override public String bustText() { return label + " slain · no rare drop"; }
    @Override public @Nullable String bestDropName() { return drop == null ? null : drop.name(); }
    @Override public double bestDropCoins() { return drop == null ? 0 : drop.price(); }

    private boolean win() { return outcome == Outcome.WIN; }

    @Override
    public void update(float time, float dt) {
        // the two pillars of flame wake up
        for (int i = 0; i < 2; i++) {
            // Pillar i lights at 0.6 + 0.3i seconds, so 0.6 and 0.9, the same moments fire() and
            // the rising sparks below start; the index in the key name keeps the two cues apart.
            cue(time, 0.6f + i * 0.3f, "light" + i, () -> {
                Sfx.layer(SoundEvents.FIRECHARGE_USE, 0.8f, 0.55f, 0, "pillar");
                Sfx.layer(SoundEvents.BLAZE_SHOOT, 0.7f, 0.25f, 0.03f, "pillar");
            });
        }

        // three cuts, each with a swing and a hit
        for (int i = 0; i < CUTS.length; i++) {
            // Copied to a final local because the cue lambdas capture it.
            final int n = i;
            // The swing sound leads each hit by 0.06 seconds, the same lead the slash sprite in
            // sigils starts with.
            cue(time, CUTS[i] - 0.06f, "swing" + i, () -> Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f + n * 0.1f, 0.7f, 0, "swing"));
            cue(time, CUTS[i], "cut" + i, () -> {
                // The second argument of each layer grows with n, so successive cuts sound
                // different.
                Sfx.layer(SoundEvents.ANVIL_LAND, 1.5f + n * 0.15f, 0.25f, 0, "cut");
                Sfx.layer(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f + n * 0.2f, 0.9f, 0.02f, "cut");
                SuperAnimations.shake(0.18f);
                // Sparks spray from the spot where this cut's sigil appears, so SIGIL_POS must
                // have one entry per CUTS entry.
                float[] s = SIGIL_POS[n];
                particles.burst(s[0], s[1], 18, new int[]{boss.sigil, 0xFFFFFF}, 240, 0.6f, 3f, 240f, Particles.Shape.SPARK);
                particles.burst(320, 182, 8, boss.debris, 180, 0.8f, 3f, 420f, Particles.Shape.CHUNK);
            });
        }

        if (win()) {
            cue(time, 3.0f, "charge", () -> {
                Sfx.layer(SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.7f, 0, "charge");
                Sfx.layer(SoundEvents.BEACON_ACTIVATE, 1.2f, 0.5f, 0.15f, "charge");
            });
            // Only during the 0.75-second charge. The chance of a spark per frame is dt * 40,
            // about forty a second while frames take under 1/40 second, and one every frame beyond
            // that.
            if (time > 3.0f && time < 3.75f && particles.random().nextFloat() < dt * 40) {
                // sparks flicker on a ring around the centre while charging
                double a = particles.random().nextDouble() * Math.PI * 2;
                // Radius 150 to 190 around the centre; the sine term is scaled by 0.75, so the
                // ring is a flattened ellipse.
                float r = 150 + particles.random().nextFloat() * 40;
                particles.burst(320 + (float) Math.cos(a) * r, 172 + (float) Math.sin(a) * r * 0.75f, 1,
                    new int[]{boss.accent, 0xFFFFFF}, 30, 0.45f, 3f, 0, Particles.Shape.SPARK);
            }
            // The burst at 3.75 is the moment render sets gone and stops drawing the centrepiece,
            // its glows and the rays.
            cue(time, 3.75f, "burst", () -> {
                Sfx.boom();
                Sfx.layer(SoundEvents.WITHER_BREAK_BLOCK, 1.2f, 0.35f, 0.02f, "burst");
                Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.9f, 0.4f, 0, "burst");
                SuperAnimations.shake(0.6f);
                particles.burst(320, 172, 50, new int[]{boss.accent, 0xFFFFFF, 0xFFE08A}, 380, 1.3f, 4f, 120f, Particles.Shape.STAR);
                particles.burst(320, 172, 26, boss.debris, 420, 1.4f, 4f, 600f, Particles.Shape.CHUNK);
            });
            // The reveal sound follows the clamped tier; Pieces.finale in render starts at the
            // same 4.15.
            cue(time, 4.15f, "hero", () -> {
                Sfx.reveal(dropTier);
                Sfx.layer(SoundEvents.TOTEM_USE, 1.1f, 0.35f, 0.05f, "hero");
                Sfx.layer(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.5f, 0.1f, "hero");
                particles.burst(320, 165, 36, new int[]{0xFFD84A, 0xFFFFFF, 0xFFF3B0}, 300, 1.3f, 3f, 120f, Particles.Shape.STAR);
            });
            // Golden sparks rise from below the drop at about eighteen a second until 9.0, shortly
            // before the 9.8 end.
            if (time > 4.15f && time < 9.0f && particles.random().nextFloat() < dt * 18) {
                particles.rise(320, 300, 1, new int[]{0xFFD84A, boss.accent}, 200, 60, 1.6f, 2.5f, Particles.Shape.SPARK);
            }
        } else {
            // On a bust the charge is quieter, followed by a miss at 3.25 and a fizzle at 3.6,
            // matching the faltering charge and whiff sprite in render.
            cue(time, 3.0f, "charge", () -> Sfx.layer(SoundEvents.BEACON_POWER_SELECT, 0.6f, 0.4f, 0, "charge"));
            cue(time, 3.25f, "whiff", () -> {
                Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.7f, 0, "whiff");
                Sfx.layer(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.8f, 0.8f, 0.08f, "whiff");
            });
            cue(time, 3.6f, "fizzle", () -> {
                Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.7f, 0, "fizzle");
                Sfx.thud();
                particles.burst(320, 172, 30, new int[]{0x777777, 0xAAAAAA, 0x555555}, 110, 0.7f, 5f, -30f, Particles.Shape.SQUARE);
            });
            // The roll at 4.35 coincides with fumble's token starting its slide, which runs from
            // 4.35 to 5.4.
            cue(time, 4.35f, "roll", () -> {
                Sfx.layer(SoundEvents.ITEM_PICKUP, 0.7f, 0.6f, 0, "roll");
                Sfx.bust();
            });
        }

        // the fires lick upward continuously
        for (int i = 0; i < 2; i++) {
            // Each pillar's sparks begin only after it lights, at 0.6 or 0.9 seconds, at roughly
            // ten a second.
            if (time > 0.6f + i * 0.3f && particles.random().nextFloat() < dt * 10) {
                particles.rise(i == 0 ? 70 : 570, 150, 1, new int[]{boss.accent, 0xFFE08A}, 26, 70, 1.1f, 2f, Particles.Shape.SPARK);
            }
        }
    }

    // flash that decays after each cut
    private static float hitAt(float t) {
        // Takes the strongest fading flash among the cuts already reached and stays 0 before the
        // first cut. With prog as a 0..1 ramp, t = 1.71 gives 1 - 0.11 / 0.22 = 0.5 from the first
        // cut, and each flash is spent 0.22 seconds after its cut.
        float v = 0;
        for (float c : CUTS) if (t >= c) v = Math.max(v, 1 - prog(t, c, c + 0.22f));
        return v;
    }

    @Override
    public void render(Canvas c, float t) {
        // The backdrop fades in over the first half second to 0.84 and deepens to 0.93 around the
        // burst, tinted with the boss's dim colour.
        boolean win = win();

        // dim the screen, deepening around the burst
        c.backdrop(lerp(0.84f, 0.93f, prog(t, 3.45f, 3.95f)) * prog(t, 0, 0.5f), boss.dim);

        // A win charges steadily from 0 at 3.0 to 1 at the burst. A bust rises to at most 0.45 and
        // flickers through the sine factor, which swings between 0.2 and 1. It drops back to 0 by
        // about 3.7.
        float charge = win ? prog(t, 3.0f, 3.75f) : 0.45f * prog(t, 3.0f, 3.3f) * (1 - prog(t, 3.5f, 3.6999998f)) * (0.6f + 0.4f * (float) Math.sin(t * 40f));
        float hit = hitAt(t);
        // After the burst on a win, the centrepiece, its glows, the rays and the Voidgloom tear
        // are no longer drawn.
        boolean gone = win && t >= 3.75f;
        // Entrance scale for the boss set, eased in between 0.25 and 0.95; a bust shrinks it away
        // between 3.6 and 4.2, and below 0.01 the centrepiece and overlay are skipped.
        float rig = easeBack(prog(t, 0.25f, 0.95f));
        if (!win) rig *= 1 - easeIn(prog(t, 3.6f, 4.2f));
        // A cut flash adds up to 5 and full charge adds 7. The unequal sine and cosine rates keep
        // the jitter from tracing a fixed line, and vertical movement is 60% of horizontal.
        float shake = hit * 5f + charge * charge * 7f;
        float shX = (float) Math.sin(t * 71f) * shake;
        float shY = (float) Math.cos(t * 53f) * shake * 0.6f;

        if (!gone) {
            c.glow(320, 172, 150 + charge * 60f, boss.accent, (0.35f + charge * 0.4f) * rig);
            c.rays(320, 172, 320, 14, t * 0.6f, boss.accent, charge * 0.55f);
        }
        backSet(c, t, rig, gone);

        // Pillar and centrepiece models share one batch; the 2D fire, overlay and glows are issued
        // only after flush.
        ModelLayer.Batch match = new ModelLayer.Batch(c);
        for (int i = 0; i < 2; i++) pillar(match, t, i);
        if (!gone && rig > 0.01f) centrepiece(match, t, rig, shX, shY);
        match.flush();
        for (int i = 0; i < 2; i++) fire(c, t, i);
        if (!gone && rig > 0.01f) overlay(c, t, rig, shX, shY);
        // A white core flares with each cut and with the charge, moving with the shake.
        if (!gone) c.glow(320 + shX, 172 + shY, 110, 0xFFFFFF, (hit * 0.55f + charge * 0.5f) * rig);

        sigils(c, t);
        // The title fades in over 0.4–0.8 and out over 3.2–3.5, before the sigils converge.
        c.text(label, 320, 34, 15, boss.accent, Canvas.Align.CENTER, prog(t, 0.4f, 0.8f) * (1 - prog(t, 3.2f, 3.5f)), true);

        if (win) {
            shockwaves(c, t);
            // loot finale
            if (t > 3.75f && t < 4.25f) c.glow(320, 172, 420, 0xFFFFFF, 0.75f * (1 - prog(t, 3.75f, 4.25f)));
            // The drop card starts at the hero cue time, 4.15, centred at y 165 where the hero
            // stars burst.
            if (drop != null) Pieces.finale(c, t, 4.15f, drop, 165);
            if (t > 4.15f && t < 4.55f) c.glow(320, 165, 300, 0xFFFFFF, 0.5f * (1 - prog(t, 4.15f, 4.55f)));
        } else {
            fumble(c, t);
        }

        // A wide wash at 18% of each cut flash, drawn last so it sits over everything above.
        if (hit > 0) c.glow(320, 172, 400, 0xFFFFFF, hit * 0.18f);
    }

    private void fumble(Canvas c, float t) {
        // The whiff slash plays over 3.2–3.6, right of the centre; whiff 0.5 gives floor(3) =
        // frame 3 of the six-frame strip.
        float whiff = prog(t, 3.2f, 3.6f);
        if (whiff > 0 && whiff < 1) {
            int f = Math.min(5, (int) Math.floor(whiff * 6));
            Sprites.frame(c, SLASH, 192, 32, 6, false, f, 485, 102, 150, 150, -0.4f, 0xFFFFFF, (float) Math.sin(whiff * Math.PI) * 0.9f, true);
        }
        // The whiff text fades in over 3.3–3.45 and out over 3.9–4.2, sliding up 8 pixels as it
        // appears.
        float whiffFade = prog(t, 3.3f, 3.45f) * (1 - prog(t, 3.9f, 4.2f));
        c.text(tr("whiff"), 490, 68 + (1 - whiffFade) * 8, 18, 0xFFFFFF, Canvas.Align.CENTER, whiffFade, true);

        // Before 4.0 only the whiff shows; queued items are still flushed on this early return, as
        // they are at the end.
        if (t < 4.0f) {
            c.flushItems();
            return;
        }
        // a counts seconds since 4.0, and every later step is staggered off it.
        float a = t - 4.0f;
        float oops = prog(a, 0, 0.3f);
        // The "oops" line bobs 2 pixels and appears only when the dropBanner setting is on.
        if (c.config().dropBanner) c.text(tr("oops"), 320, 70 + (float) Math.sin(a * 3) * 2, 24, 0xFFD84A, Canvas.Align.CENTER, oops, true);

        // the consolation token drops in, bounces and rolls to the centre
        float toolX = 380, toolY = 142, restY = 205;
        // The token starts at (380, 142), drops to restY over 0.35 seconds, then bounces and rolls
        // to x 320 by a = 1.4.
        if (!token.isEmpty()) {
            float pop = easeIn(prog(a, 0, 0.35f));
            // Height is |sin(9x)| * 22 * e^(-4x) with x = a - 0.35; at x = 0.175 that is about 22
            // * 0.50 = 11 pixels, and it dies away within the next second.
            float bounce = a > 0.35f ? Math.abs((float) Math.sin((a - 0.35f) * 9f)) * 22 * (float) Math.exp(-(a - 0.35f) * 4) : 0;
            float tg = easeOut(prog(a, 0.35f, 1.4f));
            c.glow(320, restY, 50, 0xAAAAAA, 0.3f * oops);
            // The last argument ends at -6.3, just past -2π, so the token turns about once as it
            // slides.
            c.item(token, lerp(toolX, 320, tg), lerp(toolY, restY, pop) - bounce, 50, 0.4f, 0.1f, -tg * 6.3f);
        }
        c.flushItems();
        // Name, "down" line and bust line appear in 0.2-second steps after the token lands.
        if (boss.tokenName != null) c.text(boss.tokenName, 320, restY + 43, 14, 0xFFFFFF, Canvas.Align.CENTER, prog(a, 0.4f, 0.7f), true);
        c.text(label + " down", 320, 270, 11, 0xBDB3CC, prog(a, 0.6f, 0.9f));
        c.text(bustLine, 320, 288, 10, 0x9A93A8, prog(a, 0.8f, 1.1f));
    }

    /**
     * Looks up a localized string under skyme.superAnimations.fumble, e.g. tr("oops") reads
     * skyme.superAnimations.fumble.oops.
     */
    private static String tr(String k) { return I18n.get("skyme.superAnimations.fumble." + k); }

    private void pillar(ModelLayer.Batch b, float t, int i) {
        // Pillar i rises from 300 pixels below its resting base of 334, the right one starting
        // 0.12 seconds later; fire() repeats this formula to stay on top.
        float off = easeOut(prog(t, 0.05f + i * 0.12f, 0.6f + i * 0.12f));
        float cx = i == 0 ? 70 : 570;
        // scale = 32 / 16 * 0.86 = 1.72, and segments are spaced seg * 1.08 = 34.56 apart, so four
        // reach 138.24 above the base.
        float baseY = 334 + (1 - off) * 300, seg = 32, base = 8, scale = seg / 16f * 0.86f;
        // Each pillar turns 0.55 off PI in opposite directions, mirroring left and right.
        float rot = (float) Math.PI + (i == 0 ? 0.55f : -0.55f);
        for (int s = 0; s < 4; s++) {
            Matrix4f m = Rig.place(cx, baseY - seg / 2 - s * seg * 1.08f, scale, rot, 0.32f, 0, base, base, base);
            b.add(boss.pillar, m.scale(16));
        }
    }

    private void fire(Canvas c, float t, int i) {
        // The flame grows over 0.2 seconds from the moment its pillar lights, and nothing is drawn
        // before that.
        float fg = prog(t, 0.6f + i * 0.3f, 0.8f + i * 0.3f);
        if (fg <= 0) return;
        // The base below repeats pillar()'s offset, subtracts 138.24 (four segments of 34.56),
        // then sinks 6 pixels so the flame sits into the top segment.
        float off = easeOut(prog(t, 0.05f + i * 0.12f, 0.6f + i * 0.12f));
        // top of the four stacked pillar segments
        float cx = i == 0 ? 70 : 570, baseY = 334 + (1 - off) * 300 - 138.24f + 6;
        // flick swings between 0.82 and 0.98 to stretch the flame; adding i shifts the phase so
        // the two fires don't flicker in step.
        float flick = 0.9f + (float) Math.sin(t * 9f + i) * 0.08f;
        c.glow(cx, baseY - 18, 70, boss.accent, 0.5f * fg * (0.85f + (float) Math.sin(t * 17f) * 0.15f));
        // Frames advance ten a second; the right fire runs three frames ahead and the second layer
        // four more, so neighbouring layers differ.
        int frame = (int) Math.floor(t * 10f) + i * 3;
        Sprites.frame(c, boss.fire, 16, 128, 8, true, frame, cx, baseY - 26 * flick, 50 * fg, 54 * flick * fg, 0, 0xFFFFFF, fg, false);
        // A smaller, fainter layer offset 4 pixels to the right gives the flame depth.
        Sprites.frame(c, boss.fire, 16, 128, 8, true, frame + 4, cx + 4, baseY - 22 * flick, 34 * fg, 40 * flick * fg, 0, 0xFFFFFF, fg * 0.6f, true);
    }

    // behind-the-boss spectacle
    private void backSet(Canvas c, float t, float rig, boolean gone) {
        // Only VAMPIRE, SVEN, TARANTULA and VOIDGLOOM draw a backdrop here.
        switch (boss) {
            case VAMPIRE -> {
                float mg = prog(t, 0.2f, 0.7f);
                c.glow(320, 150, 190, 0xFF1A30, 0.5f * mg);
                Sprites.frame(c, MOON, 32, 64, 2, true, 1, 320, 150, 190, 190, 0, 0xFFB0B8, mg, false);
            }
            case SVEN -> {
                // The eclipse eases over 1.3–2.3, fading the full moon frame out as the red frame
                // fades in; the glow switches to red past halfway.
                float mg = prog(t, 0.2f, 0.7f), eclipse = easeInOut(prog(t, 1.3f, 2.3f));
                c.glow(390, 118, 150, eclipse > 0.5f ? 0xFF2A1A : 0xFFF6C8, (0.45f + eclipse * 0.3f) * mg);
                Sprites.frame(c, MOON, 32, 64, 2, true, 0, 390, 118, 150, 150, 0, 0xFFFFFF, mg * (1 - eclipse), false);
                Sprites.frame(c, MOON, 32, 64, 2, true, 1, 390, 118, 150, 150, 0, 0xFFFFFF, mg * eclipse, false);
            }
            case TARANTULA -> {
                // Web strands fade with rig, so on a bust they vanish with the cocoon.
                c.line(320, 0, 320, 60, 2, 0xBDBDBD, 0.8f * rig);
                c.line(312, 70, 150, -10, 1.5f, 0xBDBDBD, 0.5f * rig);
                c.line(328, 70, 490, -10, 1.5f, 0xBDBDBD, 0.5f * rig);
                c.line(300, 140, 120, 230, 1.5f, 0xBDBDBD, 0.4f * rig);
                c.line(340, 140, 520, 230, 1.5f, 0xBDBDBD, 0.4f * rig);
            }
            case VOIDGLOOM -> { // the tear
                // After the burst this return leaves backSet entirely, so the tear is no longer
                // drawn.
                if (gone) return;
                c.rect(286, 0, 68, 172, 0xA040FF, (0.22f + (float) Math.sin(t * 13) * 0.05f) * rig);
                c.rect(310, 0, 20, 172, 0xFFB0FF, (0.45f + (float) Math.sin(t * 21) * 0.15f) * rig);
                c.glow(320, 172, 170, 0xC27BFF, 0.55f * rig);
            }
            default -> { }
        }
    }

    private static float easeInOut(float x) {
        // A cubic ease-in-out, symmetric about 0.5: 0.25 gives 4 * 0.015625 = 0.0625 and 0.75
        // gives 1 - 0.125 / 2 = 0.9375.
        return x < 0.5f ? 4 * x * x * x : 1 - (float) Math.pow(-2 * x + 2, 3) / 2;
    }

    private void centrepiece(ModelLayer.Batch b, float t, float rig, float shX, float shY) {
        // off lifts the grave and the others from 200 pixels below over 0.25–0.9.
        float off = easeOut(prog(t, 0.25f, 0.9f));
        switch (boss) {
            case REVENANT -> {
                GRAVE_RIG.draw(b, Rig.place(302 + shX, 180 + shY + (1 - off) * 200, 9.2f * rig, 3.4915926f, 0.15f,
                    (float) Math.sin(t * 1.2f) * 0.02f, 8, 8, 8));
                // The hand emerges from 1.0; curlProg clamps a to 0..1 before it scales the finger
                // curl, which swings between 0 and 45 times curlProg.
                float a = easeBack(prog(t, 1.0f, 1.6f));
                if (t > 1.0f) {
                    float sway = -0.15f + (float) Math.sin(t * 7) * 0.08f * a;
                    float curlProg = Math.clamp(a, 0, 1);
                    double curl = 45 * curlProg * (0.5 + Math.sin(t * 7) * 0.5);
                    HAND_RIG.draw(b, Rig.place(398 + shX, 212 + shY + (1 - a) * 110, 4.6f * rig, 2.8415928f, 0.1f, sway, 8, 9, 8),
                        part -> part.equals("fingers") ? curl : -10.0);
                }
            }
            case TARANTULA -> COCOON_RIG.draw(b, Rig.place(320 + (float) Math.sin(t * 1.4f) * 5 + shX, 168 + shY,
                6.4f * rig, (float) Math.PI + (float) Math.sin(t * 0.7f) * 0.25f, 0.1f, (float) Math.sin(t * 1.4f) * 0.06f, 8, 16.5f, 8));
            case SVEN -> {
                // The head's lift ramps in over 1.4–1.9 and eases back by 30% between 3.2 and 3.6
                // as the charge builds.
                float leap = easeOut(prog(t, 1.4f, 1.9f));
                float recoil = leap * (1 - prog(t, 3.2f, 3.6f) * 0.3f);
                Matrix4f m = Rig.place(280 + shX, 206 + shY + (float) Math.sin(t * 2.4f) * 2, 5.4f * rig,
                    4.292389f, 0.12f, 0, 8, 10, 8.75f);
                // Only "head" and "tail" get angles; body and legs fall through to 0.
                WOLF_RIG.draw(b, m, part -> switch (part) {
                    case "head" -> -recoil * 38 + Math.sin(t * 2) * 2;
                    case "tail" -> Math.sin(t * 9) * 14;
                    default -> 0.0;
                });
            }
            case VOIDGLOOM -> {
                CRYSTAL_RIG.draw(b, Rig.place(320 + shX, 178 + shY + (float) Math.sin(t * 2) * 6, 11 * rig,
                    (float) Math.PI + t * 1.3f, 0.12f, 0, 8, 8, 8));
                for (int i = 0; i < 6; i++) {
                    // The six cubes are 60 degrees apart and orbit at 1.6 radians a second. The y
                    // term runs at twice the angle so the ring weaves, and dz moves each cube up
                    // to 60 into or out of the screen.
                    double ang = i / 6.0 * Math.PI * 2 + t * 1.6;
                    float ox = (float) Math.cos(ang) * 112 * rig, oy = (float) Math.sin(ang * 2 + t) * 30 * rig;
                    float dz = (float) Math.sin(ang) * 60;
                    // Applied to vertices right to left: the unit cube is centred, tumbled, scaled
                    // to 20 * rig with y and z flipped, then moved to its orbit point.
                    Matrix4f m = new Matrix4f().translate(320 + ox, 178 + oy, -dz).scale(20 * rig, -20 * rig, -20 * rig)
                        .rotateX(t * 2 + i).rotateY(t * 1.5f).translate(-0.5f, -0.5f, -0.5f);
                    b.add(obsidian, m);
                }
            }
            case BLAZE -> {
                Matrix4f m = Rig.place(320 + shX, 172 + shY + (float) Math.sin(t * 2.2f) * 4, 8.2f * rig,
                    (float) Math.PI + (float) Math.sin(t * 0.8f) * 0.15f, 0.12f, 0, 8, 15.5f, 8);
                // The three rings spin at 80, -110 and 140 per second, alternating direction,
                // while the head rocks by up to 20.
                BLAZE_RIG.draw(b, m, part -> switch (part) {
                    case "head" -> Math.sin(t * 1.3f) * 20;
                    case "ring_1" -> (double) (t * 80);
                    case "ring_2" -> (double) (t * -110);
                    case "ring_3" -> (double) (t * 140);
                    default -> 0.0;
                });
            }
            default -> { }
        }
    }

    private void overlay(Canvas c, float t, float rig, float shX, float shY) {
        switch (boss) {
            case REVENANT -> {
                // Same easeBack timing as the hand in centrepiece, so the green glow rises with
                // it.
                float pop = easeBack(prog(t, 1.0f, 1.6f));
                c.glow(390, 252, 90, 0x3FFF6A, 0.5f * pop * rig);
            }
            case TARANTULA -> {
                // The two red eyes open over 1.6–2.4 and pulse, following the shake.
                float open = prog(t, 1.6f, 2.4f);
                c.glow(311 + shX, 176 + shY, 16, 0xFF2020, open * (0.6f + (float) Math.sin(t * 6) * 0.25f) * rig);
                c.glow(329 + shX, 176 + shY, 16, 0xFF2020, open * (0.6f + (float) Math.sin(t * 6) * 0.25f) * rig);
                // Each row is x, y and a tilt for a cobweb near one stage corner, scaled with rig.
                float[][] threads = {{40, 40, 0.5f}, {600, 46, -0.4f}, {36, 320, 0.3f}, {604, 316, -0.6f}};
                for (float[] th : threads) c.item(cobweb, th[0], th[1], 70 * rig, th[2], 0.2f, 0);
            }
            case SVEN -> {
                // Same eclipse curve as backSet, so the wolf's red eye lights as the moon turns.
                float eclipse = easeInOut(prog(t, 1.3f, 2.3f));
                c.glow(326 + shX, 162 + shY, 14, 0xFF2A1A, eclipse * 0.9f * rig);
            }
            case VAMPIRE -> {
                // stake is non-empty only for VAMPIRE, the one case that draws it.
                c.item(stake, 320 + shX, 172 + shY + (float) Math.sin(t * 2) * 6, 120 * rig, t * 1.4f, 0.2f, -0.5f + (float) Math.sin(t * 1.3f) * 0.1f);
            }
            default -> { }
        }
    }

    private void sigils(Canvas c, float t) {
        boolean win = win();
        for (int i = 0; i < 3; i++) {
            // Sigil i appears at its cut and lives until the burst on a win (3.75) or the fizzle
            // on a bust (3.6).
            float age = t - CUTS[i];
            float life = win ? prog(t, 3.3f, 3.75f) : prog(t, 3.3f, 3.6f);
            boolean alive = age >= 0 && life < 1 && t < (win ? 3.75f : 3.6f);
            if (alive) {
                float pop = easeBack(prog(age, 0, 0.25f));
                float[] a = SIGIL_POS[i];
                double orbit = t * 2.2 + i * 2.1;
                // In the final phase life runs 0..1, pulling each sigil onto a 16-pixel orbit
                // around the centre while its size falls to 40% of 62.
                float ax = lerp(a[0], 320 + (float) Math.cos(orbit) * 16, easeIn(life));
                float ay = lerp(a[1], 172 + (float) Math.sin(orbit) * 16, easeIn(life));
                float size = 62 * pop * (1 - life * 0.6f);
                // Cosine of a value within ±0.4 keeps flip between about 0.92 and 1.
                float flip = (float) Math.cos(Math.sin(t * 3 + i) * 0.4); // gentle horizontal squash
                c.glow(ax, ay, size * 0.8f, boss.sigil, 0.55f * pop);
                // push and pop keep the translate and squash local to this sigil.
                c.push();
                c.translate(ax, ay);
                c.scale(flip, 1);
                // Frame i of the three-frame strip belongs to cut i; the second pass lays a faint
                // white copy on top.
                Sprites.frame(c, SIGILS, 96, 32, 3, false, i, 0, 0, size, size, 0, boss.sigil, 1, false);
                Sprites.frame(c, SIGILS, 96, 32, 3, false, i, 0, 0, size, size, 0, 0xFFFFFF, 0.35f, true);
                c.pop();
            }
            // each slash plays between the centre and its sigil
            float slash = prog(t, CUTS[i] - 0.06f, CUTS[i] + 0.30f);
            if (slash > 0 && slash < 1) {
                int f = Math.min(5, (int) Math.floor(slash * 6));
                float scale = 160 * (0.7f + 0.3f * easeOut(Math.min(1, slash * 2)));
                // It sits 35% of the way in x and 60% in y from the centre toward its sigil; for
                // the first sigil that is (293.75, 143.2).
                float ax = 320 + (SIGIL_POS[i][0] - 320) * 0.35f, ay = 172 + (SIGIL_POS[i][1] - 172) * 0.6f;
                // Capping sin * 1.6 at 1 gives a flat bright middle with quick fades at both ends.
                Sprites.frame(c, SLASH, 192, 32, 6, false, f, ax, ay, scale, scale, SLASH_TURN[i], boss.sigil,
                    Math.min(1, (float) Math.sin(slash * Math.PI) * 1.6f), true);
            }
        }
    }

    private void shockwaves(Canvas c, float t) {
        int[] tints = {0xFFCF3A, 0xFFF3B0};
        for (int i = 0; i < 2; i++) {
            // Two rings, the second 0.15 seconds later, each lasting 0.75 seconds; the frame
            // follows eased life and the size grows from 374 to 440.
            float life = prog(t, 3.85f + i * 0.15f, 4.6f + i * 0.15f);
            if (life <= 0 || life >= 1) continue;
            int f = Math.min(5, (int) Math.floor(easeOut(life) * 6));
            float scale = 440 * (0.85f + 0.15f * easeOut(life));
            Sprites.frame(c, SHOCKWAVE, 384, 64, 6, false, f, 320, 172, scale, scale, 0, tints[i],
                Math.min(1, (1 - life) * 1.6f), true);
        }
    }

    static final float FRONT = (float) Math.PI;

    private static final Identifier SIGILS = Sprites.tex("slayer/sigils");
    private static final Identifier SLASH = Sprites.tex("shared/fx_slash");
    private static final Identifier SHOCKWAVE = Sprites.tex("shared/fx_shockwave");
    private static final Identifier MOON = Sprites.tex("slayer/moon_disc");

    private static final float[] CUTS = {1.6f, 2.25f, 2.9f};
    private static final float CHARGE = 3.0f, BURST = 3.75f, HERO = 4.15f, WHIFF = 3.3f, FIZZLE = 3.6f, ROLL = 4.0f;
    /**
     * One position per cut, in CUTS order; the cut sparks, sigils and slashes all index it by cut.
     */
    private static final float[][] SIGIL_POS = {{245, 124}, {398, 163}, {320, 197}};
    private static final float[] SLASH_TURN = {0.7f, -0.6f, 1.4f}; // each blade lands at its own slant
    private static final float CX = 320, CY = 172;
    /**
     * Banner colour per clamped drop tier; the four entries cover the clamp range 0..3.
     */
    private static final int[] BANNER = {0x5555FF, 0xAA00AA, 0xFF55FF, 0xFFFFFFFF};

    /**
     * These part names are the keys the BLAZE pose lambda in centrepiece matches.
     */
    private static final Rig BLAZE_RIG = new Rig()
        .part("head", "slayer/blaze_effigy_head", 8, 16, 8, 'y', null)
        .part("ring_1", "slayer/blaze_effigy_ring_1", 8, 16, 8, 'y', null)
        .part("ring_2", "slayer/blaze_effigy_ring_2", 8, 16, 8, 'y', null)
        .part("ring_3", "slayer/blaze_effigy_ring_3", 8, 16, 8, 'y', null);
    private static final Rig GRAVE_RIG = Rig.whole("slayer/revenant_grave");
    /**
     * "fingers" names "arm" in its last argument; the REVENANT lambda curls the fingers and gives
     * every other part -10.
     */
    private static final Rig HAND_RIG = new Rig()
        .part("arm", "slayer/zombie_hand_arm", 8, 0, 8, 'x', null)
        .part("fingers", "slayer/zombie_hand_fingers", 8, 13, 8, 'x', "arm");
    private static final Rig COCOON_RIG = Rig.whole("slayer/tarantula_cocoon");
    /**
     * head and tail are the parts the SVEN pose lambda animates.
     */
    private static final Rig WOLF_RIG = new Rig()
        .part("body", "slayer/sven_wolf_body", 8, 7, 10, 'x', null)
        .part("legs", "slayer/sven_wolf_legs", 8, 7, 10, 'x', null)
        .part("head", "slayer/sven_wolf_head", 8, 15, 3, 'x', null)
        .part("tail", "slayer/sven_wolf_tail", 8.5f, 11.5f, 17, 'x', null);
    private static final Rig CRYSTAL_RIG = Rig.whole("slayer/void_crystal");
}
