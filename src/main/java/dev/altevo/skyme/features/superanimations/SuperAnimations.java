/*
 * Plays full-screen cutscene animations on the HUD. Triggers and callers pass cutscenes to play or
 * playNowIfIdle, which either starts one at once or adds it to a small, bounded queue. Each client
 * tick reads the skip key and stops the running cutscene when a screen opens, the key is pressed,
 * the player takes damage or the scene is finished; when nothing is running, it starts the next
 * queue entry that is still fresh. The HUD layer advances scene time by the speed setting, settles
 * pending outcomes and draws either the full scene or a short bust card through a Canvas, with the
 * live game optionally shown in a framed corner box. init must run once before use, because it
 * installs the tick and render hooks and the wrappers that hide other HUD elements.
 */
package dev.altevo.skyme.features.superanimations;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.CutsceneItemsRenderer;
import dev.altevo.skyme.features.superanimations.render.LiveCam;
import dev.altevo.skyme.features.superanimations.render.ModelLayer;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

public final class SuperAnimations {
    private static final Identifier LAYER = SkyMe.id("super_animations");

    /**
     * A queued cutscene older than this many milliseconds is dropped instead of played; previews
     * get the longer window below.
     */
    private static final long QUEUE_MILLIS = 30_000;
    private static final long PREVIEW_QUEUE_MILLIS = 180_000;
    /**
     * Largest number of waiting entries; play makes room before adding when the queue is full.
     */
    private static final int QUEUE_SIZE = 3;
    /**
     * Upper factor for the corner-mode background darkness. At a darkness setting of 100 this
     * gives 0.92 alpha; the result is capped at 1, so settings above about 109 all give full
     * black.
     */
    private static final float BASE_FADE = 0.92f;
    /**
     * Ids whose HUD elements init wraps so that they are skipped while skipsHud is true. An id
     * that is not registered is only logged.
     */
    private static final List<Identifier> HIDDEN = List.of(
            VanillaHudElements.CROSSHAIR,
            VanillaHudElements.HOTBAR,
            VanillaHudElements.ARMOR_BAR,
            VanillaHudElements.HEALTH_BAR,
            VanillaHudElements.FOOD_BAR,
            VanillaHudElements.AIR_BAR,
            VanillaHudElements.MOUNT_HEALTH,
            VanillaHudElements.INFO_BAR,
            VanillaHudElements.EXPERIENCE_LEVEL,
            VanillaHudElements.HELD_ITEM_TOOLTIP,
            VanillaHudElements.SPECTATOR_TOOLTIP,
            VanillaHudElements.MOB_EFFECTS,
            VanillaHudElements.BOSS_BAR,
            VanillaHudElements.SCOREBOARD,
            VanillaHudElements.OVERLAY_MESSAGE,
            VanillaHudElements.TITLE_AND_SUBTITLE,
            VanillaHudElements.CHAT,
            VanillaHudElements.PLAYER_LIST,
            VanillaHudElements.SUBTITLES,
            SkyMe.id("hud"),
            SkyMe.id("fancy_status_bars"),
            SkyMe.id("vanilla_style_mana_bar_food"),
            SkyMe.id("vanilla_style_mana_bar_mount"),
            SkyMe.id("fishing_hook_display"),
            SkyMe.id("fire_freeze_staff_timer"),
            SkyMe.id("flare_flash")
    );

    /**
     * FULL plays the whole scene; SHORT cuts a bust to a 2.2 second card after the scene's shortAt
     * time.
     */
    private enum Mode {
        FULL,
        SHORT
    }

    /**
     * Stores the enqueue time in wall-clock milliseconds so that startNext can drop stale entries.
     * preview picks which age limit applies.
     */
    private record Queued(Cutscene cutscene, long queuedAt, boolean preview) {
    }

    private static final Deque<Queued> QUEUE = new ArrayDeque<>();
    private static @Nullable KeyMapping skipKey;

    private SuperAnimations() {
    }

    public static SuperAnimationsConfig config() {
        return SkyMeConfigManager.get().superAnimations;
    }

