/*
 * Watches synced entity data while the client applies it, and tells Combat about health changes on
 * living entities and custom-name changes on armor stands. The hook fires after each single
 * assignValue call inside assignValues, so the new value is already stored when the Combat
 * handlers read the entity.
 */
package dev.altevo.skyme.mixin.combat;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.combat.Combat;

import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SynchedEntityData.class)
public abstract class CombatSynchedEntityDataMixin {
    /**
     * This is the owner of this data set. It may be any synced holder, so each branch checks its
     * type before use.
     */
    @Shadow @Final private SyncedDataHolder entity;

    @Inject(method = "assignValues", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/syncher/SynchedEntityData;assignValue(Lnet/minecraft/network/syncher/SynchedEntityData$DataItem;Lnet/minecraft/network/syncher/SynchedEntityData$DataValue;)V", shift = At.Shift.AFTER))
    private <T> void skyme$onCombatDataUpdate(CallbackInfo info, @Local(name = "dataItem") SynchedEntityData.DataItem<T> dataItem) {
        // The health branch comes first. An ArmorStand is also a LivingEntity, so its health
        // updates go to the health handler, and only non-health accessors reach the name check.
        if (dataItem.getAccessor() == LivingEntity.DATA_HEALTH_ID && this.entity instanceof LivingEntity living) {
            Combat.safe("entity health update", () -> Combat.onEntityHealthUpdate(living));
        } else if (this.entity instanceof ArmorStand armorStand && Combat.isCustomNameAccessor(dataItem.getAccessor())) {
            Combat.safe("entity name update", () -> Combat.onArmorStandNameUpdate(armorStand));
        }
    }
}
