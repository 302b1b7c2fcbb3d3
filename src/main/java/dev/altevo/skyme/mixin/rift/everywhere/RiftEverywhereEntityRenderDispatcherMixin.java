/*
 * Adds two hide checks to the entity render dispatcher's visibility result. An entity renders only
 * if vanilla would render it and neither RiftEverywhere nor RiftMirrorverse asks to hide it.
 */
package dev.altevo.skyme.mixin.rift.everywhere;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;
import dev.altevo.skyme.features.rift.mirrorverse.RiftMirrorverse;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderDispatcher.class)
public class RiftEverywhereEntityRenderDispatcherMixin {
    @ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
    private <E extends Entity> boolean skyme$rift$hideHorses(final boolean original, @Local(name = "entity") final E entity) {
        // Short-circuiting skips both feature checks for entities that vanilla has already culled.
        return original && !RiftEverywhere.shouldHideEntity(entity) && !RiftMirrorverse.shouldHideEntity(entity);
    }
}
