// Stand-in for the game's draw submission queue (game not available here): takes models, geometry, name tags and text to draw; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class SubmitNodeCollector {
    /**
     * Every submit method here discards its arguments, while the game's collector queues them to
     * be drawn later in the frame.
     */
    public void submitModel(Model<?> model, Object state, PoseStack poseStack, RenderType renderType, int packedLight, int packedOverlay,
            int outlineColor, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
    }

    public void submitModel(Model<?> model, Object state, PoseStack poseStack, RenderType renderType, int packedLight, int packedOverlay,
            int color, @Nullable TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    public void submitNameTag(PoseStack poseStack, @Nullable Vec3 attachment, int offsetY, Component name, boolean seeThrough, int packedLight,
            CameraRenderState camera) {
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode displayMode,
            int packedLight, int color, int backgroundColor, int outlineColor) {
    }

    /** Writes vertices for one submitted piece of geometry. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
