/*
 * Plays a timed cleaver-and-worm cutscene whose path branches on `outcome`. `update` fires keyed,
 * time-based cues for sounds, shakes and particle bursts. `render` redraws the whole scene each
 * frame from `timeSec` alone. Both build on `seg`, which gives each of the six worm pieces a pose
 * for any time, so effects land where the bodies are drawn. `pendingKill` starts as a bust that
 * `decide` can turn into a win, but only while the last `update` call's `prevT` (kept in `lastT`)
 * is still before `decideBy`.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Debris;
import dev.altevo.skyme.features.superanimations.render.Particles;
import dev.altevo.skyme.features.superanimations.render.Scene3D;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * Scatha cutscene: a cleaver chops a six-segment worm piece by piece. Win: the head rises,
 * turns into a Scatha and the pet drop is revealed. Bust: the last chop gets stuck, gems
 * spill out and the worm scurries off.
 */
public final class ScathaCleaver extends Cutscene {
    public static final String ID = "scatha";

    /**
     * Scene units to canvas pixels; `drawGems` also uses it directly, so a gem at x -1.7 lands at
     * 320 - 1.7 * 70 = 201 px.
     */
    private static final float UNIT = 70f;
    /**
     * Five chop times, 0.65 s apart; chop i cuts body segment i, and the head (index 5) is never
     * chopped. In a bust, index 4 is the chop that gets stuck.
     */
    private static final float[] CHOPS = {0.70f, 1.35f, 2.00f, 2.65f, 3.30f};
    /**
     * Win-only: the head starts hauling to centre at RISE and becomes the Scatha at HERO, when the
     * finale begins.
     */
    private static final float RISE = 3.65f;
    private static final float HERO = 4.80f;
    /**
     * Segments sit at (index - 2.5) * GAP, so the six start spread from x -2.05 to 2.05 before
     * chops pull them left.
     */
    private static final float SEG = 0.78f, GAP = 0.82f, BASE_Y = -0.55f;
    /**
     * Bust timings: the rear of the worm whips off between ESCAPE and GONE, and at TALE the
     * caption and bust sound play and the head stops being drawn.
     */
    private static final float ESCAPE = 4.00f, GONE = 5.30f, TALE = 5.40f;
    private static final float ENTER = 0.40f;
    private static final float BACKDROP = 0.12f;

    private static final Identifier SEGMENT = SceneArt.tex("scatha", "worm_segment");
    private static final Identifier WORM_HEAD = SceneArt.tex("scatha", "worm_head");
    private static final Identifier SCATHA_HEAD = SceneArt.tex("scatha", "scatha_head");
    private static final Identifier SCATHA_GLOW = SceneArt.tex("scatha", "scatha_head_e");
    private static final Identifier CUT = SceneArt.tex("scatha", "cut_face");
    private static final Identifier CLEAVER = SceneArt.tex("scatha", "cleaver");
    private static final Identifier FLOOR = Identifier.withDefaultNamespace("textures/block/deepslate.png");

    /**
     * x and y are target offsets from canvas centre in scene units, with y pointing up (screen y =
     * 180 - y * UNIT).
     */
    private record Gem(String id, String name, float x, float y) {}

    private record Seg(float x, float y, float z, float rz, float ry) {}

    /**
     * Order matters: spill times stagger by index, and index 2 is drawn larger than the rest.
     */
    private static final List<Gem> GEMS = List.of(
            new Gem("FLAWED_RUBY_GEM", "Flawed Ruby Gemstone", -1.7f, 0.55f),
            new Gem("FLAWED_AMBER_GEM", "Flawed Amber Gemstone", -0.85f, 0.8f),
            new Gem("FLAWED_RUBY_GEM", "Flawed Ruby Gemstone", 0.0f, 0.9f),
            new Gem("FLAWED_JADE_GEM", "Flawed Jade Gemstone", 0.85f, 0.8f),
            new Gem("FLAWED_RUBY_GEM", "Flawed Ruby Gemstone", 1.7f, 0.55f));

    private final Debris debris = new Debris();
    /**
     * Built once in the constructor, parallel to GEMS by index.
     */
    private final ItemStack[] gems = new ItemStack[GEMS.size()];
    private SceneArt.@Nullable SceneDrop pet;
    private boolean pending = false;
    /**
     * Set to `prevT` at the start of each `update`; `decide` checks it against the cutoff.
     */
    private float lastT = 0f;