    public static void init() {
        // Registered with key code -1, so the key starts unbound and isSkipKey stays false until
        // the user binds it.
        skipKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.superAnimations.skip",
                InputConstants.Type.KEYSYM, -1, SkyMe.KEYBINDING_CATEGORY));

        PictureInPictureRendererRegistry.register(context -> new CutsceneItemsRenderer());
        PictureInPictureRendererRegistry.register(context -> new ModelLayer());
        SkyMe.LOGGER.debug("[SkyMe] Super Animations pipelines {} {}",
                Canvas.ADDITIVE.getLocation(), LiveCam.SPLIT.getLocation());

        // All cutscene sources are registered here, so they depend on this method being called.
        ClientReceiveMessageEvents.ALLOW_GAME.register(Triggers::onChat);
        Simulate.init();
        CorpseTrigger.init();
        ScathaTrigger.init();
        GhostTrigger.init();
        LavaTrigger.init();
        DianaTrigger.init();
        FishingTrigger.init();
        SlayerTrigger.init();
        DiceTrigger.init();
        VaultTrigger.init();
        ChestTrigger.init();

        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        HudElementRegistry.addLast(LAYER, SuperAnimations::render);

        // Each listed element is replaced by a wrapper that draws the original only while skipsHud
        // is false. The check runs each frame, so the HUD comes back as soon as the cutscene ends.
        for (Identifier identifier : HIDDEN) {
            try {
                HudElementRegistry.replaceElement(identifier, element ->
                        (extractor, tracker) -> {
                            if (!skipsHud())
                                element.extractRenderState(extractor, tracker);
                        });
            } catch (IllegalArgumentException e) {
                SkyMe.LOGGER.debug("[SkyMe] HUD element {} isn't registered, Super Animations can't hide it",
                        identifier);
            }
        }

        // Price feeds are asked for only while wantsPrices is true, so with the feature or every
        // cutscene type turned off no prices are requested for it.
        PriceService.addDemand(PriceService.Source.BAZAAR, SuperAnimations::wantsPrices);
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, SuperAnimations::wantsPrices);
        PriceService.addDemand(PriceService.Source.NPC, SuperAnimations::wantsPrices);
    }

    /**
     * True only when the master switch is on and at least one cutscene type is enabled.
     */
    private static boolean wantsPrices() {
        SuperAnimationsConfig config = config();
        return config.enabled && (config.rareDrop.enabled
                || config.nucleus.enabled
                || config.corpse.enabled
                || config.scatha.enabled
                || config.ghost.enabled
                || config.lava.enabled
                || config.diana.enabled
                || config.fishfest.enabled
                || config.titanoboa.enabled
                || config.tiki.enabled
                || config.slayer.enabled
                || config.vault.enabled
                || config.chests.enabled);
    }

    /**
     * When the queue already holds QUEUE_SIZE entries, the most recently added one is removed so
     * that this cutscene takes its place. Entries are not started here; tick does that once no
     * screen is open.
     */
    public static void play(Cutscene cutscene, boolean preview) {
        cutscene.preview = preview;
        if (QUEUE.size() >= QUEUE_SIZE)
            QUEUE.pollLast();
        QUEUE.addLast(new Queued(cutscene, System.currentTimeMillis(), preview));
        // A preview made while a screen is open waits in the queue, so the player is told to close
        // it.
        if (preview && Minecraft.getInstance().gui.screen() != null)
            SkyMe.message(Component.translatable("skyme.superAnimations.closeToWatch"));
    }

    /**
     * Starts the cutscene at once only when nothing is playing or waiting, no screen is open, a
     * player exists and the call is on the client thread, since start changes state that tick and
     * render read. If any check fails, or start refuses a bust, it goes to the queue instead.
     */
    public static void playNowIfIdle(Cutscene cutscene) {
        Minecraft minecraft = Minecraft.getInstance();

        if (current == null && QUEUE.isEmpty()
                && minecraft.gui.screen() == null
                && minecraft.player != null && minecraft.isSameThread()) {
            cutscene.preview = false;

            if (start(cutscene))
                return;
        }

        play(cutscene, false);
    }

    /**
     * Chest reels replace whatever is playing without touching the queue. The result of start is
     * ignored here.
     */
    static void playNow(ChestReel reel) {
        stop("chest reel", false);
        reel.preview = false;
        start(reel);
    }

    /**
     * Ends a playing chest reel and removes every queued one, so reels from an earlier run never
     * play after a new run begins.
     */
    static void cutChestReels() {
        if (current instanceof ChestReel)
            stop("new run", false);
        QUEUE.removeIf(queued -> queued.cutscene() instanceof ChestReel);
    }

    static boolean isSkipKey(KeyEvent event) {
        return skipKey != null && !skipKey.isUnbound() && skipKey.matches(event);
    }

    /**
     * lastStopReason changes only when something was actually playing, so stopping while idle
     * keeps the previous reason. frozenTime is cleared so that the next cutscene runs on the clock
     * again.
     */
    public static void stop(String lastStopReason, boolean clearQueue) {
        if (current != null)
            SuperAnimations.lastStopReason = lastStopReason;
        current = null;
        frozenTime = null;
        Sfx.clear();
        if (clearQueue)
            QUEUE.clear();
    }

    /**
     * Shared state for the one running cutscene. start sets it, and tick, render and stop read or
     * clear it.
     */
    private static @Nullable Cutscene current;
    private static Mode mode = Mode.FULL;
    /**
     * Set when the cutscene starts undecided and busts are set to SHORT; render then settles at
     * shortAt instead of decideBy and switches to SHORT mode.
     */
    private static boolean shortWhenSettled = false;
    private static long startNanos;
    private static long lastFrameNanos;
    private static float lastTime;
    /**
     * Counts drawn frames and is handed to each Canvas.
     */
    private static long frameToken;
    /**
     * Player hurtTime from the previous tick. A rise in hurtTime counts as a new hit.
     */
    private static int lastHurtTime;
    private static long shakeUntilNanos;
    /**
     * When set, scene time holds at this value instead of following the clock.
     */
    private static @Nullable Float frozenTime;

    private static String lastStopReason = "";

    public static @Nullable Cutscene current() {
        return current;
    }

    /**
     * With a screen open, the HUD is hidden only if ChestHold reports that the current cutscene
     * keeps playing there.
     */
    public static boolean hidesHud() {
        return current != null && config().hideHud
                && (Minecraft.getInstance().gui.screen() == null || ChestHold.plays(current));
    }

    /**
     * In corner mode the wrapped elements keep drawing, and LiveCam.begin receives the hideHud
     * flag instead.
     */
    private static boolean skipsHud() {
        return hidesHud() && !config().gameInCorner;
    }

    /**
     * Each call overwrites the end time rather than adding to it, so a shorter shake called later
     * can cut a longer one short.
     */
    public static void shake(float seconds) {
        shakeUntilNanos = System.nanoTime() + (long) (seconds * 1e9);
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();

        // All pending clicks are consumed in one pass, so several presses in one tick count once
        // and none carry over into the next cutscene.
        boolean skip = false;
        if (skipKey != null)
            while (skipKey.consumeClick())
                skip = true;

        int hurtTime = minecraft.player != null ? minecraft.player.hurtTime : 0;
        boolean hurt = hurtTime > lastHurtTime;
        lastHurtTime = hurtTime;

        // Checks run in priority order and at most one stop happens per tick. The finished check
        // applies only to scenes that keep playing under a screen, ends them one second after
        // their end time and never fires while time is frozen.
        if (current != null) {
            boolean plays = ChestHold.plays(current);
            if (minecraft.gui.screen() != null && !plays)
                stop("screen", false);
            else if (skip)
                stop("skip key", false);
            else if (hurt && config().stopOnDamage)
                stop("damage", false);
            else if (plays && frozenTime == null && sceneTime() >= endTime(current) + 1)
                stop("finished", false);
        }

        // Also runs right after a stop above, so the next queue entry can start in the same tick.
        if (current == null)
            startNext(minecraft);
    }

    /**
     * Nothing starts while a screen is open or no player exists; the queue waits until both hold.
     */
    private static void startNext(Minecraft minecraft) {
        if (minecraft.gui.screen() != null || minecraft.player == null)
            return;

        long now = System.currentTimeMillis();
        while (!QUEUE.isEmpty()) {
            Queued queued = QUEUE.pollFirst();

            // Expired entries are discarded. A refused bust is discarded too, and the loop goes on
            // to the next entry until one starts or the queue is empty.
            if (now - queued.queuedAt() > (queued.preview()
                    ? PREVIEW_QUEUE_MILLIS : QUEUE_MILLIS))
                continue;

            if (start(queued.cutscene()))
                return;
        }
    }

    /**
     * Returns false only for a bust the config turns off, and in that case changes no state.
     */
    private static boolean start(Cutscene cutscene) {
        SuperAnimationsConfig config = config();
        Mode next = Mode.FULL;
        shortWhenSettled = cutscene.pending()
                && config.busts == SuperAnimationsConfig.Busts.SHORT;

        // Bust settings apply only to an outcome already known to be a bust. Cutscenes marked
        // always or noBust, and pending ones, play in full.
        if (cutscene.outcome() == Cutscene.Outcome.BUST
                && !cutscene.always() && !cutscene.noBust() && !cutscene.pending()) {
            if (config.busts == SuperAnimationsConfig.Busts.OFF)
                return false;
            if (config.busts == SuperAnimationsConfig.Busts.SHORT)
                next = Mode.SHORT;
        }

        mode = next;
        current = cutscene;
        startNanos = System.nanoTime();
        lastTime = 0;
        frozenTime = null;

        // Only real plays are recorded with Ledger; previews are not.
        if (!cutscene.preview)
            Ledger.seen(cutscene.id());
        return true;
    }

    /**
     * In SHORT mode the scene ends 2.2 seconds after shortAt, which is when the bust card in
     * drawPass has faded out.
     */
    private static float endTime(Cutscene cutscene) {
        return mode == Mode.SHORT ? cutscene.shortAt() + 2.2f : cutscene.duration();
    }

    /**
     * Example: with speed 150 and a speedFactor of 1, the rate is 1.5, so 2 real seconds give a
     * scene time of 3.0.
     */
    private static float sceneTime() {
        if (frozenTime != null)
            return frozenTime;
        return (System.nanoTime() - startNanos) / 1e9f * rate();
    }

    private static float rate() {
        Cutscene cutscene = current;
        return config().speed / 100f * (cutscene == null ? 1 : cutscene.speedFactor());
    }

    /**
     * Sfx.update runs on every frame, even when nothing is playing.
     */
    private static void render(GuiGraphicsExtractor extractor, DeltaTracker tracker) {
        Sfx.update();

        Cutscene cutscene = current;
        if (cutscene == null)
            return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() != null && !ChestHold.plays(cutscene))
            return;

        SuperAnimationsConfig config = config();
        float time = sceneTime();
        // The step is limited to 0.1 scene seconds, so after a frame hitch particles and updates
        // do not jump ahead too far.
        float dt = Math.clamp(time - lastTime, 0, 0.1f);
        lastTime = time;

        long nowNanos = System.nanoTime();
        // Frozen scene time gives a zero step, so wall-clock time is used here to keep particles
        // moving while the frame holds.
        if (frozenTime != null) {
            dt = Math.clamp((nowNanos - lastFrameNanos) / 1e9f * rate(), 0, 0.1f);
        }
        lastFrameNanos = nowNanos;

        float end = endTime(cutscene);
        // Ends a finished scene during rendering and starts the next queued one at once, without
        // waiting for tick.
        if (frozenTime == null && time >= end) {
            current = null;
            lastStopReason = "finished";
            startNext(minecraft);
            return;
        }

        cutscene.particles().setAmount(config.particles / 100f);
        cutscene.particles().step(dt);

        // A pending outcome is settled once its decision time is reached; when shortWhenSettled
        // was set, that time is shortAt and the mode then switches to SHORT.
        if (cutscene.pending() && time >= (shortWhenSettled
                ? cutscene.shortAt() : cutscene.decideBy())) {
            cutscene.settle();
            if (shortWhenSettled)
                mode = Mode.SHORT;
        }

        // Past shortAt in SHORT mode, only the bust cue runs instead of the regular update.
        if (mode == Mode.SHORT && time > cutscene.shortAt()) {
            cutscene.cue(time, cutscene.shortAt() + 0.02f, "short bust", Sfx::bust);
        } else {
            cutscene.update(time, dt);
        }

        frameToken++;

        float shakeX = 0;
        float shakeY = 0;
        // Each frame draws a new random offset in the range -3 to 3 on each axis from the
        // cutscene's particle random source.
        if (config.screenShake && System.nanoTime() < shakeUntilNanos) {
            shakeX = (cutscene.particles().random().nextFloat() - 0.5f) * 6;
            shakeY = (cutscene.particles().random().nextFloat() - 0.5f) * 6;
        }

        int guiWidth = extractor.guiWidth();
        int guiHeight = extractor.guiHeight();

        if (config.gameInCorner) {
            // The backdrop fades in over the first 0.4 scene seconds and fades out with endFade,
            // capped by the darkness setting.
            float bg = endFade(time, end)
                    * Cutscene.prog(time, 0, 0.4f)
                    * Math.min(1, BASE_FADE * config.darkness / 100f);
            LiveCam.begin(extractor, color(bg, 0), config.hideHud);

            drawPass(extractor, cutscene, time, end, null, shakeX, shakeY);

            ScreenRectangle rect = corner(guiWidth, guiHeight);
            LiveCam.drawBox(extractor, rect, endFade(time, end));
            drawCornerFrame(extractor, rect, time, end);
        } else {
            drawPass(extractor, cutscene, time, end, null, shakeX, shakeY);
        }
    }

    /**
     * Only FULL mode fades over the last 0.4 seconds; SHORT mode fades its own card inside
     * drawPass.
     */
    private static float endFade(float time, float end) {
        return mode == Mode.FULL && time > end - 0.4f
                ? 1 - Cutscene.prog(time, end - 0.4f, end) : 1;
    }

    /**
     * Example: for a 640x360 GUI the scale is 1 and the aspect about 1.78, which gives a 168x95
     * box at x 462, y 255 with a 10-pixel margin. aspect is clamped so that very thin windows keep
     * a usable box.
     */
    static ScreenRectangle corner(int guiWidth, int guiHeight) {
        float scale = Math.min(guiWidth / 640f, guiHeight / 360f);
        float aspect = Math.clamp((float) guiWidth / Math.max(1, guiHeight), 0.5f, 4f);
        // keeps the area of a 168x95 box while following the screen's aspect ratio
        float side = (float) Math.sqrt(168 * 95.0);
        int width = Math.round(side * (float) Math.sqrt(aspect) * scale);
        int height = Math.round(side / (float) Math.sqrt(aspect) * scale);
        int margin = Math.round(10 * scale);
        return new ScreenRectangle(guiWidth - width - margin, guiHeight - height - margin,
                width, height);
    }

    private static void drawPass(GuiGraphicsExtractor extractor, Cutscene cutscene, float time,
                                 float end, @Nullable ScreenRectangle box,
                                 float shakeX, float shakeY) {
        // A new canvas is built for each pass. The finally block always calls end after begin,
        // even when drawing throws.
        Canvas canvas = new Canvas(extractor, config(), frameToken);
        canvas.begin(box, shakeX, shakeY);
        try {
            // The short bust card fades out between 1.7 and 2.2 seconds after shortAt, which lines
            // up with endTime.
            if (mode == Mode.SHORT && time > cutscene.shortAt()) {
                canvas.alpha = 1 - Cutscene.prog(time - cutscene.shortAt(), 1.7f, 2.2f);
                canvas.backdrop(0.55f, 0);
                Pieces.bustCard(canvas, time, cutscene.shortAt(), cutscene.bustText(),
                        "Bust · " + cutscene.name());
            } else {
                if (mode == Mode.FULL && time > end - 0.4f)
                    canvas.alpha = 1 - Cutscene.prog(time, end - 0.4f, end);
                cutscene.render(canvas, time);
                canvas.flushItems();
                cutscene.particles().render(canvas);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Super Animations failed to draw {}", cutscene.id(), e);
            stop("error", false);
        } finally {
            canvas.end();
        }
    }

    private static void drawCornerFrame(GuiGraphicsExtractor extractor, ScreenRectangle rect,
                                        float time, float end) {
        float fade = endFade(time, end);
        // Skipped once the fade would round to an alpha of 4 out of 255 or less, which is about
        // 0.016.
        if (fade * 255 <= 4)
            return;

        Font font = Minecraft.getInstance().font;
        // Integer pixel scale for the frame details. The 0.15 bias rounds up boxes just under a
        // multiple: a 334x189 box gives a ratio of about 1.99, which becomes 2.
        int scale = Math.max(1, (int) Math.floor(
                Math.min(rect.width() / 168f, rect.height() / 95f) + 0.15f));
        int left = rect.left();
        int top = rect.top();
        int right = rect.right();
        int bottom = rect.bottom();
        int width = rect.width();
        int height = rect.height();
        int frame = 0x0a0a0e;

        extractor.fill(left - 2, top - 2, right + 2, top, color(fade * 0.85f, frame));
        extractor.fill(left - 2, bottom, right + 2, bottom + 2, color(fade * 0.85f, frame));
        extractor.fill(left - 2, top, left, bottom, color(fade * 0.85f, frame));
        extractor.fill(right, top, right + 2, bottom, color(fade * 0.85f, frame));
        extractor.outline(left - 1, top - 1, width + 2, height + 2,
                color(fade * 0.35f, 0xffffff));

        // Dark bands at least 4 pixels high shade the top and bottom; the loop darkens the sides
        // with a quadratic falloff over the same depth.
        int band = Math.max(4, height / 7);
        extractor.fillGradient(left, top, right, top + band, color(fade * 0.4f, 0), 0);
        extractor.fillGradient(left, bottom - band, right, bottom, 0, color(fade * 0.4f, 0));
        for (int inset = 0; inset < band; inset++) {
            float t = 1 - (float) inset / band;
            int edgeAlpha = color(fade * 0.32f * t * t, 0);
            extractor.fill(left + inset, top, left + inset + 1, bottom, edgeAlpha);
            extractor.fill(right - inset - 1, top, right - inset, bottom, edgeAlpha);
        }
        // A faint dark line on every third row gives the scan-line look.
        for (int y = top + 1; y < bottom; y += 3)
            extractor.fill(left, y, right, y + 1, color(fade * 0.09f, 0));

        // A light bar moves down the box once every 4 seconds. It starts 3 pixels above the top
        // and is clipped to the box edges.
        int sweep = top + (int) (System.currentTimeMillis() % 4000 / 4000f * (height + 6)) - 3;
        extractor.fill(left, Math.max(top, sweep), right,
                Math.min(bottom, sweep + 2 * scale), color(fade * 0.07f, 0xffffff));

        int arm = Math.max(5, Math.min(width, height) / 6);
        int inset = 3 * scale;
        int line = scale;
        int corner = color(fade * 0.9f, 0xffffff);
        bracket(extractor, left + inset, top + inset, arm, line, 1, 1, corner);
        bracket(extractor, right - inset, top + inset, arm, line, -1, 1, corner);
        bracket(extractor, left + inset, bottom - inset, arm, line, 1, -1, corner);
        bracket(extractor, right - inset, bottom - inset, arm, line, -1, -1, corner);

        extractor.pose().pushMatrix();
        extractor.pose().translate(left, top);
        extractor.pose().scale(scale, scale);
        // Under the scaled pose, lengths are in scaled units, so the width is divided by scale to
        // place the timestamp.
        int w = width / scale;
        int pad = 3 + Math.max(2, arm / scale / 2);
        int y = 3 + Math.max(2, arm / scale / 2);
        String label = "LIVE CAM";
        int size = 11 + font.width(label) + 3;

        extractor.fill(pad, y, pad + size, y + 11, color(fade * 0.6f, 0));
        extractor.fill(pad, y + 10, pad + size, y + 11, color(fade * 0.9f, 0xe02424));
        // The red dot is bright for 600 ms of each second and dim for the rest.
        boolean blink = System.currentTimeMillis() % 1000 < 600;
        if (blink)
            extractor.fill(pad + 2, y + 2, pad + 8, y + 8,
                    color(fade * 0.35f, 0xff3030));
        extractor.fill(pad + 3, y + 3, pad + 7, y + 7,
                color(fade, blink ? 0xff2a2a : 0x5a1010));
        extractor.text(font, label, pad + 11, y + 2, color(fade, 0xffffff), true);

        // Dividing by the rate turns scene time back into real seconds; for example, 90 real
        // seconds show as 01:30.
        int seconds = (int) Math.max(0, time / rate());
        String stamp = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        extractor.text(font, stamp, w - pad - font.width(stamp), y + 2,
                color(fade * 0.85f, 0xffffff), true);
        extractor.pose().popMatrix();
    }

    /**
     * sx and sy (each 1 or -1) choose which way the two arms point from the corner point. The line
     * offset keeps the stroke on the inner side of that point.
     */
    private static void bracket(GuiGraphicsExtractor extractor, int x, int y, int arm, int line,
                                int sx, int sy, int color) {
        int x1 = Math.min(x, x + sx * arm);
        int x2 = Math.max(x, x + sx * arm);
        int y1 = Math.min(y, y + sy * arm);
        int y2 = Math.max(y, y + sy * arm);
        int horizontalY = sy > 0 ? y : y - line;
        int verticalX = sx > 0 ? x : x - line;
        extractor.fill(x1, horizontalY, x2, horizontalY + line, color);
        extractor.fill(verticalX, y1, verticalX + line, y2, color);
    }

    /**
     * Alpha is clamped to 0..1 and scaled to 0..255; for example, 0.5 gives 128.
     */
    private static int color(float alpha, int rgb) {
        return ARGB.color(Math.round(Math.clamp(alpha, 0, 1) * 255), rgb);
    }

    /**
     * When unfreezing, startNanos is moved back so that sceneTime continues from lastTime. For
     * example, with lastTime 2.0 and a rate of 1.5, the start lies 1.33 seconds in the past.
     */
    public static void freezeAtForTesting(@Nullable Float time) {
        frozenTime = time;
        if (time == null)
            startNanos = System.nanoTime() - (long) (lastTime / rate() * 1e9);
    }

    public static void startNextForTesting() {
        if (current == null)
            startNext(Minecraft.getInstance());
    }

    public static ScreenRectangle liveBoxForTesting(int guiWidth, int guiHeight) {
        return corner(guiWidth, guiHeight);
    }

    public static int queuedForTesting() {
        return QUEUE.size();
    }

    public static String lastStopReasonForTesting() {
        return lastStopReason;
    }

    public static boolean shortBustForTesting() {
        return mode == Mode.SHORT;
    }

    /**
     * Clears the current cutscene and the queue, and then the state held by the triggers and chest
     * helpers, so that each test starts idle.
     */
    public static void resetForTesting() {
        stop("reset", true);
        lastStopReason = "";
        Triggers.resetForTesting();
        ScathaTrigger.resetForTesting();
        SlayerTrigger.resetForTesting();
        VaultTrigger.resetForTesting();
        ChestTrigger.resetForTesting();
        ChestMemory.resetForTesting();
        ChestHold.resetForTesting();
    }
}
