// Stand-in for the game's chest block-entity renderer (game not available here): picks the chest sprite for the chest's kind and submits the chest with it, untinted; draws nothing.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

public class ChestRenderer {
    public void submit(ChestRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        SpriteId sprite = Sheets.CHEST_MAPPER.apply(Identifier.withDefaultNamespace(switch (state.material) {
            case TRAPPED -> "trapped";
            case CHRISTMAS -> "christmas";
            case ENDER_CHEST -> "ender";
            case REGULAR -> "normal";
        }));
        submitChest(poseStack, collector, sprite, -1, state.lightCoords);
    }

    /**
     * Empty here, so the chest is never drawn, unlike the game.
     */
    private void submitChest(PoseStack poseStack, SubmitNodeCollector collector, SpriteId sprite, int color, int packedLight) {
    }
}
