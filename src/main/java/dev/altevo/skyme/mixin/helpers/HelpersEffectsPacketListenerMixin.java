/*
 * Hands every armor stand touched by an entity data packet to CompactDamage so its damage number
 * can be rewritten. Any failure is logged and ignored.
 */
package dev.altevo.skyme.mixin.helpers;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.helpers.effects.CompactDamage;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class HelpersEffectsPacketListenerMixin {
    /**
     * TAIL runs after vanilla has applied the packet's data, so CompactDamage sees the entity's
     * updated values.
     */
    @Inject(method = "handleSetEntityData", at = @At("TAIL"))
    private void skyme$compactDamage(ClientboundSetEntityDataPacket packet, CallbackInfo info, @Local(name = "entity") Entity entity) {
        // The instanceof test also covers a null entity local, so entities that are not armor
        // stands and missing entities are skipped.
        if (entity instanceof ArmorStand armorStand) {
            try {
                CompactDamage.compactDamage(armorStand);
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe Compact Damage] Failed to compact damage number", e);
            }
        }
    }
}
