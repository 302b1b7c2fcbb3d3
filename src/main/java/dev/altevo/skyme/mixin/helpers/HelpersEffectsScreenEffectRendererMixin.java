/*
 * Draws the hover name of the item in the item activation animation, centred under the item. It
 * does this only when that stack is the one SpecialEffects.item() returns. The text is submitted
 * just before the item's own render state, under the same pose the item uses.
 */
package dev.altevo.skyme.mixin.helpers;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.features.helpers.effects.SpecialEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public abstract class HelpersEffectsScreenEffectRendererMixin {
    @Shadow private @Nullable ItemStack itemActivationItem;
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "renderItemActivationAnimation", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"))
    private void skyme$renderSpecialEffectsItemName(PoseStack poseStack, float partialTick, SubmitNodeCollector nodeCollector, CallbackInfo info) {
        // Uses == and not equals, so only the very same ItemStack instance matches, not an equal
        // copy.
        if (this.itemActivationItem != null && SpecialEffects.item() == this.itemActivationItem) {
            Component itemName = this.itemActivationItem.getHoverName();
            // Centres the text horizontally: a name 40 units wide gives an xOffset of -20.
            int xOffset = -this.minecraft.font.width(itemName) / 2;
            poseStack.pushPose();
            // Mirrors X and Y and shrinks font units to 1/32 so text sized in font pixels fits the
            // item's model space.
            poseStack.scale(-0.03125F, -0.03125F, 0.03125F);
            nodeCollector.submitText(poseStack, xOffset, 16.0F, itemName.getVisualOrderText(), false, Font.DisplayMode.POLYGON_OFFSET, 15728880, 0xFFFFFFFF, 0, 0);
            // Popping restores the pose so the scale does not leak into the item submit that
            // follows.
            poseStack.popPose();
        }
    }
}
