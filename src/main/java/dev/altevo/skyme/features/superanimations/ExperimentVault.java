/*
 * Plays a vault-cracking cutscene for an experiment reward, with a win path and a bust path chosen
 * by the outcome given to the constructor. update fires timed sounds, shakes and particle bursts
 * at the shared time constants, and render draws the backdrop, the light, a ring of wall segments
 * and the door rig. Both use place(t) for the rig pose and angle(part, t) for each part, and slot
 * and lamp project points off that same pose so that bursts and glows land on the moving parts. On
 * a win the reward is rebuilt with a banner and passed to the shared finale; on a bust fumble
 * draws the jammed ending.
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
import org.joml.Vector3f;

/**
 * Experiment vault. The dial spins and three tumblers lock one after another, lighting their lamps;
 * the handle turns, the door swings open and light floods out before the reward is shown.
 * On a bust the last tumbler fails, the handle jams, the door only rattles, and the reward
 * drops out of the slot instead.
 */
public final class ExperimentVault extends Cutscene {

    public static final String ID = "vault";

    /** Times at which each tumbler locks. */
    private static final float[] TUMBLERS = {1.20f, 2.10f, 3.00f};
    /** (time, radians) keys for the dial's spin-and-settle. */
    private static final float[][] DIAL = {{0.50f, 0f}, {1.15f, 4.2f}, {2.05f, -1.9f}, {2.95f, 2.4f}};
    /**
     * The handle turns from TURN0 to TURN1 and the door swings from OPEN0 to OPEN1, starting 0.1 s
     * after the handle stops; HERO at 4.35 falls inside the swing, so the finale begins before the
     * door is fully open.
     */
    private static final float TURN0 = 3.15f, TURN1 = 3.60f, OPEN0 = 3.70f, OPEN1 = 4.55f;
    private static final float HERO = 4.35f;
    /** On a bust the door stops rattling and jams here. */
    private static final float STUCK = 4.35f;
    /** On a bust the reward drops out of the slot here. */
    private static final float SLOT = 4.60f;
    /**
     * SCALE is the full rig scale; place starts the rig at 35% of it and grows it over the first
     * 0.55 s.
     */
    private static final float CX = 320f, CY = 176f, SCALE = 8.4f;

    private static final Identifier GLOW = Sprites.tex("glow");
    private static final Identifier RAY = Sprites.tex("shared/fx_light_ray");

    /**
     * The door is the only root part, and the dial, handle and three lamps name it as their
     * parent, so they move with its swing and rattle on top of their own turns.
     */
    private static final Rig DOOR = new Rig()
            .part("door", "vault/vault_door_door", -4, 8, 9, 'y', null)
            .part("dial", "vault/vault_door_dial", 8, 14, 5, 'z', "door")
            .part("handle", "vault/vault_door_handle", 8, 4, 3.5f, 'z', "door")
            .part("lamp_1", "vault/vault_door_lamp_1", 14, 8, 6, 'z', "door")
            .part("lamp_2", "vault/vault_door_lamp_2", 14, 11, 6, 'z', "door")
            .part("lamp_3", "vault/vault_door_lamp_3", 14, 14, 6, 'z', "door");

    /**
     * Drawn 16 times around the door by render.
     */
    private static final ItemStack WALL = Rig.model("vault/vault_wall");

    /** Screen positions of the floating books. */
    private static final float[][] BOOK_POS = {{112, 88}, {528, 82}, {104, 262}, {530, 252}};

    /** The shown reward; on a win it carries the "VAULT CRACKED!" banner. */
    private final DropItem reward;
    /**
     * Shown in the title line and in the win subtitle.
     */
    private final String experiment;
    private final ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
    /**
     * The last dial ratchet step seen; MIN_VALUE means no step has been seen yet.
     */
    private int lastTick = Integer.MIN_VALUE;

    public ExperimentVault(String experiment, DropItem reward, Outcome outcome) {
        super(outcome);
        this.experiment = experiment;
        // On a win the reward keeps its name, colour, stack and price and gains the banner, banner
        // colour and the subtitle "<experiment> reward"; on a bust the reward passed in is used
        // unchanged.
        this.reward = outcome == Outcome.WIN
                ? new DropItem(reward.name(), reward.rarityColor(), reward.stack(), reward.price(),
                        "VAULT CRACKED!", 0xFF55FF, experiment + " reward", null)
                : reward;
    }

