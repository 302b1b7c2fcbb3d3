/*
 * Changes swing timing for the local player only. The duration reported by getCurrentSwingDuration
 * is passed through the Haste and swing-speed settings, and the duration swing() reads when a
 * swing starts is then passed through the swing-reset setting.
 */
package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.visuals.Viewmodel;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The local player's swing speed (and the Haste, bow / swing-reset options) from the viewmodel settings. */
@Mixin(LivingEntity.class)
public abstract class ViewmodelLivingEntityMixin {
    @ModifyReturnValue(method = "getCurrentSwingDuration", at = @At("RETURN"))
    private int skyme$swingDuration(int original) {
        // The cast through Object gives the entity this mixin is applied to.
        LivingEntity self = (LivingEntity) (Object) this;
        if (!Viewmodel.active() || !Viewmodel.isSelf(self)) {
            return original;
        }
        // hasteDuration runs first and its result feeds swingDuration, together with whether the
        // main hand holds a bow.
        return Viewmodel.swingDuration(Viewmodel.config(), Viewmodel.hasteDuration(Viewmodel.config(), original),
                self.getMainHandItem().is(Items.BOW));
    }

    @ModifyExpressionValue(method = "swing(Lnet/minecraft/world/InteractionHand;Z)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getCurrentSwingDuration()I"))
    private int skyme$swingReset(int duration) {
        // swing() gets its value by calling getCurrentSwingDuration, which already returns through
        // skyme$swingDuration above, so this adjusts an already adjusted duration. isSelf receives
        // the mixin instance, which at runtime is the entity.
        if (!Viewmodel.active() || !Viewmodel.isSelf(this)) {
            return duration;
        }
        return Viewmodel.swingResetDuration(Viewmodel.config(), duration);
    }
}
