/*
 * Hooks the end of Entity.onRemoval and calls GreenhousePaste.onEntityChange with the entity
 * through DungeonsUtil.safe. This is the same change callback that ClientLevel.addEntity triggers.
 * The removal reason is not used.
 */
package dev.altevo.skyme.mixin.garden;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.garden.greenhouse.GreenhousePaste;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the greenhouse paste feature when an entity is removed. */
@Mixin(Entity.class)
public abstract class GreenhouseEntityMixin {

    @Inject(method = "onRemoval", at = @At("TAIL"))
    private void skyme$greenhouseEntityRemoved(Entity.RemovalReason reason, CallbackInfo ci) {
        // At runtime this mixin's this is the target Entity; casting through Object lets the mixin
        // class refer to it as that type.
        Entity entity = (Entity) (Object) this;
        DungeonsUtil.safe("greenhouse entity removed", () -> GreenhousePaste.onEntityChange(entity));
    }
}
