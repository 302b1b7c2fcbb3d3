/*
 * After vanilla applies an entity data packet, armour stands among the updated entities are handed
 * to the hook timer display so it can read their new custom names; any other entity is ignored.
 */
package dev.altevo.skyme.mixin.fishing;

import com.llamalad7.mixinextras.sugar.Local;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.fishing.SkyHanniHookDisplay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes armour stand data changes (their custom names) to the hook timer display. */
@Mixin(ClientPacketListener.class)
public abstract class FishingEntityMixin {
    /**
     * TAIL runs after the data is set on the entity, so the name read is the new one. The captured
     * local is null when no entity had the packet's id, and the instanceof test rejects that too.
     */
    @Inject(method = "handleSetEntityData", at = @At("TAIL"))
    private void skyme$fishingHookName(ClientboundSetEntityDataPacket packet, CallbackInfo ci, @Local(name = "entity") Entity entity) {
        if (!(entity instanceof ArmorStand stand)) return;
        // A failure is logged here instead of escaping into the packet handler.
        try {
            SkyHanniHookDisplay.onCustomNameUpdate(stand);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Hook display name update failed", e);
        }
    }
}
