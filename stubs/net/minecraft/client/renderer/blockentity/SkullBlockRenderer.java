// Stand-in for the game's skull renderer (game not available here): skull models and placement transforms; draws nothing.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.object.skull.SkullModelBase;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.SkullBlock;
import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public class SkullBlockRenderer {
    public static final Transformations TRANSFORMATIONS = new Transformations();

    /**
     * Both arguments are ignored and every skull type gets a new empty model, unlike the game,
     * which builds the model for that type from the baked model set.
     */
    public static @Nullable SkullModelBase createModel(EntityModelSet models, SkullBlock.Type type) {
        return new SkullModelBase() {
        };
    }

    public static void submitSkull(float animationPos, PoseStack poseStack, SubmitNodeCollector collector, int packedLight, SkullModelBase model,
            RenderType renderType, int outlineColor, net.minecraft.client.renderer.feature.ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        SkullModelBase.State state = new SkullModelBase.State();
        state.animationPos = animationPos;
        collector.submitModel(model, state, poseStack, renderType, packedLight, OverlayTexture.NO_OVERLAY, outlineColor, crumbling);
    }

    /** Where a skull sits for each of its 16 rotations. */
    public static final class Transformations {
        public Matrix4f freeTransformations(int rotation) {
            return new Matrix4f().translation(0.5F, 0.0F, 0.5F).rotateY((float) Math.toRadians(-22.5 * rotation)).translate(-0.5F, 0.0F, -0.5F);
        }
    }
}
