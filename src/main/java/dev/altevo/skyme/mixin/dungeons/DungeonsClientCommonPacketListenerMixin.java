/*
 * After the client handles a server ping packet, forwards the ping's id to the dungeon world
 * events, run through the safe helper under the "server tick" label.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundPingPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class DungeonsClientCommonPacketListenerMixin {
    @Inject(method = "handlePing", at = @At("RETURN"))
    private void skyme$onPing(ClientboundPingPacket packet, CallbackInfo callbackInfo) {
        // Injected at RETURN, so vanilla's handling of the ping, which answers it with a pong, has
        // already run when the id is passed on.
        DungeonsUtil.safe("server tick", () -> DungeonsWorldEvents.onPing(packet.getId()));
    }
}
