/*
 * Exposes the entity render dispatcher's private BlockModelResolver through a generated getter so
 * code outside the dispatcher can reach it.
 */
package dev.altevo.skyme.mixin.helpers;

import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface HelpersEffectsEntityRenderDispatcherAccessor {
    @Accessor
    BlockModelResolver getBlockModelResolver();
}
