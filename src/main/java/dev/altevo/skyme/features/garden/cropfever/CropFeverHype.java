/*
 * Runs a sixty-second Crop Fever effect in the garden, keyed on the single timestamp startedAt
 * that a matching title or chat line sets. The tick hook, HUD hook and level-render hook all read
 * active() and fade() from that timestamp, so the effects fade in and out together. The tick hook
 * also rescans nearby plant blocks into crops, and drawCrops re-renders them tinted and wobbling.
 * drawCoins spawns and draws falling coin sprites, and a CropFeverSong instance follows
 * songFade(). Once the window lapses, the effect is disabled or the player leaves the garden, the
 * next tick calls stop() to clear coins, crops and the song.
 */
package dev.altevo.skyme.features.garden.cropfever;

import com.mojang.math.Axis;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.garden.extras.GardenExtras;
import dev.altevo.skyme.features.garden.extras.GardenExtrasConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Celebrates Crop Fever in the garden: nearby crops dance in shifting colours, coins rain over
 * the HUD and the player's own song plays while the effect lasts.
 */
public final class CropFeverHype {

    /**
     * Every check reads the setting through here rather than keeping its own copy of the section.
     */
    public static GardenExtrasConfig.CropFever config() {
        return GardenExtras.config().cropFever;
    }

    /** How long the hype lasts. */
    static final long DURATION_MILLIS = 60_000L;

    /**
     * With these values the envelope reaches full strength at 0.6 s and starts dropping at 57.5 s.
     */
    private static final long FADE_IN_MILLIS = 600L;
    private static final long FADE_OUT_MILLIS = 2500L;
    /**
     * Spawning pauses at this many coins and resumes as fallen coins are removed off the bottom.
     */
    private static final int MAX_COINS = 90;
    /** How much of the field gets to dance. */
    private static final int MAX_CROPS = 220;
    /** Maximum crop opacity. */
    private static final float CROP_ALPHA = 0.72F;

    /**
     * x is a fraction of GUI width (0 to 1), born is the spawn time in milliseconds, speed is in
     * GUI pixels per second (55 to 125), drift is the sway amplitude in pixels (-15 to 15), scale
     * falls in 1.0 to 1.3 or 1.5 to 1.8, and phase is a radian offset.
     */
    private record Coin(float x, long born, float speed, float spin, float drift, float scale,
        float phase) {
    }

    private CropFeverHype() {
    }

    // -- Trigger ----------------------------------------------------------------------------