    public DropItem reward() {
        return reward;
    }

    @Override public String id() { return ID; }
    @Override public String name() { return "Experiment Vault"; }
    /**
     * The win runs 2.8 s longer, which leaves room for the finale that starts at HERO.
     */
    @Override public float duration() { return outcome == Outcome.WIN ? 9.4f : 6.6f; }
    @Override public float shortAt() { return 1.8f; }
    @Override public String bustText() { return reward.name() + " · nothing above your minimum"; }
    @Override public String bestDropName() { return reward.name(); }
    @Override public double bestDropCoins() { return reward.price(); }

    /** Dial angle at time, eased between its keys. */
    static float dialAngle(float t) {
        // Before the first key the dial holds at 0 rad.
        if (t <= DIAL[0][0]) {
            return DIAL[0][1];
        }
        // Finds the first key at or after t and applies a cubic ease-in-out from the previous key.
        // Example: t = 1.6 lies halfway between 1.15 (4.2 rad) and 2.05 (-1.9 rad), so p = 0.5, s
        // = 0.5 and the angle is 4.2 - 6.1 × 0.5 = 1.15 rad.
        for (int i = 1; i < DIAL.length; i++) {
            if (t <= DIAL[i][0]) {
                float p = prog(t, DIAL[i - 1][0], DIAL[i][0]);
                float s = p < 0.5f ? 4 * p * p * p : 1 - (float) Math.pow(-2 * p + 2, 3) / 2;
                return lerp(DIAL[i - 1][1], DIAL[i][1], s);
            }
        }
        // After the last key the dial holds at 2.4 rad.
        return DIAL[DIAL.length - 1][1];
    }

    private static float doorOpen(float t) {
        // Eases out from 0 to 1 over the swing, then adds a half-sine bump for 0.35 s, so the door
        // overshoots to 1.03 and comes back to 1.
        float p = prog(t, OPEN0, OPEN1);
        // Spring out and settle rather than stop dead.
        return (p < 1 ? easeOut(p) : 1) + (p >= 1 ? (float) Math.sin(prog(t, OPEN1, OPEN1 + 0.35f) * Math.PI) * 0.03f : 0);
    }

    /** Handle throw, degrees, success. */
    private static float handleTurn(float t) {
        // Uses the same cubic ease-in-out as the dial to reach 90°, then a 3° half-sine overshoot
        // over 0.2 s that returns to 90°.
        float p = prog(t, TURN0, TURN1);
        float s = p < 0.5f ? 4 * p * p * p : 1 - (float) Math.pow(-2 * p + 2, 3) / 2;
        return 90f * s + (float) Math.sin(prog(t, TURN1, TURN1 + 0.2f) * Math.PI) * 3f;
    }

    /** Handle seize, degrees, failure — turns, hits the stop, chatters. */
    private static float stuckTurn(float t) {
        // lead eases the handle up to 32° over 0.35 s, and seize eases it back to 0 over the next
        // 0.25 s. shake adds 1.5 sine cycles of up to 4° from TURN0+0.45 to TURN0+0.85, and its
        // size falls linearly to zero.
        float lead = prog(t, TURN0, TURN0 + 0.35f);
        float seize = prog(t, TURN0 + 0.35f, TURN0 + 0.6f);
        float s = easeOut(lead) * (1 - easeIn(seize));
        float shake = (float) Math.sin(prog(t, TURN0 + 0.45f, TURN0 + 0.85f) * Math.PI * 3) * 4f
                * (1 - prog(t, TURN0 + 0.45f, TURN0 + 0.85f));
        return 32f * s + shake;
    }

    private static float doorRattle(float t) {
        // Nonzero only strictly between OPEN0 and STUCK. The absolute sine gives seven bumps of up
        // to 7°, and their height falls to half by the end.
        float p = prog(t, OPEN0, STUCK);
        if (p <= 0 || p >= 1) {
            return 0;
        }
        return (float) Math.abs(Math.sin(p * Math.PI * 7)) * 7 * (1 - p * 0.5f);
    }

