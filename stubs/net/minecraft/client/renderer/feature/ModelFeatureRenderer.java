// Stand-in for the game's model drawing step (game not available here): draws nothing.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    /** The block-breaking overlay on a model. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
