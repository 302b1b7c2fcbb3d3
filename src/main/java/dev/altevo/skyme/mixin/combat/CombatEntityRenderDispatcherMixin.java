/*
 * Takes an entity out of rendering when Combat.shouldHide flags it, by filtering the result of the
 * dispatcher's render check.
 */
package dev.altevo.skyme.mixin.combat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.combat.Combat;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderDispatcher.class)
public class CombatEntityRenderDispatcherMixin {
    @ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
    private <E extends Entity> boolean skyme$hideCombatEntities(boolean original, @Local(name = "entity") E entity) {
        // This only turns a true result into false. An entity that vanilla already culls stays
        // culled, whatever shouldHide returns.
        return original && !Combat.shouldHide(entity);
    }
}
