/*
 * Hooks two client packet handlers and passes the affected entity to the Corpse Finder: once for
 * entity-data updates and once for equipment changes. Both hooks run at TAIL, so the packet has
 * already been applied to the entity when the finder inspects it. Each call is wrapped so that a
 * finder exception is logged rather than escaping into packet handling.
 */
package dev.altevo.skyme.mixin.mining;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.CorpseFinder;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the Corpse Finder the entity data and equipment packets.
 */
@Mixin(ClientPacketListener.class)
public abstract class MiningCorpsePacketMixin {

    @Inject(method = "handleSetEntityData", at = @At("TAIL"))
    private void skyme$corpseEntityUpdate(ClientboundSetEntityDataPacket packet, CallbackInfo info,
                                          @Local(name = "entity") Entity entity) {
        // Only armor stands reach the finder from data updates. Any other entity, or a null local,
        // fails the instanceof check and returns early.
        if (!(entity instanceof ArmorStand stand)) return;
        try {
            CorpseFinder.checkIfCorpse(stand);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Corpse finder entity handling failed", e);
        }
    }

    @Inject(method = "handleSetEquipment", at = @At("TAIL"))
    private void skyme$corpseEntityEquip(ClientboundSetEquipmentPacket packet, CallbackInfo info,
                                         @Local Entity entity) {
        try {
            CorpseFinder.checkIfCorpse(entity);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Corpse finder equipment handling failed", e);
        }
    }
}
