/*
 * Filters vanilla's should-render answer for every entity through two fishing checks.
 */
package dev.altevo.skyme.mixin.fishing;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import dev.altevo.skyme.features.fishing.FishingHelper;
import dev.altevo.skyme.features.fishing.SkyHanniHookDisplay;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Hides the hook timer armour stand while the HUD shows its text, and other players' bobbers. */
@Mixin(EntityRenderDispatcher.class)
public class FishingEntityRenderDispatcherMixin {
    @ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
    private <E extends Entity> boolean skyme$fishingHideHookStand(final boolean original, @Local(name = "entity") final E entity) {
        // ANDing with the original means these checks can only hide an entity and never draw one
        // that vanilla culled; either check returning true hides it.
        return original && !SkyHanniHookDisplay.shouldHide(entity) && !FishingHelper.isHiddenRod(entity);
    }
}
