/*
 * Replaces the name tag an entity renderer returns with the entity's stored override name when one
 * is set. Otherwise the vanilla result passes through unchanged.
 */
package dev.altevo.skyme.mixin.helpers;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.helpers.effects.CompactDamageName;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderer.class)
public abstract class HelpersEffectsEntityRendererMixin {
    @ModifyReturnValue(method = "getNameTag", at = @At("RETURN"))
    private <T extends Entity> @Nullable Component skyme$applyDisplayName(@Nullable Component component, T entity) {
        // The cast holds because the entity mixin makes every Entity implement CompactDamageName.
        Component displayName = ((CompactDamageName) entity).skyme$getDisplayName();
        // A null override keeps the original component, which may itself be null.
        return displayName != null ? displayName : component;
    }
}
