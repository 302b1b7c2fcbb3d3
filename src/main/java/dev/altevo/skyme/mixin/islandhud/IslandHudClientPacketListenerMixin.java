/*
 * Forwards two kinds of client entity packets to the island HUD features after vanilla has applied
 * them. Entity data updates reach the tree-break and lasso HUDs only when the updated entity is an
 * armor stand. Entity link packets always reach the lasso HUD. Each hook catches and logs
 * exceptions, so a failure in a HUD never propagates into packet handling.
 */
package dev.altevo.skyme.mixin.islandhud;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.islandhud.LassoHud;
import dev.altevo.skyme.features.islandhud.TreeBreakProgressHud;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class IslandHudClientPacketListenerMixin {

    /**
     * TAIL means the stand's new data is already applied when the HUDs read it. The entity is
     * taken from the vanilla method's local of that name.
     */
    @Inject(method = "handleSetEntityData", at = @At("TAIL"))
    private void skyme$islandHudEntityUpdate(ClientboundSetEntityDataPacket packet, CallbackInfo ci, @Local(name = "entity") Entity entity) {
        // Also covers a null entity, since instanceof is false for null.
        if (!(entity instanceof ArmorStand stand)) return;
        // Both HUD updates share one try, so an exception in the tree-break HUD skips the lasso
        // update for that packet.
        try {
            TreeBreakProgressHud.onEntityUpdate(stand);
            LassoHud.onEntityUpdate(stand);
        } catch (Exception error) {
            SkyMe.LOGGER.error("[SkyMe] Island HUD armor stand handling failed", error);
        }
    }

    /**
     * Receives every link packet unfiltered, and LassoHud decides whether it matters.
     */
    @Inject(method = "handleEntityLinkPacket", at = @At("TAIL"))
    private void skyme$islandHudEntityAttach(ClientboundSetEntityLinkPacket packet, CallbackInfo ci) {
        try {
            LassoHud.onEntityAttach(packet);
        } catch (Exception error) {
            SkyMe.LOGGER.error("[SkyMe] Lasso HUD link handling failed", error);
        }
    }

}
