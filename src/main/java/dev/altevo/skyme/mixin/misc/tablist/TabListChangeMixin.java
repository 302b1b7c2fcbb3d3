/*
 * Flags the shared tab list text state as changed whenever the client handles a player info update
 * packet or a player info removal packet.
 */
package dev.altevo.skyme.mixin.misc.tablist;

import dev.altevo.skyme.util.TabListText;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class TabListChangeMixin {
    /**
     * Firing at both HEAD and RETURN marks a change before the entries are modified and again
     * after they are. Anything read while the packet is being handled is therefore invalidated
     * once it finishes.
     */
    @Inject(method = "handlePlayerInfoUpdate", at = {@At("HEAD"), @At("RETURN")})
    private void skyme$tabListUpdated(ClientboundPlayerInfoUpdatePacket packet, CallbackInfo ci) {
        TabListText.markChanged();
    }

    @Inject(method = "handlePlayerInfoRemove", at = {@At("HEAD"), @At("RETURN")})
    private void skyme$tabListRemoved(ClientboundPlayerInfoRemovePacket packet, CallbackInfo ci) {
        TabListText.markChanged();
    }
}
