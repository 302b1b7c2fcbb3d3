/*
 * Two value hooks inside bobHurt pass vanilla's computed numbers through BetterHurtCam, and
 * vanilla uses whatever it returns.
 */
package dev.altevo.skyme.mixin.misc.hurtcam;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.altevo.skyme.features.misc.BetterHurtCam;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The hurt-cam tilt follows the camera settings: on/off, multiplier and hurt cam type. */
@Mixin(GameRenderer.class)
public abstract class HurtCamGameRendererMixin {
    /**
     * Takes the result of the Mth.sin call in bobHurt, which carries the tilt amount, and replaces
     * it with BetterHurtCam's value.
     */
    @ModifyExpressionValue(method = "bobHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;sin(D)F"))
    private float skyme$tilt(float tilt) {
        return BetterHurtCam.tilt(tilt);
    }

    /**
     * The hurt direction read from the entity is replaced before bobHurt uses it, so the hurt cam
     * type can set the tilt direction.
     */
    @ModifyExpressionValue(method = "bobHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getHurtDir()F"))
    private float skyme$hurtDir(float hurtDir) {
        return BetterHurtCam.hurtDir(hurtDir);
    }
}