    public ScathaCleaver(SceneArt.@Nullable SceneDrop pet, Outcome outcome) {
        super(outcome);
        // The same banner is applied here and in `decide`, so a pet carries it on either path.
        this.pet = pet == null ? null
                : pet.withBanner("PET DROP!", 0xFF55FF, null);
        for (int i = 0; i < GEMS.size(); i++) {
            gems[i] = Drops.stack(GEMS.get(i).id(), GEMS.get(i).name());
        }
    }

    /** A bust cutscene that still waits for a pet drop to be decided. */
    public static ScathaCleaver pendingKill() {
        // Starts as BUST. The two outcomes only diverge at or after CHOPS[4], so the bust timeline
        // can play until a pet is decided.
        ScathaCleaver cutscene = new ScathaCleaver(null, Outcome.BUST);
        cutscene.pending = true;
        return cutscene;
    }

    @Override public boolean pending() { return pending; }

    @Override
    public float decideBy() {
        // 3.25 s, just before the fifth chop at 3.30 s. This is the first point where win and bust
        // motion, cues and cleaver paths differ.
        return CHOPS[4] - 0.05f;
    }

    /**
     * Clears the wait but leaves `outcome` as BUST.
     */
    @Override void settle() { pending = false; }

    /** Turns a pending bust into a win with the given pet, if it comes before the decision time. */
    public boolean decide(SceneArt.SceneDrop drop) {
        // Refuses once the previous frame already reached the cutoff, so a late drop can never
        // rewrite a chop that is already on screen.
        if (!pending || lastT >= decideBy()) return false;
        pet = drop.withBanner("PET DROP!", 0xFF55FF, null);
        outcome = Outcome.WIN;
        pending = false;
        return true;
    }

    public SceneArt.@Nullable SceneDrop pet() { return pet; }

    @Override public String id() { return ID; }
    @Override public String name() { return "Scatha Cleaver"; }
    /**
     * A win runs 1.6 s longer to leave room for the pet finale.
     */
    @Override public float duration() { return outcome == Outcome.WIN ? 9.6f : 8.0f; }
    @Override public float shortAt() { return 1.10f; }
    @Override public float speedFactor() { return 1.5f; }

    @Override
    public String bustText() {
        return "No Scatha pet this time";
    }

    /**
     * Null when there is no pet, as in an undecided or lost `pendingKill`.
     */
    @Override public String bestDropName() { return pet == null ? null : pet.name(); }
    @Override public double bestDropCoins() { return pet == null ? 0 : pet.price(); }

    /** Segment transform at the given time. Index 4 is the last body segment, index 5 the head. */
    private Seg seg(int index, float timeSec) {
        boolean win = outcome == Outcome.WIN;
        // Slides everything in from -7.5 units to 0 over the first ENTER seconds.
        float entry = (1f - easeOut(prog(timeSec, 0f, ENTER))) * -7.5f;
        // Only bust pieces 4 and 5 (last body segment and head) escape. `escape` goes 0 to 1
        // between 4.00 and 5.30 s; squaring it into `whip` makes the run accelerate, reaching +9
        // units of x at GONE.
        float escape = (win || index < 4) ? 0f : prog(timeSec, ESCAPE, GONE);
        float whip = escape * escape;
        // Each index lags 0.95 rad, so the bob and roll travel along the body as a wave that
        // quickens while whipping.
        double phase = timeSec * (6.5 + whip * 9f) - index * 0.95;
        // On a win the bob fades out between RISE and 3.95 s so the head lifts steadily.
        float bob = (float) Math.abs(Math.sin(phase)) * (0.13f + whip * 0.30f)
                * ((win && timeSec >= RISE) ? 1f - prog(timeSec, RISE, 3.95f) : 1f);
        float backward = 0f;
        // Each finished chop adds up to 1, easing in from 0.04 s to 0.45 s after it. The sum moves
        // all pieces left by GAP/2 per chop. After the four bust chops, the head's x is 2.05 - 4 *
        // 0.41 = 0.41.
        for (int i = 0; i < CHOPS.length; i++) {
            if (win || i < 4) backward += easeOut(prog(timeSec, CHOPS[i] + 0.04f, CHOPS[i] + 0.45f));
        }
        // The lodged-cleaver tremor applies to bust pieces 4 and 5 only, between the stuck chop
        // and ESCAPE.
        float stuckShake = (!win && index >= 4 && timeSec > CHOPS[4] && timeSec < ESCAPE)
                ? (float) Math.sin(timeSec * 55f + index) * 0.05f : 0f;
        return new Seg((index - 2.5f) * GAP - backward * GAP / 2f + entry + whip * 9f + stuckShake,
                BASE_Y + bob, (float) Math.sin(timeSec * 2.2 - index * 0.7) * 0.22f,
                (float) Math.cos(phase) * (0.1f + whip * 0.2f),
                (float) Math.sin(timeSec * 3f + index) * 0.14f);
    }

