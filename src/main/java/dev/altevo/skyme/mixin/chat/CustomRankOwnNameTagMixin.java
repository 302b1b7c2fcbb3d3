/*
 * Makes the local player's own name tag count as visible when CustomRank.showOwnNameTag() is on,
 * by answering LivingEntityRenderer.shouldShowName at its head. For any other entity, or with the
 * option off, the method returns without a value and the vanilla check runs unchanged.
 */
package dev.altevo.skyme.mixin.chat;

import dev.altevo.skyme.features.chat.customrank.CustomRank;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class CustomRankOwnNameTagMixin {

    @Inject(
        method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z",
        at = @At("HEAD"), cancellable = true
    )
    private void skyme$showOwnNameTag(LivingEntity entity, double distance, CallbackInfoReturnable<Boolean> cir) {
        final var minecraft = Minecraft.getInstance();

        if (entity == minecraft.player && CustomRank.showOwnNameTag()) {
            // Setting a return value cancels the vanilla method, so this expression is the whole
            // check: the tag stays hidden while the HUD is hidden, while the player is invisible
            // to itself, or while it carries a passenger.
            cir.setReturnValue(!minecraft.gui.hud.isHidden() && !entity.isInvisibleTo(minecraft.player) && !entity.isVehicle());
        }
    }
}
