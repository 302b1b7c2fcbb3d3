// Stand-in for the game's first-person item renderer (game not available here): the hands and held items; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private ItemStack mainHandItem = ItemStack.EMPTY;

    /** Keeps the held item; a different one (by {@link ItemStack#matches}) replaces it, as the re-equip does. */
    public void tick() {
        LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        ItemStack held = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        if (!ItemStack.matches(mainHandItem, held)) mainHandItem = held;
    }

    public void renderHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player, int packedLight) {
        // Only the main hand item is drawn, always as the right hand and with no swing or equip
        // movement. The game draws both hands and follows the player's main arm.
        poseStack.pushPose();
        renderItem(player, player.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, poseStack, collector, packedLight);
        poseStack.popPose();
    }

    /** One hand: the bare arm or the held item, lowered by equipProgress (0 raised, 1 out of view) and moved by the swing. */
    public void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equipProgress, PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
    }

    /** The bare arm, drawn when the hand holds nothing. */
    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, float equipProgress, float swingProgress,
            HumanoidArm arm) {
    }

    /** Turns the held item through the swing (rotations about the X, Y and Z axes). */
    private void applyItemArmAttackTransform(PoseStack poseStack, HumanoidArm arm, float swingProgress) {
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight) {
    }
}