    public static void init() {
        // Each of the four hooks is wrapped in safe, so one failing callback does not break the
        // others or the frame.
        ClientTickEvents.END_CLIENT_TICK.register(m -> safe(() -> tick(m)));
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS,
            SkyMe.id("crop_fever_coins"), (graphics, deltaTracker) -> safe(() -> drawCoins(graphics)));
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> safe(() -> drawCrops(context)));
        // The listener always returns true, so chat is never suppressed; action-bar messages
        // (overlay) are ignored.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay) safe(() -> onChat(message));
            return true;
        });
    }

    /**
     * This flag is shared by all hooks and never reset, so after the first logged failure every
     * later failure from any hook is swallowed silently.
     */
    private static boolean loggedFailure;

    /**
     * Logs only the first failure, so a broken effect cannot flood the log every frame.
     */
    private static void safe(Runnable renderWork) {
        // Only RuntimeException is caught; Errors still propagate.
        try {
            renderWork.run();
        } catch (RuntimeException exception) {
            if (!loggedFailure) {
                loggedFailure = true;
                SkyMe.LOGGER.error("[SkyMe] Crop Fever Hype failed (further errors are not logged)", exception);
            }
        }
    }

    /** Large animated title. */
    public static void onTitle(Component message) {
        // Titles match the phrase anywhere in the text, while onChat requires it at the start.
        if (isFever(message.getString())) start();
    }

    /**
     * Chat lines that start with the phrase trigger the effect as well.
     */
    private static void onChat(Component message) {
        String text = ChatFormatting.stripFormatting(message.getString());
        // Trimming and upper-casing make "  crop fever!" match, but "A CROP FEVER" does not.
        if (text != null && text.trim().toUpperCase(Locale.ROOT).startsWith("CROP FEVER")) start();
    }

    private static boolean isFever(String text) {
        String plain = ChatFormatting.stripFormatting(text);
        return plain != null && plain.toUpperCase(Locale.ROOT).contains("CROP FEVER");
    }

    private static void start() {
        // A trigger while disabled or outside the garden is ignored entirely and does not even
        // reset the timer.
        if (!config().enabled || !GardenExtras.inGarden()) return;
        // This must be read before startedAt is overwritten, because active() depends on it.
        boolean alreadyRunning = active();
        // A repeat trigger restarts the full sixty-second window even mid-effect.
        startedAt = Util.getMillis();
        // A renewal keeps a song that is still playing.
        if (!alreadyRunning || song == null || song.isStopped()) playSong();
    }

    // -- State ------------------------------------------------------------------------------

    private static long startedAt = -1;
    /** The player's track. */
    private static @Nullable CropFeverSong song;
    /**
     * drawCoins appends and prunes this list; stop() and an inactive drawCoins empty it.
     */
    private static final List<Coin> COINS = new ArrayList<>();
    /** Crops currently dancing. */
    private static List<BlockPos> crops = List.of();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Counts only active ticks, and stop() does not reset it.
     */
    private static int ticks;
    /**
     * Set on the first coin frame and never reset, so the first frame of a later fever sees a long
     * gap that the 200 ms cap in drawCoins bounds.
     */
    private static long lastCoinFrame = -1;

    private static void playSong() {
        // No song plays when it is switched off or file() finds no usable file; the visual effect
        // still runs.
        if (!config().song || CropFeverSong.file() == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // The old instance is stopped before being replaced, so two copies never overlap.
        if (song != null) minecraft.getSoundManager().stop(song);
        // The percentage is clamped to 0-100 and mapped to 0-1, so 40 gives 0.4 and 150 gives 1.0.
        song = new CropFeverSong(Math.clamp(config().songVolume, 0, 100) / 100F);
        minecraft.getSoundManager().play(song);
    }

    /** True for the 60-second Fever effect independently of whether a personal song is configured. */
    public static boolean active() {
        // All four conditions must hold; leaving the garden makes this false at once, and the next
        // tick then calls stop().
        return startedAt >= 0 && Util.getMillis() - startedAt < DURATION_MILLIS
            && config().enabled && GardenExtras.inGarden();
    }

    /** Shared envelope so every effect appears and disappears together. */
    static float fade() {
        if (!active()) return 0F;
        long elapsed = Util.getMillis() - startedAt;
        // The smaller of the rising and falling ramps wins: at 300 ms the value is 0.5, through
        // the middle it is 1, and at 58,750 ms it is (60000 - 58750) / 2500 = 0.5.
        return Math.clamp(Math.min(Math.min(1F, elapsed / (float) FADE_IN_MILLIS),
            Math.min(1F, (DURATION_MILLIS - elapsed) / (float) FADE_OUT_MILLIS)), 0F, 1F);
    }

    /**
     * Song envelope: it only fades out, so the music starts at full volume.
     */
    static float songFade() {
        if (!active() || !config().song) return 0F;
        long elapsed = Util.getMillis() - startedAt;
        // Without a rising ramp the value is 1 at the start, because 60000 / 2500 = 24 is clamped.
        // It is 0.4 at 59,000 ms and 0 at the end, which makes CropFeverSong stop itself.
        return Math.clamp(((float) (DURATION_MILLIS - elapsed)) / FADE_OUT_MILLIS, 0F, 1F);
    }

    private static void tick(Minecraft minecraft) {
        if (!active()) {
            // stop() resets startedAt to -1, so this cleanup runs only once per expiry.
            if (startedAt >= 0) stop(minecraft);
            return;
        }
        ticks++;
        if (!config().dancingCrops) return;

        // Rescan every ten ticks, or right away while no crops are known.
        if (ticks % 10 == 1 || crops.isEmpty()) {
            if (minecraft.level != null && minecraft.player != null)
                crops = scanCrops(minecraft.level, minecraft.player.blockPosition(),
                    Math.clamp(config().danceRadius, 4, 24));
        }
    }

    private static void stop(Minecraft minecraft) {
        startedAt = -1;
        COINS.clear();
        crops = List.of();
        if (song != null) {
            minecraft.getSoundManager().stop(song);
            song = null;
        }
    }

    // -- Living crop scan --------------------------------------------------------------------

    /**
     * Nearest matching plants first.
     */
    static List<BlockPos> scanCrops(ClientLevel level, BlockPos origin, int radius) {
        // Nearest plants come first, capped at MAX_CROPS.
        List<BlockPos> found = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                // Columns are limited to a disc rather than the full square; at radius 24 that is
                // roughly 1,800 columns times eight layers, about 14,500 block lookups.
                if (x * x + z * z > radius * radius) continue;
                for (int y = -3; y <= 4; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // The cursor is reused, so each hit must be stored as an immutable copy.
                    if (isCrop(level.getBlockState(cursor))) found.add(cursor.immutable());
                }
            }
        // Sorting uses squared distance to the origin; the sort is stable, so ties keep their scan
        // order.
        found.sort(Comparator.comparingDouble(position -> position.distSqr(origin)));
        // Only the 220 nearest are kept, returned as an unmodifiable copy; a smaller result is
        // returned as the working list itself.
        return found.size() > MAX_CROPS ? List.copyOf(found.subList(0, MAX_CROPS)) : found;
    }

    /** Blocks that count as plants. */
    static boolean isCrop(BlockState state) {
        Block block = state.getBlock();
        // drawCrops also uses this test to skip positions that changed since the last scan.
        return block instanceof CropBlock || block instanceof NetherWartBlock
            || block instanceof CocoaBlock || block instanceof SugarCaneBlock
            || block instanceof CactusBlock || block instanceof MushroomBlock
            || block instanceof StemBlock || block instanceof DoublePlantBlock
            || state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON);
    }

    // -- Animation --------------------------------------------------------------------------

    private static void drawCrops(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        // Apart from the active check, this path never clears crops; only stop() does.
        if (!config().dancingCrops || crops.isEmpty() || minecraft.level == null || !active()) return;
        float fade = fade();
        if (fade <= 0) return;
        // Positions are made relative to the camera, so the pose stack is built in camera space.
        Vec3 camera = context.levelState().cameraRenderState.pos;
        var poseStack = context.poseStack();
        var altModelRenderer = Renderer.get().altModelBlockRenderer(minecraft.options.ambientOcclusion().get(),
            false, minecraft.getBlockColors());
        float seconds = (Util.getMillis() - startedAt) / 1000F;
        for (BlockPos position : crops) {
            // Each block's unit box is frustum-tested before any model work.
            if (!context.levelState().cameraRenderState.cullFrustum.isVisible(new AABB(position))) continue;
            BlockState blockState = minecraft.level.getBlockState(position);
            if (!isCrop(blockState)) continue;
            var model = minecraft.getModelManager().getBlockStateModelSet().get(blockState);
            // Spatially varied motion prevents the field from bobbing like one flat texture.
            float seed = (position.getX() * 0.61F + position.getZ() * 0.37F + position.getY() * 0.23F) % (Mth.TWO_PI);
            float cycle = seconds * 0.35F + (position.getX() + position.getZ()) * 0.045F;
            // Keeping only the fractional part gives a hue in [0, 1). Hues cycle 0.35 times per
            // second, with diagonal bands in which a 22-block step in x+z shifts the hue by almost
            // a full turn (22 × 0.045 = 0.99).
            cycle -= (float) Math.floor(cycle);
            // At full fade the alpha is round(0.72 × 255) = 184.
            int color = ARGB.color(Math.round(CROP_ALPHA * fade * 255), Mth.hsvToRgb(cycle, 0.75F, 1F));
            // The lift ranges from 0.06 to 0.20 blocks, scaled by fade.
            float bounce = (0.06F + 0.14F * Math.abs(Mth.sin(seconds * 5.2F + seed))) * fade;
            // tiltZ (up to 22°) is applied as a rotation about the vertical Y axis, and tiltX (up
            // to 14°) about Z.
            float tiltX = 14F * Mth.sin(seconds * 3.4F + seed) * fade;
            float tiltZ = 22F * Mth.sin(seconds * 2.1F + seed * 1.3F) * fade;
            // The vertical stretch swings between 0.91 and 1.09.
            float stretch = 1F + 0.09F * Mth.sin(seconds * 10.4F + seed) * fade;

            poseStack.pushPose();
            // Moving to the block's horizontal centre makes the rotations and scale pivot there;
            // the later translate by -0.5 restores the model's corner origin.
            poseStack.translate(position.getX() - camera.x + 0.5, position.getY() - camera.y + bounce,
                position.getZ() - camera.z + 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(tiltZ));
            poseStack.mulPose(Axis.ZP.rotationDegrees(tiltX));
            poseStack.scale(1F, stretch, 1F);
            poseStack.translate(-0.5, 0, -0.5);
            // The block's positional seed keeps random model variants the same from frame to
            // frame.
            long renderSeed = blockState.getSeed(position);
            context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.translucentMovingBlock(),
                (pose, vertexConsumer) -> altModelRenderer.tesselateBlock(Renderer.get().quadEmitter((view) -> {
                    view.color(color, color, color, color);
                    view.buffer(OverlayTexture.NO_OVERLAY, pose, vertexConsumer);
                }), 0F, 0F, 0F, minecraft.level, position, blockState, model, renderSeed));
            poseStack.popPose();
        }
    }

    // -- Coins ------------------------------------------------------------------------------

    /** Client clock for an accurate rate across varying render/update frequencies. */
    private static void drawCoins(GuiGraphicsExtractor graphics) {
        // Clearing here means a later fever starts with an empty sky.
        if (!config().coinRain || !active()) {
            COINS.clear();
            return;
        }
        float fade = fade();
        long now = Util.getMillis();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // The first frame only sets the baseline, so it spawns nothing.
        if (lastCoinFrame < 0) lastCoinFrame = now;
        // A one-off hitch should delay coins slightly rather than dump a whole second at once.
        long elapsed = Math.min(200, now - lastCoinFrame);
        lastCoinFrame = now;
        // Coins spawn at nine per second on average. A 50 ms frame gives a budget of 0.45, one
        // roll with a 45% chance. A 200 ms frame gives 1.8: one coin for certain and a second with
        // an 80% chance.
        float budget = elapsed * 9F / 1000F;
        while (budget > 0 && COINS.size() < MAX_COINS) {
            if (RANDOM.nextFloat() < budget) {
                COINS.add(new Coin(RANDOM.nextFloat(), now, 55F + RANDOM.nextFloat() * 70F,
                    2F + RANDOM.nextFloat() * 4F, RANDOM.nextFloat() * 30F - 15F,
                    1F + RANDOM.nextInt(2) * 0.5F + RANDOM.nextFloat() * 0.3F,
                    RANDOM.nextFloat() * Mth.TWO_PI));
            }
            budget -= 1F;
        }

        // The opacity is clamped to 5-100 percent; 50 at full fade gives round(0.5 × 255) = 128. A
        // zero alpha skips drawing, but coins spawned this frame stay in the list.
        int alpha = Math.round(Math.clamp(config().coinOpacity, 5, 100) / 100F * fade * 255);
        if (alpha <= 0) return;
        // Coins start at y = -12, so they are removed once they pass height + 8.
        COINS.removeIf(coin -> (now - coin.born()) / 1000F * coin.speed() > height + 20);

        for (Coin coin : COINS) {
            float age = (now - coin.born()) / 1000F;
            float x = coin.x() * width + coin.drift() * Mth.sin(age * 1.6F + coin.phase());
            float y = -12F + age * coin.speed();
            // Squashing the sprite horizontally with cos makes the coin look like it spins.
            float spin = Math.max(0.12F, Math.abs(Mth.cos(age * coin.spin() + coin.phase())));

            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            graphics.pose().scale(coin.scale() * spin, coin.scale());
            // Shifting by half the 8×8 sprite centres it on (x, y) after scaling.
            graphics.pose().translate(-4F, -4F);
            drawCoin(graphics, alpha);
            graphics.pose().popMatrix();
        }
    }

    /**
     * An 8×8 pixel map in which each letter selects a colour in drawCoin and '.' is transparent.
     */
    private static final String[] COIN = {"..RRRR..", ".RGGGGR.", "RGGLGGGR", "RGLGGGGR",
        "RGGGGGSR", "RGGGGSGR", ".RGGGGR.", "..RRRR.."};
    /**
     * These are plain RGB values; drawCoin adds the alpha.
     */
    private static final int RIM = 0xB07A10, GOLD = 0xFFD23F, LIGHT = 0xFFF6C2, SHADE = 0xE6A915;

    private static void drawCoin(GuiGraphicsExtractor graphics, int alpha) {
        for (int y = 0; y < COIN.length; y++) {
            String row = COIN[y];
            for (int x = 0; x < row.length(); x++) {
                int color = switch (row.charAt(x)) {
                    case 'R' -> RIM;
                    case 'G' -> GOLD;
                    case 'L' -> LIGHT;
                    case 'S' -> SHADE;
                    // All palette values are non-negative 24-bit numbers, so -1 safely marks
                    // transparent cells.
                    default -> -1;
                };
                // Each cell is a 1×1 fill, and the caller's pose matrix scales it.
                if (color >= 0) graphics.fill(x, y, x + 1, y + 1, ARGB.color(alpha, color));
            }
        }
    }

    // -- Test-visible state ----------------------------------------------------------------

    public static void titleForTesting(Component message) {
        onTitle(message);
    }

    public static int coinsForTesting() {
        return COINS.size();
    }

    public static int cropsForTesting() {
        return crops.size();
    }

    public static void stopForTesting() {
        stop(Minecraft.getInstance());
    }

    public static boolean songPlayingForTesting() {
        // Reports true only when an instance exists, has not stopped itself, and the sound manager
        // still has it active.
        return song != null && !song.isStopped() && Minecraft.getInstance().getSoundManager().isActive(song);
    }
}