    /** Camera pitch; on a win it eases level while the head rises. */
    private float pitchAt(float timeSec) {
        // 0.24 rad downward tilt. A win eases it to level between RISE and 4.70 s, so the head's
        // pitch switch at HERO has no jump.
        return outcome == Outcome.WIN
                ? 0.24f * (1f - SceneArt.easeInOut(prog(timeSec, RISE, HERO - 0.1f))) : 0.24f;
    }

    private static float spillAt(int index) {
        // 4.15 s to 4.83 s, all after ESCAPE, so gems leave from the fleeing segment.
        return 4.15f + index * 0.17f;
    }

    @Override
    public void update(float prevT, float timeSec) {
        // Stored before anything else so `decide` compares against the time the last frame started
        // from.
        lastT = prevT;
        boolean win = outcome == Outcome.WIN;
        // Particle setting is a percentage, scaled to 0–1.
        debris.setAmount(SuperAnimations.config().particles / 100f);
        debris.step(timeSec);

        for (int i = 0; i < CHOPS.length; i++) {
            float t = CHOPS[i];
            int chop = i;
            // The swing sound leads each impact by 0.26 s, matching the cleaver's 0.32 s descent.
            cue(prevT, t - 0.26f, "swing" + i, Sfx::swing);
            if (!win && i == 4) {
                cue(prevT, t, "stuck", () -> {
                    Sfx.stuck();
                    SuperAnimations.shake(0.22f);
                    // Evaluated at the chop time rather than now, so the burst sits at the impact
                    // point even if this frame is late.
                    Vector2f s = stage(seg(4, t), t);
                    particles.burst(s.x, s.y, 16, new int[]{0xFFFFFF, 0xFFE27A, 0xBFC6FF},
                            240f, 0.5f, 3f, 200f, Particles.Shape.SPARK);
                });
            } else {
                cue(prevT, t, "chop" + i, () -> {
                    Sfx.chop();
                    SuperAnimations.shake(0.16f);
                    Vector2f s = stage(seg(chop, t), t);
                    // Dust is placed 20 px below the cut, nearer the floor.
                    debris.burst(SceneArt.DUST, s.x, s.y + 20, 5, 90f, 0.5f, 22f, 2f, -40f, 0xB8B0C8, false);
                    particles.burst(s.x, s.y, 14, new int[]{0x2B2D44, 0x5B5170, 0x8B3040},
                            260f, 0.9f, 3f, 600f, Particles.Shape.CHUNK);
                    particles.burst(s.x, s.y, 10, new int[]{0xFFFFFF, 0xBFC6FF}, 220f, 0.5f, 3f, 100f,
                            Particles.Shape.SPARK);
                });
            }
        }

        if (win) {
            cue(prevT, RISE - 0.15f, "rise", Sfx::charge);
            cue(prevT, RISE + 0.40f, "heartbeat", Sfx::heartbeat);
            cue(prevT, HERO, "jaws", () -> {
                Sfx.pop();
                Sfx.fanfare();
                // Drops of rarity level 4 or above get the stronger reveal.
                Sfx.reveal(pet != null && SceneArt.rarityLevel(pet.color()) >= 4 ? 2 : 1);
                SuperAnimations.shake(0.35f);
                // Bursts are centred on the point where the hauled head ends up (320,145).
                particles.burst(320, 145, 46, new int[]{0xFFD84A, 0xFFFFFF, 0xFF9A2A},
                        330f, 1.3f, 3f, 80f, Particles.Shape.STAR);
                particles.burst(320, 145, 22, new int[]{0x2B2D44, 0x5B5170, 0x8B3040},
                        330f, 1.2f, 4f, 500f, Particles.Shape.CHUNK);
            });
            // Runs only after HERO, where `timeSec * 9` is above 1, so one coin falls per update
            // from a random x across the 640 px width; a quarter of them ring.
            if (prevT > HERO && particles.random().nextFloat() < timeSec * 9f) {
                particles.fall(particles.random().nextFloat() * 640f, -5f, 90f, 3.0f, 4f, 0xFFCF3A,
                        Particles.Shape.COIN);
                if (particles.random().nextFloat() < 0.25f) Sfx.coin();
            }
        } else {
            cue(prevT, ESCAPE, "scurry", Sfx::scurry);
            for (int i = 0; i < GEMS.size(); i++) {
                float t = spillAt(i);
                cue(prevT, t, "spill" + i, () -> {
                    Sfx.slotPop();
                    // Each gem bursts from segment 4's pose at its own spill time.
                    Vector2f s = stage(seg(4, t), t);
                    particles.burst(s.x, s.y, 5, new int[]{0xFF7A5A, 0xFFFFFF},
                            120f, 0.5f, 2.5f, 200f, Particles.Shape.STAR);
                });
            }
            cue(prevT, TALE, "bust", Sfx::bust);
        }
    }

