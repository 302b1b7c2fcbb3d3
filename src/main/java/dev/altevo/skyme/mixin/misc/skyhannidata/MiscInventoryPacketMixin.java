/*
 * Four hooks on the client packet listener forward menu packets to MiscInventory as they arrive.
 * The open, contents and slot hooks run at RETURN, so vanilla has already applied the packet. The
 * close hook runs at HEAD, before vanilla handles the close.
 */
package dev.altevo.skyme.mixin.misc.skyhannidata;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds {@link MiscInventory} the menu packets: a menu opening (after the screen is set, so the
 * tracked menu is the open one), its full contents, single slot changes and the server closing it.
 */
@Mixin(ClientPacketListener.class)
public abstract class MiscInventoryPacketMixin {
    @Inject(method = "handleOpenScreen", at = @At("RETURN"))
    private void skyme$miscOpenScreen(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        MiscInventory.onOpenScreen(packet);
    }

    /**
     * Runs after vanilla has written the contents into the menu, so MiscInventory sees the menu
     * updated.
     */
    @Inject(method = "handleContainerContent", at = @At("RETURN"))
    private void skyme$miscContainerContent(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
        MiscInventory.onContainerContent(packet);
    }

    /**
     * Single slot changes are forwarded too, so tracked state stays current between full content
     * packets.
     */
    @Inject(method = "handleContainerSetSlot", at = @At("RETURN"))
    private void skyme$miscContainerSetSlot(ClientboundContainerSetSlotPacket packet, CallbackInfo ci) {
        MiscInventory.onContainerSetSlot(packet);
    }

    /**
     * close is called for every close packet, whatever container id it names.
     */
    @Inject(method = "handleContainerClose", at = @At("HEAD"))
    private void skyme$miscContainerClose(ClientboundContainerClosePacket packet, CallbackInfo ci) {
        MiscInventory.close();
    }
}
