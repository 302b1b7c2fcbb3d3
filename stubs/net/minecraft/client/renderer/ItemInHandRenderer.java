// Stand-in for the game's first-person item renderer (game not available here): the hands and held items; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player, int packedLight) {
        poseStack.pushPose();
        renderItem(player, player.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, poseStack, collector, packedLight);
        poseStack.popPose();
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight) {
    }
}
