package dev.altevo.skyme.features.clientvisuals;

import com.google.gson.Gson;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.Scheduler;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;

/**
 * A daily step counter drawn as three rings, like the rings on a watch: the outer ring fills
 * towards the next hundred steps, the middle one towards the next thousand and the inner one
 * towards the daily ten thousand.
 *
 * <p>Each goal gets a celebration sized to it: a pop with sparks and a short tune for a hundred,
 * a bigger pop for a thousand, and a full-screen party with confetti for the daily goal. Titles
 * and chat messages go with them when enabled.
 *
 * <p>Steps only count on the ground, not while riding or flying. The count is saved in the
 * config folder and starts from zero each new day.
 */
public final class StepRings {
    public static final int RING_GOAL = 100;
    public static final int MILESTONE = 1000;
    public static final int DAILY_GOAL = 10000;

    /** Blocks walked per counted step. */
    private static final double STEP_LENGTH = 0.8;
    /**
     * Horizontal blocks a single tick may cover and still count, so teleports and other sudden
     * jumps in position add no steps.
     */
    private static final double MAX_WALK_PER_TICK = 2.5;

    /** Ticks between saves while the count has changed: every 30 seconds. */
    private static final int SAVE_TICKS = 20 * 30;
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("step-rings.json");
    private static final Gson GSON = new Gson();

    // The watch face: three concentric rings of the same width around one hub.
    private static final int SIZE = 49;
    /**
     * With SIZE 49 the pixels run 0 to 48 and the hub sits on pixel 24, so the outer ring's
     * exclusive radius of 24 fits inside the box.
     */
    private static final int CENTRE = SIZE / 2;
    private static final int TEXT_HEIGHT = 11;
    /** Band radii as {outer (exclusive), inner}, outside in: steps, the thousands, the ten thousands. */
    private static final int[][] RINGS = {{24, 18}, {17, 11}, {10, 4}};
    /** Filled colours of the rings, outside in. */
    private static final int[] COLOURS = {0xFFFF2D6E, 0xFFB6FF00, 0xFF00F0FF};
    /** Darker tracks for the unfilled part of each ring. */
    private static final int[] TRACKS = {0xFF4A1425, 0xFF35490A, 0xFF0B4048};
    /** A full turn in radians. */
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    // How long each celebration lasts, in real time rather than ticks.
    private static final long RING_POP_MILLIS = 700;
    private static final long MILESTONE_MILLIS = 1800;
    private static final long DAILY_MILLIS = 4500;
    private static final float RING_POP_SCALE = 0.22f;
    private static final float MILESTONE_POP_SCALE = 0.45f;
    private static final int RING_SPARKS = 10;
    private static final int MILESTONE_SPARKS = 28;
    private static final int CONFETTI = 90;
    private static final int DAILY_SCALE = 3;

    private record Saved(String day, int steps) { }

    private static String day = "";
    private static int steps = 0;
    private static double walked;
    private static double lastX;
    private static double lastZ;
    private static boolean hasLast;
    private static boolean dirty;
    private static int saveTicks;
    private static boolean loaded;
    private static long animationStart;
    private static long animationLength;
    private static int animationGoal;
    private static long animationSeed;

    /**
     * The three rings as runs of filled pixels, {y, left x, right x (exclusive), colour}.
     * Recomputed only when the step count changes.
     */
    private static List<int[]> runs = List.of();
    /**
     * Starts at -1 so the first call always builds the runs, because a loaded count is never below
     * zero.
     */
    private static int runsFor = -1;