    private Vector2f stage(Seg seg, float timeSec) {
        // Uses a Scene3D with no canvas, purely to turn a scene point into canvas coordinates with
        // the current pitch, so 2D effects line up with drawn bodies.
        return new Scene3D(null, 320, 180, UNIT, pitchAt(timeSec), 0f)
                .project(seg.x, seg.y, seg.z);
    }

    @Override
    public void render(Canvas canvas, float timeSec) {
        boolean win = outcome == Outcome.WIN;
        // Backdrop and glow fade in over the first 0.12 s.
        canvas.backdrop(0.88f * prog(timeSec, 0f, BACKDROP), 0x05060C);
        canvas.glow(320, 200, 330f, 0x262A44, 0.55f * prog(timeSec, 0f, BACKDROP));

        float pitch = pitchAt(timeSec);
        // 0 to 1 as the head hauls to centre on a win; it also fades the floor out.
        float haul = win ? SceneArt.easeInOut(prog(timeSec, RISE, HERO - 0.1f)) : 0f;
        float entryEase = easeOut(prog(timeSec, 0f, ENTER));
        Scene3D scene = new Scene3D(canvas, 320, 180, UNIT, pitch, 0f);
        // The floor moves at 0.3 of the worm's entry slide, giving depth.
        drawFloor(scene, (1f - entryEase) * -7.5f * 0.3f, 1f - haul);

        for (int i = 0; i < CHOPS.length; i++) {
            // A body segment stays until its chop, when its halves take over. In a bust, segment 4
            // is never split and stays until TALE.
            if ((win || i < 4) ? timeSec >= CHOPS[i] : timeSec >= TALE) continue;
            Seg seg = seg(i, timeSec);
            // The y scale breathes ±5% in step with the bob phase.
            scene.box(new Matrix4f().translate(seg.x, seg.y, seg.z).rotateY(seg.ry).rotateZ(seg.rz)
                            .scale(SEG, SEG * (1f + (float) Math.sin(timeSec * 6.5 - i * 0.95) * 0.05f), SEG),
                    -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f,
                    Scene3D.skinHead(SEGMENT, null), Scene3D.Look.PLAIN);
        }
        // Halves go in the same scene as the body before `flush`, so they share one draw pass with
        // the floor and segments.
        drawHalves(scene, timeSec);
        scene.flush();

        drawCleaver(canvas, timeSec);
        drawSlash(canvas, timeSec);
        debris.render(canvas);

        // `jaws` goes 0 to 1 from 3.50 s to HERO. `past` stays negative until HERO, and in a bust
        // it is always -1.
        float jaws = win ? prog(timeSec, CHOPS[4] + 0.20f, HERO) : 0f, past = win ? timeSec - HERO : -1f;
        // Index 5 is the head; its pose is the start point for the haul.
        Seg tail = seg(5, timeSec);
        // The head trembles from 0.2 s before RISE until HERO, harder as `jaws` grows.
        float clench = (win && timeSec > RISE - 0.20f && timeSec < HERO)
                ? (float) Math.sin(timeSec * 70f) * 0.035f * (0.4f + jaws) : 0f;
        float hx = lerp(tail.x, 0f, haul) + clench;
        float hy = lerp(tail.y, 0.60f, haul);
        float hz = lerp(tail.z, 0.50f, haul);
        // The haul spins the yaw down to -2π, a full turn and more.
        float hy2 = lerp(1f + tail.ry, -(float) Math.PI * 2f, haul);
        float hp = 0f, hr = (timeSec < RISE || !win) ? tail.rz : 0f;
        float hs = lerp(SEG, 1.15f, haul);
        if (past >= 0f) {
            // After HERO, a one-time pop peaks 18% larger at 0.175 s, then the head idles with a
            // slow bob, yaw and pitch sway.
            hs = 1.15f * (1f + (float) Math.sin(prog(past, 0f, 0.35f) * Math.PI) * 0.18f);
            hy = 0.62f + (float) Math.sin(past * 2f) * 0.06f;
            hy2 = (float) Math.sin(past * 1.3f) * 0.35f;
            hp = (float) Math.sin(past * 1.1f) * 0.10f;
        }

        // The head gets its own scene, flushed after the 2D cleaver and slash, so it draws over
        // them.
        Scene3D headScene = new Scene3D(canvas, 320, 180, UNIT, (past >= 0f) ? 0f : pitch, 0f);
        Vector2f head = headScene.project(hx, hy, hz);
        if (win && timeSec > CHOPS[4]) {
            // Glow radius follows head scale, and its strength follows `jaws` until HERO, then
            // holds at 0.7.
            canvas.glow(head.x, head.y,
                    (1.2f + hs * 1.6f + (float) Math.sin(timeSec * 9f) * 0.1f) * UNIT * 0.5f,
                    0xFFB02A, (past < 0f ? jaws : 0.7f) * 0.75f);
            if (past < 0f) drawMotes(canvas, timeSec, head.x, head.y, jaws);
        }
        if (win && pet != null && past >= 0f) {
            DropItem item = pet.item();
            // The finale gets the drop's details with ItemStack.EMPTY in place of the stack.
            Pieces.finale(canvas, timeSec, HERO,
                    new DropItem(item.name(), item.rarityColor(), ItemStack.EMPTY, item.price(),
                            item.bannerText(), item.bannerColor(), item.odds(), item.first()), 138);
        }
        // The head is drawn throughout a win, and in a bust until TALE.
        if (win || timeSec < TALE) {
        boolean scatha = win && past >= 0f;
        // In a bust `jaws` is 0, so the worm head never glows.
        float glow = win ? (past < 0f ? jaws * 0.55f : 0.28f + 0.1f * (float) Math.sin(timeSec * 5f))
                : jaws * 0.55f;
        Matrix4f mat = new Matrix4f().translate(hx, hy, hz).rotateX(hp).rotateY(hy2).rotateZ(hr).scale(hs);
        if (scatha) {
            headScene.box(mat, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f,
                    Scene3D.skinHead(SCATHA_HEAD, SCATHA_GLOW),
                    new Scene3D.Look(0xFFFFFF, 1f, 0.7f + glow, 0xFFFFFF, false, true));
        } else {
            headScene.box(mat, -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f,
                    Scene3D.skinHead(WORM_HEAD, null),
                    new Scene3D.Look(0xFFFFFF, 1f,
                            glow * (1f + (float) Math.sin(timeSec * 14f) * 0.15f), 0xFFB000, false, true));
        }
        headScene.flush();
        }
        // A white flash fades out over the first 0.5 s after HERO.
        if (win && past >= 0f && past < 0.5f) {
            canvas.glow(320, 150, 420, 0xFFFFFF, 0.85f * (1f - prog(past, 0f, 0.5f)));
        }

        if (!win) drawGems(canvas, timeSec);
        // Comes after `drawGems`, the only caller of `canvas.item` in this class.
        canvas.flushItems();

        if (!win) {
            // The stuck word is anchored to segment 4's position at the stuck chop, not its later
            // escape.
            Vector2f s = stage(seg(4, CHOPS[4]), CHOPS[4]);
            SceneArt.comicWord(canvas, timeSec, CHOPS[4] + 0.05f, SceneArt.fumble("scatha.stuck"), s.x - 10, s.y - 78, 18, 0xFFE27A);
            SceneArt.fumbleCaption(canvas, timeSec, TALE, SceneArt.fumble("scatha.title"),
                    SceneArt.fumble("scatha.line"), 40, 0xFF9A8A);
        }
    }

