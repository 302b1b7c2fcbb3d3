package dev.altevo.skyme.mixin.visuals;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.features.clientvisuals.Zoom;
import dev.altevo.skyme.features.visuals.Viewmodel;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person held items: moved, turned and scaled by the viewmodel settings, and not drawn at
 * all while a zoom hides the hand.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ViewmodelItemInHandRendererMixin {
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void skyme$hideHand(CallbackInfo ci) {
        if (Zoom.hidesHand()) {
            ci.cancel();
        }
    }

    @Inject(method = "renderItem", at = @At("HEAD"))
    private void skyme$viewmodel(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                                 SubmitNodeCollector collector, int light, CallbackInfo ci) {
        boolean right = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        if (!right && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND || !Viewmodel.active() || !Viewmodel.isSelf(entity)) {
            return;
        }
        SkyMeConfig.Viewmodel config = Viewmodel.config();
        Viewmodel.translate(poseStack, config, right);
        Viewmodel.rotateAndScale(poseStack, config);
    }
}
