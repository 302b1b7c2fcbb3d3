// Stand-in for the game's screen effects (game not available here): keeps the item shown by the item activation animation; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class ScreenEffectRenderer {
    private final Minecraft minecraft;
    private @Nullable ItemStack itemActivationItem;
    private final ItemStackRenderState itemActivationState = new ItemStackRenderState();

    public ScreenEffectRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void displayItemActivation(ItemStack stack) {
        this.itemActivationItem = stack;
    }

    private void renderItemActivationAnimation(PoseStack poseStack, float partialTick, SubmitNodeCollector collector) {
        if (itemActivationItem == null) return;
        // The state is submitted as it stands, with no movement and no time limit. The game spins
        // the item toward the camera and stops once its animation ends.
        itemActivationState.submit(poseStack, collector, 15728880, 0, 0);
    }
}
