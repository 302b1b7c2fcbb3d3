package dev.altevo.skyme.features.superanimations.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.altevo.skyme.SkyMe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.WindowRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.util.ARGB;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * Live view for the animations' panels: at a split point in the gui pass the frame is copied into a texture, which
 * is then drawn back inside the panels through the gui draw list.
 */
public final class LiveCam {
    /** Pipeline of the full-screen element that marks where the frame is split. */
    public static final RenderPipeline SPLIT = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GUI_SNIPPET)
            .withLocation(SkyMe.id("pipeline/super_animations_live_cam"))
            .build());

    private static final int USAGE = 7;

    private static @Nullable GpuTexture game;
    private static @Nullable GpuTextureView gameView;
    /** Copy of the target taken before the gui; copied back into the main target after the capture. */
    private static @Nullable GpuTexture world;

    /**
     * requested lasts from begin to endFrame. A splitIndex of −1 means no split element has been
     * seen this frame.
     */
    private static boolean requested;
    private static boolean restoreWorld;
    private static int splitIndex = -1;

    private LiveCam() {
    }

    /**
     * Puts a full-screen {@link #SPLIT} element filled with {@code color} on a new stratum. With
     * {@code restoreWorld} the world is also saved before the gui and put back after the capture.
     */
    public static void begin(GuiGraphicsExtractor gui, int color, boolean restoreWorld) {
        // Without textures, nothing is requested and no split element is added.
        if (!ensureTextures(restoreWorld)) return;
        requested = true;
        LiveCam.restoreWorld = restoreWorld;
        gui.nextStratum();
        gui.guiRenderState.addGuiElement(new ColoredRectangleRenderState(SPLIT, TextureSetup.noTexture(),
                new Matrix3x2f(), 0, 0, gui.guiWidth(), gui.guiHeight(), color, color, null));
    }

    /** Draws the shot of the given area at {@code alpha}, over a clear of the same, through the gui draw list. */
    public static void drawBox(GuiGraphicsExtractor gui, ScreenRectangle area, float alpha) {
        GpuTextureView view = gameView;
        // Draws only in a frame where begin succeeded. A near-zero alpha draws nothing.
        if (! requested || view == null || alpha <= 0.004F) return;

        // An alpha of 0.5 becomes 128, since Math.round rounds 127.5 up.
        int a = Math.round(Math.clamp(alpha, 0F, 1F) * 255F);
        // darken the area with the same alpha before the shot is drawn over it
        gui.fill(area.left(), area.top(), area.right(), area.bottom(), ARGB.color(a, 0));
        // The whole captured frame is stretched into the area. v runs from 1 at the top to 0 at
        // the bottom, which flips the copy vertically.
        gui.guiRenderState.addGuiElement(new BlitRenderState(RenderPipelines.GUI_TEXTURED,
                TextureSetup.singleTexture(view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)),
                new Matrix3x2f(gui.pose()), area.left(), area.top(), area.right(), area.bottom(), 0F, 1F, 1F, 0F,
                ARGB.color(a, 0xFFFFFF), null));
    }

    public static boolean active() {
        return requested;
    }

    private static boolean ensureTextures(boolean wantWorld) {
        Minecraft client = Minecraft.getInstance();
        GpuTexture color = client.gameRenderer.mainRenderTarget().getColorTexture();
        if (color == null) return false;

        WindowRenderState window = client.gameRenderer.gameRenderState().windowRenderState;
        int width = window.width;
        int height = window.height;
        // A zero-sized window gets no textures.
        if (width <= 0 || height <= 0) return false;

        GpuDevice device = RenderSystem.getDevice();
        // A size or format change frees every texture, the world copy included, so they are all
        // recreated together at the new size.
        if (game != null && (game.getWidth(0) != width || game.getHeight(0) != height
                || game.getFormat() != color.getFormat())) {
            free();
        }

        try {
            if (game == null) {
                game = device.createTexture(() -> "SkyMe live cam", USAGE, color.getFormat(), width, height, 1, 1);
                gameView = device.createTextureView(game);
            }

            // The world copy is made only when asked for, and is then kept until free.
            if (wantWorld && world == null) {
                world = device.createTexture(() -> "SkyMe live cam world", USAGE, color.getFormat(), width, height, 1, 1);
            }
        } catch (RuntimeException exception) {
            // A failed creation releases whatever was already made, so the textures never exist in
            // part.
            SkyMe.LOGGER.warn("[SkyMe] Super Animations: no live view ({})", exception.toString());
            free();
            return false;
        }

        return true;
    }

    /** Frame start. */
    public static void prepare() {
        splitIndex = -1;
    }

    /** Extractor hook for every submitted gui element; finds the split point of this frame. */
    public static void onElement(RenderPipeline pipeline, int index) {
        // Only the first split element of a requested frame counts.
        if (pipeline == SPLIT && requested && splitIndex < 0) splitIndex = index;
    }

    public static int splitIndex() {
        return splitIndex;
    }

    /** Before the gui renders: saves the world into {@link #world} when a split is pending and restoring was asked. */
    public static void beforeGui(RenderTarget game) {
        if (splitIndex < 0 || ! restoreWorld || world == null) return;

        copy(game.getColorTexture(), world);
    }

    /** At the split: copies the frame into the live texture and, if asked, puts the saved world back. */
    public static void capture(RenderTarget game) {
        GpuTexture color = game.getColorTexture();
        if (color == null || LiveCam.game == null) return;

        // The shot is taken first and the world copy put back after. The shot holds what was drawn
        // before the split, and later gui draws land on the restored world.
        copy(color, LiveCam.game);
        if (restoreWorld && world != null) copy(world, color);
    }

    private static void copy(@Nullable GpuTexture src, GpuTexture dst) {
        if (src == null || src.isClosed() || dst.isClosed()) return;

        // Copies only the overlap, so a size mismatch never reads or writes past either texture.
        int width = Math.min(src.getWidth(0), dst.getWidth(0));
        int height = Math.min(src.getHeight(0), dst.getHeight(0));
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(src, dst, 0, 0, 0, 0, 0, width, height);
    }

    public static void endFrame() {
        // not requested this frame: release the textures
        if (! requested) free();
        requested = false;
        restoreWorld = false;
        splitIndex = -1;
    }

    private static void free() {
        // The view is closed before the texture it views.
        if (gameView != null) gameView.close();
        if (game != null) game.close();
        if (world != null) world.close();
        gameView = null;
        game = null;
        world = null;
    }
}
