/*
 * Post-processes the render dispatcher's should-render decision for each entity, letting the
 * Soulweaver skull feature keep or replace the original answer. If the feature throws, the error
 * is logged and the unmodified result is returned, so rendering falls back to the game's own
 * decision.
 */
package dev.altevo.skyme.mixin.items;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.qol.HideSoulweaverSkulls;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderDispatcher.class)
public class ItemsQolEntityRenderDispatcherMixin {
    @ModifyReturnValue(
            method = "shouldRender",
            at = @At("RETURN")
    )
    private boolean skyme$items$hideSoulweaverSkulls(boolean original, @Local(argsOnly = true) Entity entity) {
        try {
            return HideSoulweaverSkulls.shouldRender(entity, original);
        } catch (Exception exception) {
            ItemsErrors.log("Hide Soulweaver Skulls", exception);
            return original;
        }
    }
}