    private static void drawFloor(Scene3D scene, float parallax, float alpha) {
        // Skipped once hauling has faded it out.
        if (alpha <= 0.01f) return;
        Scene3D.Skin top = Scene3D.Skin.whole(FLOOR, 16);
        Scene3D.Skin[] cap = new Scene3D.Skin[6];
        cap[Scene3D.Dir.UP.ordinal()] = top;
        Scene3D.Skin[] cliff = new Scene3D.Skin[6];
        cliff[Scene3D.Dir.UP.ordinal()] = top;
        cliff[Scene3D.Dir.SOUTH.ordinal()] = top;
        float topY = -0.94f;
        // A 13 by 6 tile slab. Only the front row (tz 1) also shows a south face, forming the
        // visible cliff edge.
        for (int tx = -6; tx <= 6; tx++)
            for (int tz = -4; tz <= 1; tz++) {
                // About a fifth of the tiles sit 0.06 higher, and each tile is darkened by up to
                // 25%, both from fixed hashes so the pattern is stable.
                float rise = SceneArt.hash(tx + 20, tz + 20) < 0.20f ? 0.06f : 0f;
                int lit = Canvas.shade(0x8A90A8, -SceneArt.hash(tx + 7, tz + 3) * 0.25f);
                scene.box(new Matrix4f().translate(tx + parallax, topY - 0.5f - rise, tz - 0.30f),
                        -0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f,
                        tz == 1 ? cliff : cap, Scene3D.Look.of(lit, alpha));
            }
    }

