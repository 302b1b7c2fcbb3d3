/*
 * Wraps the chest renderer's submitChest call so ender chests can be drawn with another sprite and
 * tint. The chest material comes from the render state that submit received, captured through
 * @Local. When EnderChestColor returns a colour, the sprite becomes its blank ender chest material
 * and the colour argument becomes that colour. Otherwise the call goes through with vanilla's
 * arguments.
 */
package dev.altevo.skyme.mixin.misc.enderchest;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.features.misc.enderchest.EnderChestColor;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.resources.model.sprite.SpriteId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Draws ender chests with the blank sprite tinted in the configured colour while
 * {@link EnderChestColor#getCustomEnderChestColor()} gives one; other chests are left alone.
 */
@Mixin(ChestRenderer.class)
public class EnderChestColorMixin {
    @WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/blockentity/ChestRenderer;submitChest(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/resources/model/sprite/SpriteId;II)V"))
    private void skyme$enderChestColor(ChestRenderer renderer, PoseStack poseStack, SubmitNodeCollector collector, SpriteId sprite,
            int color, int packedLight, Operation<Void> original, @Local(argsOnly = true) ChestRenderState state) {
        // The colour is only looked up for ender chests. So null means either another chest
        // material or no colour configured.
        Integer custom = state.material == ChestRenderState.ChestMaterialType.ENDER_CHEST ? EnderChestColor.getCustomEnderChestColor() : null;
        // Both branches must call original, or the chest would not be drawn at all. packedLight is
        // passed on unchanged, so lighting stays vanilla.
        if (custom == null) original.call(renderer, poseStack, collector, sprite, color, packedLight);
        else original.call(renderer, poseStack, collector, EnderChestColor.BLANK_ENDER_CHEST_MATERIAL, custom, packedLight);
    }
}
