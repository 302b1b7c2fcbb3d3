package dev.altevo.skyme.features.superanimations.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Picture-in-picture renderer for item models posed by full 3D matrices.
 *
 * <p>The caller pushes ONE state per frame with every model of that frame; each part's matrix already carries its
 * position in gui pixels, and the layer moves the state rectangle's centre to the origin before applying it.
 */
public final class ModelLayer extends PictureInPictureRenderer<ModelLayer.State> {
    /** Depth scale relative to the gui pose's pixel scale. */
    private static final float DEPTH = 0.2F;

    /** @param pose model space into gui pixel space */
    public record Part(ItemStackRenderState model, Matrix4f pose) {}

    /**
     * token works as in CutsceneItemsRenderer: the texture is redrawn only when it changes.
     */
    public record State(List<Part> parts, long token, int x0, int y0, int x1, int y1,
                        @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds)
            implements PictureInPictureRenderState {
        public State(List<Part> parts, long token, int x0, int y0, int x1, int y1, @Nullable ScreenRectangle scissorArea) {
            this(parts, token, x0, y0, x1, y1, scissorArea,
                    PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea));
        }

        @Override public float scale() { return 1F; }
        @Override public Matrix3x2fc pose() { return PictureInPictureRenderState.IDENTITY_POSE; }
    }

    private long renderedToken = -1;

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    @Override
    protected boolean textureIsReadyToBlit(State state) {
        return state.token() == renderedToken;
    }

    @Override
    protected void renderToTexture(State state, PoseStack matrices, SubmitNodeCollector queue) {
        // Recorded before drawing, so textureIsReadyToBlit skips redraws for this token.
        renderedToken = state.token();
        // Every part gets 3D item lighting, whatever its model.
        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
        float mx = (state.x1() - state.x0()) / 2F;
        float my = (state.y1() - state.y0()) / 2F;
        for (Part part : state.parts()) {
            matrices.pushPose();
            // Moves the rectangle centre to the origin to match getTranslateY. For a 320×180
            // rectangle at (0, 0) the shift is (−160, −90). The part pose then works in absolute
            // gui pixels.
            matrices.translate(-state.x0() - mx, -state.y0() - my, 0F);
            matrices.mulPose(part.pose());
            part.model().submit(matrices, queue, 15728880, OverlayTexture.NO_OVERLAY, 0);
            matrices.popPose();
        }
    }

    @Override
    protected float getTranslateY(int height, int windowScaleFactor) {
        return height / 2F;
    }

    @Override
    protected String getTextureLabel() {
        return "skyme_cutscene_models";
    }

    /**
     * The batch a {@link Canvas} hands out: models drop in {@link #add} and leave as ONE state on {@link #flush}.
     *
     * <p>Each model's matrix is the canvas's current gui pose lifted to 3D, with depth scaled from the pose's x scale,
     * followed by the caller's matrix.
     */
    public static final class Batch {
        private final Canvas canvas;
        private final List<Part> parts = new ArrayList<>();

        public Batch(Canvas canvas) {
            this.canvas = canvas;
        }

        /** Queues {@code stack} under {@code gui}, after the canvas's current pose. */
        public void add(ItemStack stack, Matrix4f gui) {
            // Empty stacks, and stacks that resolve to no model, add no part.
            if (stack.isEmpty()) return;
            Minecraft client = Minecraft.getInstance();
            ItemStackRenderState model = new ItemStackRenderState();
            client.getItemModelResolver().updateForTopItem(model, stack, ItemDisplayContext.NONE,
                    client.level, client.player, 0);
            if (model.isEmpty()) return;

            GuiGraphicsExtractor gui2d = canvas.graphics();
            Matrix3x2f pose = new Matrix3x2f(gui2d.pose());
            // This is the length of the pose's x axis, which rotation leaves unchanged. At gui
            // scale 2, ppu is 0.4.
            float ppu = (float) Math.hypot(pose.m00(), pose.m01()) * DEPTH;
            // the 2D gui pose as a 4×4, with z scaled by ppu
            Matrix4f transform = new Matrix4f(
                    pose.m00(),  pose.m01(), 0F, 0F,
                    pose.m10(),  pose.m11(), 0F, 0F,
                    0F, 0F, ppu, 0F,
                    pose.m20(),  pose.m21(), 0F, 1F);
            // offset the model by half a unit on each axis
            parts.add(new Part(model, transform.mul(gui).translate(0.5F, 0.5F, 0.5F)));
        }

        /** One state for everything queued; until then a batch frame draws nothing. */
        public void flush() {
            if (parts.isEmpty()) return;
            // parts is copied because it is cleared and refilled after this. The state covers the
            // whole gui.
            canvas.graphics().guiRenderState.addPicturesInPictureState(new State(List.copyOf(parts),
                    canvas.token(), 0, 0, canvas.guiWidth(), canvas.guiHeight(), canvas.scissor()));
            parts.clear();
        }
    }
}