    /** Chopped segment halves: cut-face skin, arcing apart and tumbling. */
    private void drawHalves(Scene3D scene, float timeSec) {
        for (int i = 0; i < CHOPS.length; i++) {
            float age = timeSec - CHOPS[i];
            // Each chopped segment's halves live for 1 s. The stuck bust chop makes none.
            if (age < 0f || age >= 1f || (outcome == Outcome.BUST && i == 4)) continue;
            Seg cut = seg(i, CHOPS[i]);
            for (int side = 0; side < 2; side++) {
                float dir = side == 1 ? 1 : -1;
                float vx = dir * (1.1f + SceneArt.hash(i, side) * 0.8f);
                // Ballistic arc y = vy·age - 5.5·age². With vy 3.1, at age 0.5 the half is 1.55 -
                // 1.375 = 0.175 above the cut.
                float vy = 3.1f + SceneArt.hash(i, side + 3);
                float vz = -1.2f - SceneArt.hash(i, side + 5);
                float lx = cut.x + dir * 0.05f + vx * age;
                float ly = cut.y + vy * age - 5.5f * age * age;
                float lz = cut.z + vz * age;
                Matrix4f mat = new Matrix4f().translate(lx, ly, lz)
                        .rotateXYZ(-age * 5f, dir * age * 3f, -dir * age * 6f).scale(SEG);
                // Fades over the last 0.35 s of the halves' 1 s life.
                float fade = 1f - prog(age, 0.65f, 1f);
                Scene3D.Skin[] faces = Scene3D.skinHead(SEGMENT, null);
                Scene3D.Skin cutSkin = Scene3D.Skin.whole(CUT, 16);
                for (Scene3D.Dir dir2 : new Scene3D.Dir[]{Scene3D.Dir.UP, Scene3D.Dir.DOWN, Scene3D.Dir.SOUTH, Scene3D.Dir.NORTH}) {
                    Scene3D.Skin f = faces[dir2.ordinal()];
                    // The four faces along the cut get half their u range, so each half shows its
                    // own half of the segment texture. `mirror` picks which half, and is flipped
                    // for the north face.
                    float mid = (f.u0() + f.u1()) / 2f;
                    boolean mirror = (dir < 0) ^ (dir2 == Scene3D.Dir.NORTH);
                    faces[dir2.ordinal()] = new Scene3D.Skin(f.texture(), 64, 64,
                            mirror ? f.u0() : mid, f.v0(), mirror ? mid : f.u1(), f.v1(), null);
                }
                // The inner face of each half (east on the left half, west on the right) shows the
                // cut texture.
                if (dir < 0) faces[Scene3D.Dir.EAST.ordinal()] = cutSkin;
                else faces[Scene3D.Dir.WEST.ordinal()] = cutSkin;
                if (dir < 0) {
                    scene.box(mat, -0.5f, -0.5f, -0.5f, 0f, 0.5f, 0.5f, faces,
                            new Scene3D.Look(0xFFFFFF, fade, 0.25f, 0x5A0A14, false, true));
                } else {
                    scene.box(mat, 0f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f, faces,
                            new Scene3D.Look(0xFFFFFF, fade, 0.25f, 0x5A0A14, false, true));
                }
            }
        }
    }