    static void init() {
        HudManager.register(new Element());
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS,
                SkyMe.id("step_rings_party"), (graphics, ticks) -> extractParty(graphics));
        ClientTickEvents.END_CLIENT_TICK.register(StepRings::tick);
        // Save on leaving a world and when the game closes.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> save());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> save());
    }

    private static ClientVisualsConfig.StepRings config() {
        return SkyMeConfigManager.get().clientVisuals.stepRings;
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        ClientVisualsConfig.StepRings config = config();
        if (!config.enabled || player == null) {
            // Forgetting the last position means movement while disabled or out of a world is
            // never counted when counting resumes.
            hasLast = false;
            return;
        }
        if (!loaded) {
            load();
        }
        // Checked every tick before any steps are added, so steps taken after midnight go to the
        // new day. It also resets a loaded count that was saved on an earlier day.
        rollOver();

        double x = player.getX();
        double z = player.getZ();
        // The position is still recorded below when this fails, so distance covered while flying
        // or riding is not counted on the next ground tick.
        if (hasLast && player.onGround() && !player.isPassenger() && !player.getAbilities().flying) {
            double moved = Math.hypot(x - lastX, z - lastZ);
            if (moved < MAX_WALK_PER_TICK) {
                walk(moved);
            }
        }
        lastX = x;
        lastZ = z;
        hasLast = true;

        // The timer only advances while there are unsaved steps, and save() resets it.
        if (dirty && ++saveTicks >= SAVE_TICKS) {
            save();
        }
    }

    /** The ground covered since the last tick, banked until it is a whole number of steps. */
    static void walk(double blocks) {
        walked += blocks;
        // For example, 1.9 banked blocks make 2 steps and leave 0.3 for later.
        int whole = (int) (walked / STEP_LENGTH);
        if (whole <= 0) {
            return;
        }
        walked -= whole * STEP_LENGTH;
        // Steps are added one at a time so that no hundred is skipped without its celebration.
        // Under 2.5 blocks per tick this is at most 3 steps.
        for (int i = 0; i < whole; i++) {
            step();
        }
    }

    private static void step() {
        steps++;
        dirty = true;
        // Checked first because 10,000 is also a multiple of 1,000 and 100. Only the exact count
        // matches, so 20,000 celebrates as a plain thousand.
        if (steps == DAILY_GOAL) {
            celebrate(DAILY_GOAL, DAILY_MILLIS);
        } else if (steps % MILESTONE == 0) {
            celebrate(MILESTONE, MILESTONE_MILLIS);
        } else if (steps % RING_GOAL == 0) {
            celebrate(RING_GOAL, RING_POP_MILLIS);
        }
    }

    private static void celebrate(int goal, long duration) {
        // A smaller goal doesn't cut off a bigger goal's animation that is still running.
        long now = System.currentTimeMillis();
        // A new animation replaces the running one only if its goal is at least as big or the old
        // one has finished.
        if (goal >= animationGoal || now - animationStart >= animationLength) {
            animationStart = now;
            animationLength = duration;
            animationGoal = goal;
            // The start time doubles as the seed, so every frame of one animation draws the same
            // sparks and confetti.
            animationSeed = now;
        }

        sound(goal);

        // The sounds play even when messages are off.
        if (!config().messages) {
            return;
        }
        String total = format(steps);
        switch (goal) {
            case DAILY_GOAL -> {
                SkyMe.message(Component.translatable("skyme.clientVisuals.stepRings.daily", total)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                title(Component.translatable("skyme.clientVisuals.stepRings.daily.title", total)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), 60);
            }
            case MILESTONE -> {
                SkyMe.message(Component.translatable("skyme.clientVisuals.stepRings.milestone", total)
                        .withStyle(ChatFormatting.GREEN));
                title(Component.translatable("skyme.clientVisuals.stepRings.milestone.title", total)
                        .withStyle(ChatFormatting.GREEN), 40);
            }
            // A hundred gets a title but no chat message.
            default -> title(Component.translatable("skyme.clientVisuals.stepRings.ring", total)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), 25);
        }
    }

    private static void title(MutableComponent text, int stay) {
        TitleContainer.addTitle(new Title(text), stay);
    }

    /** Three pitched notes for a ring, five for a thousand, and nine plus a fanfare for the daily. */
    private static void sound(int goal) {
        switch (goal) {
            case MILESTONE -> {
                notes(SoundEvents.NOTE_BLOCK_CHIME.value(), new int[]{0, 4, 7, 12, 16}, 2);
                play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 0.9f, 0);
                play(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.4f, 8);
            }
            case DAILY_GOAL -> {
                notes(SoundEvents.NOTE_BLOCK_BELL.value(), new int[]{0, 4, 7, 12, 7, 12, 16, 19, 24}, 2);
                play(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.7f, 0);
                play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.8f, 18);
                play(SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.2f, 0.5f, 26);
            }
            default -> {
                notes(SoundEvents.NOTE_BLOCK_PLING.value(), new int[]{7, 12, 19}, 2);
                play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.4f, 4);
            }
        }
    }

    /** Notes given in semitones, 12 being the sound's own pitch, one every {@code stagger} ticks. */
    private static void notes(SoundEvent sound, int[] semis, int stagger) {
        for (int i = 0; i < semis.length; i++) {
            // Semitone 12 plays at pitch 1.0, 0 at 0.5 and 24 at 2.0.
            play(sound, (float) Math.pow(2.0, (semis[i] - 12) / 12.0), 0.6f, i * stagger);
        }
    }

    private static void play(SoundEvent sound, float pitch, float volume, int delay) {
        Runnable play = () -> SkyMeSounds.play(SkyMeSound.STEP_RINGS,
                () -> Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume)));
        if (delay <= 0) {
            play.run();
        } else {
            Scheduler.schedule(play, delay);
        }
    }

    private static String format(int step) {
        // Fixed to the US locale so 10000 always shows as "10,000", whatever the player's locale.
        return NumberFormat.getIntegerInstance(Locale.US).format(step);
    }

    private static void rollOver() {
        // Uses the system's local date in ISO form, compared as text with the saved day.
        String today = LocalDate.now().toString();
        if (today.equals(day)) {
            return;
        }
        day = today;
        steps = 0;
        walked = 0;
        // Marked dirty so the reset count for the new day gets saved.
        dirty = true;
    }

    private static void load() {
        // Set before reading, so a missing or unreadable file is not retried on every tick.
        loaded = true;
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Saved saved = GSON.fromJson(reader, Saved.class);
            // An empty file parses to null, and a file without a day is ignored. The count is kept
            // at zero or above.
            if (saved != null && saved.day() != null) {
                day = saved.day();
                steps = Math.max(0, saved.steps());
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Couldn't read the step count", e);
        }
    }

    private static void save() {
        // The timer restarts even when there is nothing to write.
        saveTicks = 0;
        if (!dirty) {
            return;
        }
        // Cleared before writing, so a failed write is not retried until another step marks the
        // count dirty.
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(new Saved(day, steps), writer);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Couldn't save the step count", e);
        }
    }

    /** How much of a ring is filled, each tracking its own goal. */
    private static float progress(int ring, int steps) {
        return switch (ring) {
            // Each ring fills towards its own goal.
            case 0 -> (steps % RING_GOAL) / (float) RING_GOAL;
            case 1 -> (steps % MILESTONE) / (float) MILESTONE;
            // Only the inner ring stops at full. The outer two keep cycling past the daily goal.
            default -> Math.min(1, steps / (float) DAILY_GOAL);
        };
    }

    private static int colourAt(int dx, int dy, float[] fill) {
        double distance = Math.hypot(dx, dy);
        for (int ring = 0; ring < RINGS.length; ring++) {
            // Bands are [18, 24), [11, 17) and [4, 10), which leaves one-pixel gaps between them
            // and an empty hub under radius 4.
            if (distance >= RINGS[ring][0] || distance < RINGS[ring][1]) {
                continue;
            }
            // Clockwise from the top, which is where a face starts counting.
            double angle = Math.atan2(dx, -dy);
            if (angle < 0) {
                angle += TWO_PI;
            }
            return angle / TWO_PI < fill[ring] ? COLOURS[ring] : TRACKS[ring];
        }
        // 0 means no pixel. Every ring colour has full alpha, so none of them can be 0.
        return 0;
    }

    /** The rings as horizontal runs of one colour, one fill each rather than one per pixel. */
    private static List<int[]> runsOf(float[] fill) {
        List<int[]> runs = new ArrayList<>();
        for (int y = 0; y < SIZE; y++) {
            int start = 0;
            // Pixel 0 of the row opens the first run before the loop starts.
            int current = colourAt(-CENTRE, y - CENTRE, fill);
            for (int x = 1; x <= SIZE; x++) {
                // Past the right edge counts as empty, which closes the last run of the row.
                int next = x == SIZE ? 0 : colourAt(x - CENTRE, y - CENTRE, fill);
                if (next == current) {
                    continue;
                }
                if (current != 0) {
                    // Each run is {y, start x, end x exclusive, colour}. Empty stretches are
                    // dropped.
                    runs.add(new int[]{y, start, x, current});
                }
                start = x;
                current = next;
            }
        }
        return runs;
    }

    private static List<int[]> currentRuns(int steps) {
        if (runsFor != steps) {
            runs = runsOf(new float[]{progress(0, steps), progress(1, steps), progress(2, steps)});
            runsFor = steps;
        }
        return runs;
    }

    private static void extractRings(GuiGraphicsExtractor graphics, List<int[]> runs) {
        for (int[] run : runs) {
            // Each run becomes a rectangle one pixel high.
            graphics.fill(run[1], run[0], run[2], run[0] + 1, run[3]);
        }
    }

    /**
     * How far the current animation has got, 0 to 1, or -1 if none for at least {@code goal} is
     * playing.
     */
    private static float animation(int goal) {
        // Asking with RING_GOAL matches any animation. Asking with DAILY_GOAL matches only the
        // daily one.
        if (animationGoal < goal) {
            return -1;
        }
        long elapsed = System.currentTimeMillis() - animationStart;
        // A negative elapsed time, from the clock going backwards, counts as not playing.
        if (elapsed < 0 || elapsed >= animationLength) {
            return -1;
        }
        return (float) elapsed / animationLength;
    }

    /** The hundred and the thousand: the rings leap out of the hub, and sparks fly off it. */
    private static void extractPop(GuiGraphicsExtractor graphics, float t) {
        boolean milestone = animationGoal >= MILESTONE;
        // The sine is 0 at the start and end of the animation, so the peak of 1.22, or 1.45 for a
        // thousand, comes halfway through.
        float scale = 1 + (float) Math.sin(t * Math.PI) * (milestone ? MILESTONE_POP_SCALE : RING_POP_SCALE);
        graphics.pose().pushMatrix();
        // These three steps scale about the hub rather than the top-left corner.
        graphics.pose().translate(CENTRE, CENTRE);
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(-CENTRE, -CENTRE);
        extractRings(graphics, currentRuns(steps));
        graphics.pose().popMatrix();

        Random random = new Random(animationSeed);
        int sparks = milestone ? MILESTONE_SPARKS : RING_SPARKS;
        for (int spark = 0; spark < sparks; spark++) {
            float angle = random.nextFloat() * TWO_PI;
            // Sparks start at radius 28, just outside the outer ring, and move outwards as t
            // grows.
            float distance = CENTRE + 4 + t * (20 + random.nextFloat() * (milestone ? 40 : 18));
            int px = CENTRE + (int) (Math.sin(angle) * distance);
            int py = CENTRE - (int) (Math.cos(angle) * distance);
            // The sparks fade out as the animation ends.
            int colour = ARGB.multiplyAlpha(COLOURS[spark % COLOURS.length], 1 - t);
            int size = 1 + (spark % 2);
            graphics.fill(px, py, px + size, py + size, colour);
        }
    }

    /**
     * The daily goal: the screen dims, confetti falls, and the rings fill at three times their
     * size in the middle of the screen.
     */
    private static void extractParty(GuiGraphicsExtractor graphics) {
        float t = animation(DAILY_GOAL);
        // Checked here as well because the party is drawn as its own overlay, outside the HUD
        // element.
        if (t < 0 || !config().enabled) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // The screen dims quickly and brightens again at the end.
        float fade = t < 0.08f ? t / 0.08f : t > 0.85f ? (1 - t) / 0.15f : 1;
        graphics.fill(0, 0, width, height, ARGB.color(Math.round(fade * 110), 0, 0, 0));

        // Confetti, deterministic for the animation's seed.
        Random random = new Random(animationSeed);
        for (int drop = 0; drop < CONFETTI; drop++) {
            int x = (int) (random.nextFloat() * width);
            float speed = 1.2f + random.nextFloat();
            float phase = random.nextFloat();
            // The position wraps around, and the -8 lets each drop enter from above the screen.
            // With a speed of at least 1.2, each drop falls the full height more than once.
            int y = (int) (((t * speed + phase) % 1) * (height + 8)) - 8;
            int drift = (int) (Math.sin((t * 12 + drop) * 1.3) * 6);
            graphics.fill(x + drift, y, x + drift + 3, y + 4,
                    ARGB.multiplyAlpha(COLOURS[drop % COLOURS.length], fade));
        }

        // All three rings fill together, easing out.
        float eased = 1 - (1 - Math.min(1, t / 0.45f)) * (1 - Math.min(1, t / 0.45f));
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2f, height / 2f - 12);
        // A slight pulse once it lands.
        float breath = 1.0f + (float) Math.sin(Math.max(0, t - 0.45f) * 14) * 0.04f;
        graphics.pose().scale(DAILY_SCALE * breath, DAILY_SCALE * breath);
        graphics.pose().translate(-CENTRE, -CENTRE);
        // Built directly rather than through currentRuns, so the cache keeps the runs for the real
        // count.
        extractRings(graphics, runsOf(new float[]{eased, eased, eased}));
        graphics.pose().popMatrix();

        // The count, underneath.
        Font font = client.font;
        String total = format(steps);
        String line = Component.translatable("skyme.clientVisuals.stepRings.party", total).getString();
        // The scaled rings reach about height/2 + 63, so the text sits just below them.
        graphics.text(font, line, (width - font.width(line)) / 2,
                height / 2 + SIZE + 22,
                ARGB.multiplyAlpha(0xFFFFD040, fade), true);
    }

    private static final class Element extends HudElement {
        Element() {
            super("step_rings", Component.translatable("skyme.config.clientVisuals.stepRings"));
        }

        @Override
        public boolean isEnabled() {
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            return Minecraft.getInstance().player != null;
        }

        @Override
        public int width(boolean preview) {
            return SIZE;
        }

        @Override
        public int height(boolean preview) {
            // The count line below the rings is included only when it is shown.
            return SIZE + (config().showCount ? TEXT_HEIGHT : 0);
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float deltaTick) {
            // The editor shows sample progress rather than empty rings.
            int shown = preview ? 7350 : steps;
            // Matches an animation for any goal.
            float t = preview ? -1 : animation(RING_GOAL);
            // The daily goal has its own full-screen party, so the HUD element shows the plain
            // rings during it.
            if (t >= 0 && animationGoal < DAILY_GOAL) {
                // The daily goal has its own full-screen party, so it gets the plain rings here.
                extractPop(graphics, t);
            } else {
                extractRings(graphics, currentRuns(shown));
            }
            if (!config().showCount) {
                return;
            }
            Font font = Minecraft.getInstance().font;
            String count = format(shown);
            graphics.text(font, count, (SIZE - font.width(count)) / 2, SIZE + 2, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return 4;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return 60;
        }
    }

    // Test hooks.
    public static int stepsForTesting() {
        return steps;
    }

    public static void setStepsForTesting(int value) {
        // Marks the count as loaded and dated today, so neither load() nor rollOver() overwrites
        // the value set here.
        loaded = true;
        day = LocalDate.now().toString();
        steps = value;
        walked = 0;
        animationGoal = 0;
        animationStart = 0;
        animationLength = 0;
        dirty = false;
    }

    public static void walkForTesting(double blocks) {
        walk(blocks);
    }

    /** The goal of the animation currently playing, or 0. */
    public static int animationForTesting() {
        // Reports 0 once the animation has finished.
        return animation(RING_GOAL) >= 0 ? animationGoal : 0;
    }

    /** Starts an animation already 1.5 seconds in, lasting 8 seconds in all. */
    public static void startForScreenshot(int goal) {
        animationGoal = goal;
        animationSeed = 1;
        animationStart = System.currentTimeMillis() - 1500;
        animationLength = 8000;
    }

    public static float progressForTesting(int ring, int steps) {
        return progress(ring, steps);
    }

    public static int fillsForTesting(int steps) {
        // Returns the number of cached runs for that count, which is rebuilt when the count
        // differs.
        return currentRuns(steps).size();
    }
}
