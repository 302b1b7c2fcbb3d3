/*
 * After ClientLevel.addEntity finishes, passes the added entity to GreenhousePaste.onEntityChange,
 * wrapped in DungeonsUtil.safe with a label naming the event. The removal hook in
 * GreenhouseEntityMixin feeds the same callback, so the feature hears about both additions and
 * removals.
 */
package dev.altevo.skyme.mixin.garden;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.garden.greenhouse.GreenhousePaste;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the greenhouse paste feature when an entity is added to a client level. */
@Mixin(ClientLevel.class)
public abstract class GreenhouseClientLevelMixin {

    /**
     * At TAIL the entity has already gone through vanilla's add logic when the callback sees it.
     */
    @Inject(method = "addEntity", at = @At("TAIL"))
    private void skyme$greenhouseAddEntity(Entity entity, CallbackInfo ci) {
        DungeonsUtil.safe("greenhouse entity added", () -> GreenhousePaste.onEntityChange(entity));
    }
}