    /** The cleaver: raised before each chop, arcing down, snapping back. Stuck on the last chop of a bust. */
    private void drawCleaver(Canvas canvas, float timeSec) {
        boolean bust = outcome == Outcome.BUST;
        int chop = -1;
        // Windows run from 0.32 s before each chop to 0.40 s after, and the bust stuck chop lasts
        // to 5.5 s. Neighbouring windows overlap by 0.07 s; the later chop wins because the loop
        // overwrites `chop`.
        for (int i = 0; i < CHOPS.length; i++)
            if (timeSec > CHOPS[i] - 0.32f && timeSec < ((bust && i == 4) ? 5.5f : CHOPS[i] + 0.40f)) {
                chop = i;
            }
        if (chop < 0) return;
        float t = CHOPS[chop];
        Seg seg = seg(chop, t);
        float[] strike = {seg.x - 0.33f, seg.y + 0.22f, seg.z + 0.60f};
        float[] raisedAngle = {strike[0] - 2.5f, strike[1] + 2.5f, strike[2] + 0.30f};
        float[] rest;
        if (chop < 4) {
            // Rest is built as the next chop's raised pose at the next chop's time. The recovery
            // angle at k = 1 (-π/2 + 1.5) also equals the raised angle, so the blade hands over to
            // the next swing with no jump.
            Seg next = seg(chop + 1, t + 0.65f);
            rest = new float[]{next.x - 0.33f - 2.5f, next.y + 0.22f + 2.5f, next.z + 0.90f};
        } else {
            rest = new float[]{strike[0] - 1.5f, strike[1] + 4.5f, strike[2]};
        }

        float[] pos;
        float angle;
        if (bust && chop == 4 && timeSec >= t) {
            float since = timeSec - t, k = prog(since, 0f, 0.10f);
            // The lodged blade follows segment 4's current pose, so it shakes and runs with the
            // escaping worm. Its wobble decays as e^(-3.5·since).
            Seg lodged = seg(4, timeSec);
            pos = new float[]{lodged.x - 0.33f + k * 0.08f, lodged.y + 0.22f - k * 0.20f, lodged.z + 0.60f};
            angle = -(float) Math.PI / 2f - 0.06f - k * 0.1f
                    + (float) (Math.sin(since * 26f) * 0.35f * Math.exp(-since * 3.5f))
                    + lodged.rz * 1.5f;
        } else if (timeSec < t) {
            // Phase 1: easing in, the blade accelerates from raised to strike.
            float k = easeIn(prog(timeSec, t - 0.32f, t));
            pos = new float[3];
            for (int a = 0; a < 3; a++) pos[a] = lerp(raisedAngle[a], strike[a], k);
            angle = -(float) Math.PI / 2f + 1.5f * (1f - k) - 0.06f * k;
        } else if (timeSec < t + 0.10f) {
            // Phase 2: a 0.1 s bite, sinking 0.2 units and tilting 0.1 rad.
            float k = prog(timeSec, t, t + 0.1f);
            pos = new float[]{strike[0] + k * 0.08f, strike[1] - k * 0.20f, strike[2]};
            angle = -(float) Math.PI / 2f - 0.06f - k * 0.10f;
        } else {
            // Phase 3: recovery to the rest pose over 0.3 s.
            float k = SceneArt.easeInOut(prog(timeSec, t + 0.10f, t + 0.40f));
            pos = new float[]{lerp(strike[0] + 0.08f, rest[0], k), lerp(strike[1] - 0.20f, rest[1], k), lerp(strike[2], rest[2], k)};
            angle = -(float) Math.PI / 2f - 0.16f + k * 1.66f;
        }

        Vector2f sp = new Scene3D(null, 320, 180, UNIT, pitchAt(timeSec), 0f).project(pos[0], pos[1], pos[2]);
        canvas.push();
        canvas.translate(sp.x, sp.y);
        // 0.7853982 is π/4, added to the angle before rotating the sprite.
        canvas.rotate(-(angle + 0.7853982f));
        float len = 84f;
        // A black copy offset by 3 px at 35% is drawn first as a shadow.
        canvas.quad(CLEAVER, 16, 16, 0, 0, 16, 16, -len / 2f + 3, -len / 2f + 3, len, 0, 0, len,
                0x000000, 0.35f, false);
        canvas.quad(CLEAVER, 16, 16, 0, 0, 16, 16, -len / 2f, -len / 2f, len, 0, 0, len,
                0xFFFFFF, 1f, false);
        canvas.pop();
    }

