/*
 * Applies the Viewmodel settings at five points of first-person hand rendering. A zoom can cancel
 * the whole hands pass first. Otherwise the pose stack is translated, then rotated and scaled, at
 * the head of renderItem for first-person contexts of the local entity, and at the head of
 * renderPlayerArm when applyToHand is set. The equip progress argument is zeroed and the swing
 * rotation angles are scaled per axis, each only while Viewmodel is active.
 */
package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.features.clientvisuals.Zoom;
import dev.altevo.skyme.features.visuals.Viewmodel;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person held items (and, with applyToHand, the bare arm): moved, turned and scaled by the
 * viewmodel settings, with no equip dip and the swing scaled per axis when set, and not drawn at
 * all while a zoom hides the hand.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ViewmodelItemInHandRendererMixin {
    /**
     * Cancelling at the head skips both hands and their items for that frame.
     */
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
        // Only the two first-person display contexts get through. Third-person and GUI item
        // drawing, an inactive viewmodel, or another entity leave the pose stack untouched.
        // Because && binds tighter than ||, the first clause reads as "neither right nor left
        // hand".
        if (!right && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND || !Viewmodel.active() || !Viewmodel.isSelf(entity)) {
            return;
        }
        // translate runs before rotateAndScale, so the offset itself is neither rotated nor
        // scaled, and the rotation and scale act about the moved origin.
        SkyMeConfig.Viewmodel config = Viewmodel.config();
        Viewmodel.translate(poseStack, config, right);
        Viewmodel.rotateAndScale(poseStack, config);
    }

    @Inject(method = "renderPlayerArm", at = @At("HEAD"))
    private void skyme$viewmodelArm(PoseStack poseStack, SubmitNodeCollector collector, int light, float equipProgress, float swingProgress,
                                    HumanoidArm arm, CallbackInfo ci) {
        // The arm's side is passed as the right flag, just as the item path derives it from its
        // display context. The config is read afresh for each call.
        if (Viewmodel.active() && Viewmodel.config().applyToHand) {
            Viewmodel.translate(poseStack, Viewmodel.config(), arm == HumanoidArm.RIGHT);
            Viewmodel.rotateAndScale(poseStack, Viewmodel.config());
        }
    }

    /**
     * ordinal 3 selects the fourth float parameter of renderArmWithItem, which is the equip
     * progress. 0 means fully raised, so a switched item does not dip.
     */
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true, ordinal = 3)
    private float skyme$noEquipAnim(float equipProgress) {
        return Viewmodel.active() && Viewmodel.config().noEquipAnim ? 0.0F : equipProgress;
    }

    @WrapOperation(method = "applyItemArmAttackTransform",
            at = @At(value = "INVOKE", target = "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;"))
    private Quaternionf skyme$swingAxes(Axis axis, float degrees, Operation<Quaternionf> original) {
        // Every Axis.rotationDegrees call in the attack transform is wrapped. The axis object goes
        // to swingScale so each axis can have its own factor. For example, 20 degrees with a
        // factor of 0.5 becomes 10.
        return original.call(axis, Viewmodel.active() ? degrees * Viewmodel.swingScale(Viewmodel.config(), axis) : degrees);
    }
}
