package dev.altevo.skyme.features.superanimations.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

/**
 * Picture-in-picture renderer for the cutscene item puppets.
 *
 * <p>All items of one state are drawn into one texture. Each model's bounding box is normalized so its longest side
 * is 1, centred on its middle, then scaled by the item's size and turned by its yaw/pitch/roll.
 */
public final class CutsceneItemsRenderer extends PictureInPictureRenderer<CutsceneItemsRenderer.State> {
    /** One item puppet. Its pivot is the model's bounding-box centre, placed at {@code (x, y)} on screen. */
    public record Item(ItemStackRenderState model, float x, float y, float size, float yaw, float pitch, float roll) {}

    /** @param token  identifies the frame; the texture is re-rendered only when it changes */
    public record State(List<Item> items, long token, int x0, int y0, int x1, int y1,
                        @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds) implements PictureInPictureRenderState {
        public State(List<Item> items, long token, int x0, int y0, int x1, int y1, @Nullable ScreenRectangle scissorArea) {
            this(items, token, x0, y0, x1, y1, scissorArea,
                    PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea));
        }

        /**
         * Scale 1 and the identity pose keep the state rectangle in plain gui pixels.
         */
        @Override public float scale() { return 1F; }
        @Override public Matrix3x2fc pose() { return PictureInPictureRenderState.IDENTITY_POSE; }
    }

    /** Token the texture was last rendered for; −1 forces a render on the first blit. */
    private long renderedToken = -1;

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    @Override
    protected boolean textureIsReadyToBlit(State state) {
        // render once per token; later submissions of the same token only blit
        return state.token() == renderedToken;
    }

    @Override
    protected void renderToTexture(State state, PoseStack matrices, SubmitNodeCollector queue) {
        // Recorded before drawing, so textureIsReadyToBlit matches the next submission of this
        // token.
        renderedToken = state.token();
        // One lighting setup covers the whole texture, so a single item without block light puts
        // every item on flat item lighting.
        boolean hasGui3d = state.items().stream().anyMatch(ir -> !ir.model().usesBlockLight());
        Minecraft.getInstance().gameRenderer.lighting().setupFor(
                hasGui3d ? Lighting.Entry.ITEMS_FLAT : Lighting.Entry.ITEMS_3D);
        // Items are placed relative to the rectangle centre, which getTranslateY makes the origin.
        // For a 200×100 rectangle at (0, 0), an item at (150, 50) moves by (50, 0).
        float mx = (state.x1() - state.x0()) / 2F;
        float my = (state.y1() - state.y0()) / 2F;
        for (Item entry : state.items()) {
            AABB bounds = entry.model().getModelBoundingBox();
            double longest = Math.max(bounds.getXsize(), Math.max(bounds.getYsize(), bounds.getZsize()));
            // Guards the 1/longest below against a huge or infinite scale.
            if (longest <= 1.0E-4) continue; // skip degenerate models
            matrices.pushPose();
            matrices.translate(entry.x() - state.x0() - mx, entry.y() - state.y0() - my, 0F);
            // Negating both y and z turns the model's up axis to the gui's downward y without
            // mirroring it, since two sign flips keep the determinant positive.
            matrices.scale(entry.size(), -entry.size(), -entry.size());
            matrices.mulPose(Axis.ZP.rotation(-entry.roll()));
            matrices.mulPose(Axis.XP.rotation(entry.pitch()));
            matrices.mulPose(Axis.YP.rotation(entry.yaw()));
            // The vertices are centred, fitted so the longest side is 1, turned, then sized. A
            // 1×2×1 box gets fit 0.5, so at size 32 its long side spans 32 units.
            float fit = (float) (1D / longest);
            matrices.scale(fit, fit, fit);
            matrices.translate(-bounds.getCenter().x, -bounds.getCenter().y, -bounds.getCenter().z);
            entry.model().submit(matrices, queue, 15728880, OverlayTexture.NO_OVERLAY, 0);
            matrices.popPose();
        }
    }

    @Override
    protected float getTranslateY(int height, int windowScaleFactor) {
        return height / 2F;
    }

    @Override
    protected String getTextureLabel() {
        return "skyme_cutscene_items";
    }
}
