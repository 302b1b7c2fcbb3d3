/*
 * ANDs the dispatcher's shouldRender result with three hide checks. An entity vanilla already
 * culls stays culled, and no check is consulted for it.
 */
package dev.altevo.skyme.mixin.misc.hide;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.misc.hannimisc.TemporaryArmorStands;
import dev.altevo.skyme.features.misc.hide.EntityHiding;
import dev.altevo.skyme.features.misc.warnings.MinionWarnings;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips rendering of the entities the misc features hide: bones and players near NPCs and other
 * players' presents (entity hiding), temporary armour stands, and minion warning tags. Can only
 * hide, never reveal.
 */
@Mixin(EntityRenderDispatcher.class)
public class EntityHidingRenderMixin {
    @ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
    private <E extends Entity> boolean skyme$hideMiscEntities(boolean original, @Local(name = "entity") E entity) {
        // The checks run in order. The first one that returns true stops evaluation and makes
        // shouldRender false for that call. The result is worked out again on every call.
        return original && !EntityHiding.shouldHide(entity) && !TemporaryArmorStands.shouldHide(entity)
                && !MinionWarnings.shouldHideEntity(entity);
    }
}
