/*
 * Replaces Entity.getTeamColor with the colour MobGlow computes for the entity, whenever that
 * colour is non-zero.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.glow.MobGlow;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives a glowing entity the outline colour its {@link dev.altevo.skyme.features.dungeons.glow.MobGlowAdder} chose. */
@Mixin(Entity.class)
public abstract class DungeonsGlowEntityMixin {
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void skyme$mobGlowColour(CallbackInfoReturnable<Integer> cir) {
        int colour = MobGlow.computeColour((Entity) (Object) this);
        // Zero means no override, so the team colour stands; a pure black colour with zero alpha
        // bits can't override, since it equals 0.
        if (colour != 0) cir.setReturnValue(colour);
    }
}