    private void drawSlash(Canvas canvas, float timeSec) {
        for (int i = 0; i < CHOPS.length; i++) {
            // The six-frame slash plays over 0.26 s after each chop (frame fx·6, 0 to 5). The
            // stuck chop uses a smaller, half-strength slash.
            float fx = prog(timeSec, CHOPS[i], CHOPS[i] + 0.26f);
            if (timeSec < CHOPS[i] || fx >= 1f) continue;
            Seg seg = seg(i, CHOPS[i]);
            boolean bust = outcome == Outcome.BUST && i == 4;
            // Placed slightly above and 0.75 units in front of the cut segment.
            Vector2f s = stage(new Seg(seg.x, seg.y + 0.05f, seg.z + 0.75f, 0, 0), CHOPS[i]);
            SceneArt.SLASH.draw(canvas, (int) (fx * 6), s.x, s.y, bust ? 70f : 120f, 0f,
                    0xFFFFFF, (1f - fx * 0.3f) * (bust ? 0.5f : 1f), true);
        }
    }

    private static void drawMotes(Canvas canvas, float timeSec, float cx, float cy, float alpha) {
        if (alpha <= 0.05f) return;
        for (int i = 0; i < 26; i++) {
            // Each of the 26 motes loops about every 1.1 s from 2.4·UNIT out to the centre,
            // squashed to 0.7 vertically. Its alpha rises and falls with sin over the loop, so the
            // motes appear to stream into the head.
            float phase = (timeSec * 0.9f + SceneArt.hash(i)) % 1f;
            double a = SceneArt.hash(i, 1) * 6.283 + timeSec * 0.6;
            float d = 2.4f * (1f - phase) * UNIT;
            // Colours cycle every three motes.
            int col = (i % 3 == 0) ? 0xFFD84A : (i % 3 == 1) ? 0xFFB02A : 0xFFF2A0;
            canvas.sprite(SkyMe.id("textures/superanimations/spark.png"), 16,
                    cx + (float) Math.cos(a) * d, cy + (float) Math.sin(a) * d * 0.7f,
                    5f + SceneArt.hash(i, 2) * 4f, 0f, col, (float) Math.sin(phase * Math.PI) * alpha, true);
        }
    }

    private void drawGems(Canvas canvas, float timeSec) {
        for (int i = 0; i < GEMS.size(); i++) {
            float t = spillAt(i);
            if (timeSec < t) continue;
            Gem gem = GEMS.get(i);
            Vector2f head = stage(seg(4, t), t);
            // Each gem flies over 0.6 s from segment 4's spill-time position to its target. It
            // arcs up by sin(fx·π)·UNIT, 70 px at the midpoint, grows from 12 to 36 px (46 for the
            // middle gem) and spins down from 8 rad to a slight wobble.
            float fx = prog(timeSec, t, t + 0.60f);
            float e = easeOut(fx);
            float tx = 320 + gem.x * UNIT;
            float ty = 180 - (gem.y + (float) Math.sin(timeSec * 2f + i) * 0.06f * fx) * UNIT;
            float x = lerp(head.x, tx, e), y = lerp(head.y, ty, e) - (float) Math.sin(fx * Math.PI) * UNIT;
            float size = lerp(12f, i == 2 ? 46f : 36f, e);
            canvas.glow(x, y, size * 0.8f, 0xFF7A5A, 0.35f * fx);
            canvas.item(gems[i], x, y, size, (1f - fx) * 8f + (float) Math.sin(timeSec * 1.6f + i) * 0.5f, 0.1f, 0f);
        }
    }
}