    /** Per-part angle in degrees for the rig's animator — children ride their parent's turn. */
    private double angle(String part, float t) {
        // The dial is keyed in radians and converted here; the lamps fall to the default 0 and
        // move only with the door.
        boolean win = outcome == Outcome.WIN;
        return switch (part) {
            case "dial" -> Math.toDegrees(dialAngle(t));
            case "handle" -> win ? -handleTurn(t) : -stuckTurn(t);
            case "door" -> win ? -105.0f * doorOpen(t) : -doorRattle(t);
            default -> 0;
        };
    }

    private Matrix4f place(float t) {
        // z eases from 0 to 1 over 0.55 s, scaling the rig from 35% to full size and reducing the
        // tilt past π from 0.50 to 0.12 rad, plus a slow 0.03 rad sway.
        float z = easeOut(prog(t, 0, 0.55f));
        return Rig.place(CX, CY, SCALE * lerp(0.35f, 1f, z),
                (float) Math.PI + lerp(0.50f, 0.12f, z) + (float) Math.sin(t * 0.5f) * 0.03f,
                -0.03f, 0, 8, 8, 8);
    }

    @Override
    public void update(float t, float dt) {
        cue(t, 0.45f, "land", () -> {
            Sfx.thud();
            SuperAnimations.shake(0.12f);
        });
        // The dial's ratchet: one tick per click-stop.
        if (t > DIAL[0][0] && t < DIAL[3][0]) {
            // Six steps per radian: an angle of 1.15 gives step 6. A click plays whenever the step
            // changes, in either spin direction.
            int tick = (int) Math.floor(dialAngle(t) * 6);
            if (tick != lastTick) {
                // The first step seen is only recorded, so entering the window makes no click.
                if (lastTick != Integer.MIN_VALUE) {
                    Sfx.tick();
                }
                lastTick = tick;
            }
        }
        // The bust path returns early, so the first two tumblers get no lock sound or sparks on a
        // bust, and only the third gets the miss tone.
        if (outcome != Outcome.WIN) {
            // The last tumbler fails with a flat miss-tone.
            cue(t, TUMBLERS[2], "tumbler2", () -> {
                Sfx.layer(SoundEvents.LEVER_CLICK, 0.7f, 0.7f, 0, "tumbler");
                Sfx.layer(SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.6f, 0.6f, 0.03f, "fail");
                Sfx.layer(SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.5f, 0.6f, 0.20f, "fail");
            });
            // The handle jams, the door rattles against the lock and sticks.
            cue(t, TURN1, "clunk", () -> {
                Sfx.layer(SoundEvents.ANVIL_LAND, 1.2f, 0.30f, 0, "clunk");
                Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 1.3f, 0.60f, 0.02f, "clunk");
                SuperAnimations.shake(0.20f);
            });
            // Four knocks 0.16 s apart, from OPEN0 to OPEN0+0.48, inside the rattle window that
            // ends at STUCK.
            for (int k = 0; k < 4; k++) {
                cue(t, OPEN0 + 0.16f * k, "rattle" + k, () -> Sfx.layer(SoundEvents.CHEST_LOCKED, 0.8f, 0.60f, 0, "rattle"));
            }
            cue(t, STUCK, "stuck", () -> {
                Sfx.layer(SoundEvents.ANVIL_LAND, 0.6f, 0.25f, 0, "stuck");
                SuperAnimations.shake(0.15f);
            });
            cue(t, SLOT, "slot", () -> {
                Sfx.layer(SoundEvents.ITEM_PICKUP, 0.5f, 0.7f, 0, "slot");
                // Reprojected from the current pose, so the debris comes from the slot wherever
                // the rattling door sits.
                Vector3f s = slot(t);
                particles.burst(s.x, s.y, 10, new int[]{0x9A9AA6, 0xC8C8D0}, 80, 0.6f, 4f, 40, Particles.Shape.SQUARE);
            });
            cue(t, SLOT + 0.3f, "bust", Sfx::bust);
            return;
        }
        for (int i = 0; i < 3; i++) {
            // The lambda needs an effectively final copy of i; it also raises the chime pitch by
            // 0.26 per tumbler: 1.0, 1.26 and 1.52.
            int n = i;
            cue(t, TUMBLERS[i], "tumbler" + i, () -> {
                Sfx.layer(SoundEvents.LEVER_CLICK, 1.2f, 0.7f, 0, "tumbler");
                Sfx.layer(SoundEvents.NOTE_BLOCK_CHIME, 1.0f + n * 0.26f, 0.6f, 0.03f, "tumbler");
                SuperAnimations.shake(0.06f);
                Vector3f lamp = lamp(n, t);
                particles.burst(lamp.x, lamp.y, 10, new int[]{0x7FFF7F, 0xFFFFFF}, 140, 0.5f, 3f, 160, Particles.Shape.SPARK);
            });
        }
        cue(t, TURN0, "swing", () -> {
            Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 0.5f, 0, "wheel");
        });
        cue(t, TURN1, "clunk", () -> {
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.7f, 0.35f, 0, "clunk");
            Sfx.layer(SoundEvents.IRON_DOOR_CLOSE, 0.6f, 0.80f, 0.02f, "clunk");
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.50f, 0.08f, "clunk");
            SuperAnimations.shake(0.25f);
            // Dust off the door.
            for (int i = 0; i < 18; i++) {
                // Each of the 18 dust puffs is a single particle at a random angle on a 100-unit
                // circle around the centre.
                double a = particles.random().nextDouble() * Math.PI * 2;
                particles.burst(CX + (float) Math.cos(a) * 100, CY + (float) Math.sin(a) * 100, 1,
                        new int[]{0xC8C8D0, 0x9A9AA6}, 60, 1.1f, 6f, -50, Particles.Shape.SQUARE);
            }
        });
        cue(t, OPEN0, "open", () -> Sfx.layer(SoundEvents.IRON_DOOR_OPEN, 0.7f, 0.9f, 0, "door"));
        cue(t, OPEN0 + 0.10f, "light", () -> Sfx.layer(SoundEvents.BEACON_ACTIVATE, 1.1f, 0.6f, 0, "door"));
        cue(t, OPEN0 + 0.20f, "flood", () -> particles.burst(CX, CY, 40,
                new int[]{0xFFD84A, 0xFFFFFF, reward.rarityColor()}, 300, 1.3f, 3f, 120, Particles.Shape.STAR));
        cue(t, HERO, "hero", () -> {
            Sfx.fanfare();
            Sfx.layer(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.50f, 0.10f, "hero");
            Sfx.layer(SoundEvents.TOTEM_USE, 1.2f, 0.30f, 0.15f, "hero");
        });
        // Spawns with chance dt × 24 per update, about 24 sparks a second while that stays below
        // 1; at 60 fps, dt = 0.0167 gives a chance of 0.4 per frame.
        if (t > HERO && particles.random().nextFloat() < dt * 24) {
            particles.burst(CX + (particles.random().nextFloat() - 0.5f) * 150,
                    CY + (particles.random().nextFloat() - 0.5f) * 150, 1,
                    new int[]{0xFFD84A, reward.rarityColor()}, 40, 1.4f, 3f, -20, Particles.Shape.SPARK);
        }
    }

    private Vector3f slot(float t) {
        // A fixed point in the door part's space, so it follows the door's rattle.
        return Rig.project(DOOR.partPose("door", place(t), a -> angle(a, t)), 8, -2.5f, 2.5f);
    }

    private Vector3f lamp(int n, float t) {
        // Lamp n maps to part lamp_(n+1) at y = 8 + 3n, which matches the lamp parts at y 8, 11
        // and 14, and z = 5.5 sits just in front of their z of 6.
        return Rig.project(DOOR.partPose("lamp_" + (n + 1), place(t), a -> angle(a, t)), 14, 8 + n * 3, 5.5f);
    }

    @Override
    public void render(Canvas g, float t) {
        boolean win = outcome == Outcome.WIN;
        // The backdrop fades in to 0.84 over 0.4 s, with a tint that differs between win and bust.
        g.backdrop(0.84f * prog(t, 0, 0.4f), win ? 0x0A0612 : 0x060A12);

        Matrix4f pose = place(t);
        // Light strength: on a win it ramps from 0 to 1 between 3.65 and 4.3; on a bust it follows
        // doorRattle, scaled so that the 7° peak gives 0.35, so light only flickers out.
        float rattle = win ? prog(t, 3.65f, 4.3f) : doorRattle(t) / 7f * 0.35f;
        // Dims the vault light to 40% over 0.6 s after HERO.
        float fade = 1 - prog(t, HERO, HERO + 0.6f) * 0.6f;
        int lightCol = win ? 0xFFD27A : 0x9FD8FF;
        // The rig centre (8, 8, 9), which is the door's mouth.
        Vector3f core = Rig.project(pose, 8, 8, 9);
        // Uses the same zoom ease as place, so the glow scales with the rig; 100.8 is 12 × SCALE.
        float rim = 100.799995f * lerp(0.35f, 1f, easeOut(prog(t, 0, 0.55f)));

        // Light and shafts out of the mouth.
        Sprites.frame(g, GLOW, 64, 64, 1, true, 0, core.x, core.y, rim * 2.6f, rim * 2.6f, 0, 0, 0.9f, false);
        g.glow(core.x, core.y, rim * 1.1f, lightCol, Math.min(1f, rattle * 1.2f) * (win ? 1f : 0.7f) * fade);
        g.glow(core.x, core.y, rim * 0.6f, 0xFFFFFF, rattle * 0.8f * fade);
        // The alpha is multiplied by 0 on a bust, so the shafts show only on a win.
        g.rays(core.x, core.y, 340, 16, t * 0.3f, win ? 0xFFD84A : 0xBFE9FF,
                prog(t, OPEN0 + 0.10f, OPEN1) * (win ? 0.55f : 0f) * fade);

        // Ring of wall segments, then the door rig.
        ModelLayer.Batch bolts = new ModelLayer.Batch(g);
        // Sixteen segments spaced 22.5° apart on a radius of 15.2 around (8, 8). Each is rotated
        // to its angle, scaled by 5.2 and centred by the -0.5 shift; the wall and door share one
        // batch that is flushed once.
        for (int i = 0; i < 16; i++) {
            double a = i / 16.0 * Math.PI * 2;
            Matrix4f bolt = new Matrix4f(pose).translate(8 + (float) Math.cos(a) * 15.2f, 8 + (float) Math.sin(a) * 15.2f, 10.5f)
                    .rotateZ((float) a).scale(5.2f).translate(-0.5f, -0.5f, -0.5f);
            bolts.add(WALL, bolt);
        }
        DOOR.draw(bolts, pose, a -> angle(a, t));
        bolts.flush();

        // Each lamp: red until its tumbler locks, then green; on a bust the last one flashes red.
        for (int i = 0; i < 3; i++) {
            // bad applies only to the third lamp on a bust once its time has passed, and settled
            // excludes it, so each lamp is in exactly one state. The bad lamp blinks every 0.1 s.
            boolean bad = !win && i == 2 && t >= TUMBLERS[i];
            boolean settled = t >= TUMBLERS[i] && !bad;
            // Fades from 1 to 0 over 0.3 s after locking, shrinking the green glow radius from 30
            // to 16.
            float flare = settled ? 1 - prog(t, TUMBLERS[i], TUMBLERS[i] + 0.3f) : 0;
            Vector3f l = lamp(i, t);
            if (settled) {
                g.glow(l.x, l.y, 16 + flare * 14, 0x3AFF3A, 0.75f + flare * 0.25f);
            } else if (bad) {
                g.glow(l.x, l.y, 22, 0xFF2020, (int) Math.floor(t * 10) % 2 == 0 ? 0.95f : 0.3f);
            } else {
                g.glow(l.x, l.y, 14, 0xFF3030, 0.45f + (float) Math.sin(t * 6 + i) * 0.12f);
            }
        }

        // Seven shafts 80 units from the core, offset by 0.3 rad. Their length grows with rattle
        // from 110 to 264, and their alpha is 0 when lightRays is off.
        for (int i = 0; i < 7; i++) {
            double a = i / 7.0 * Math.PI * 2 + 0.3;
            float rx = core.x + (float) Math.cos(a) * 80;
            float ry = core.y + (float) Math.sin(a) * 80;
            float beamSpan = 220 * (0.5f + rattle * 0.7f);
            float alpha = g.config().lightRays
                    ? rattle * (0.28f + (float) Math.sin(t * 3 + i * 1.3f) * 0.08f) * (win ? 1f : 0.6f) * fade : 0;
            Sprites.frame(g, RAY, 16, 64, 1, true, 0, rx, ry, 46, beamSpan, (float) (a + Math.PI / 2),
                    i % 2 == 0 ? lightCol : 0xFFFFFF, alpha, true);
        }

        // Fades in from 0.4 to 0.7 s and fades out over the first 0.3 s of the door opening.
        g.text(experiment + " complete", CX, 24, 13, 0xD8A8FF, Canvas.Align.CENTER, prog(t, 0.4f, 0.7f) * (1 - prog(t, OPEN0 + 0.00f, OPEN0 + 0.30f)), true);

        // White flash as the door opens.
        if (t > OPEN0 + 0.20f && t < OPEN0 + 0.70f) {
            // The alpha is zero on a bust, so the flash shows only on a win; it fades over 0.5 s.
            g.glow(CX, CY, 420, 0xFFFFFF, (win ? 0.45f : 0) * (1 - prog(t, OPEN0 + 0.20f, OPEN0 + 0.70f)));
        }
        // Floating books, popping in one after another.
        for (int i = 0; i < 4; i++) {
            // Each book pops in 0.1 s after the one before, eased with easeBack up to size 44.
            float p = easeBack(prog(t, 0.30f + i * 0.10f, 0.70f + i * 0.10f));
            float by = BOOK_POS[i][1] + (float) Math.sin(t * 1.8f + i * 2) * 8;
            g.item(book, BOOK_POS[i][0], by, 44 * p, t * 1.2f + i, 0.20f, 0);
        }
        if (win) {
            Pieces.finale(g, t, HERO, reward, 160);
        } else {
            fumble(g, t);
        }
    }

    /**
     * Bust ending: a wobbling "stuck" banner, then the reward drops out of the slot below the door,
     * falls to the floor with a small bounce, and its name and the slot line fade in.
     */
    private void fumble(Canvas g, float t) {
        // Ramps from 0 to 1 between STUCK and SLOT, setting the banner's size and alpha; the 0.07
        // rad wobble decays until SLOT+0.55.
        float stuck = prog(t, STUCK, SLOT);
        if (stuck > 0 && g.config().dropBanner) {
            g.push();
            g.translate(CX, 30);
            g.rotate((float) Math.sin((t - STUCK) * 10) * 0.07f * (1 - prog(t, STUCK, SLOT + 0.55f)));
            g.text(I18n.get("skyme.superAnimations.fumble.stuck"), 0, 0, 26 * easeBack(stuck), 0xFF7A5A, Canvas.Align.CENTER, stuck, true);
            g.pop();
        }
        // Seconds since the reward left the slot; this is negative before then, so both fades
        // below stay at zero.
        float a = t - SLOT;
        if (a > 0) {
            Vector3f s = slot(t);
            // drop eases the item 14 units below the slot over 0.5 s while it grows from 22 to 40.
            // seat then eases it to y 300 and toward CX over 0.35 s.
            float drop = easeOut(prog(a, 0, 0.5f));
            float seat = easeIn(prog(a, 0.5f, 0.85f));
            // Small decaying bounce once it lands.
            float flutter = a > 0.85f ? Math.abs((float) Math.sin((a - 0.85f) * 10)) * 10 * (float) Math.exp(-(a - 0.85f) * 5) : 0;
            float y = lerp(s.y + drop * 14, 300f, seat) - flutter;
            g.glow(s.x, y, 40, reward.rarityColor(), 0.35f);
            g.item(reward.stack(), lerp(s.x, CX, seat), y, 22 + 18 * drop, a * 2, 0.20f, drop * 0.40f);
        }
        g.flushItems();
        float nameP = prog(a, 0.90f, 1.20f);
        g.text(reward.name(), CX, 326, 14, reward.rarityColor(), Canvas.Align.CENTER, nameP, true);
        g.text(I18n.get("skyme.superAnimations.fumble.slot"), CX, 344, 10, 0xA8B8C8, prog(a, 1.10f, 1.40f));
    }
}
