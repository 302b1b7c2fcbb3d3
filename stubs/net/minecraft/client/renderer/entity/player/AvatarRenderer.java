// Stand-in for the game's player-like renderer (game not available here): submits the name tag of an avatar; draws nothing.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.player.Player;

public class AvatarRenderer extends LivingEntityRenderer<Player, AvatarRenderState, Object> {
    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    protected void submitNameTag(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete, state.lightCoords, camera);
    }
}
