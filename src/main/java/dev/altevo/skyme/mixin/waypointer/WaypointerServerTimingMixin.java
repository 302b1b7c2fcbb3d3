/*
 * Taps four ClientPacketListener handlers at their head and sends each packet, unchanged, through
 * one shared helper to ServerTimingDiagnostics. Each packet goes with this listener's connection
 * and a System.nanoTime stamp. The four packet types cover set time, ticking state, respawn and
 * player-info updates, and each handler adds nothing beyond forwarding.
 */
package dev.altevo.skyme.mixin.waypointer;

import dev.altevo.skyme.features.waypointer.debug.ServerTimingDiagnostics;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the packets the server tick estimate reads (time, tick rate, respawns, latency) to
 * {@link ServerTimingDiagnostics}, with this connection and the time they are handled.
 */
@Mixin(ClientPacketListener.class)
public abstract class WaypointerServerTimingMixin {
    /**
     * At HEAD, the stamp is taken as the handler is entered, before vanilla does any of its work
     * for the packet.
     */
    @Inject(method = "handleSetTime", at = @At("HEAD"))
    private void waypointer$onSetTime(ClientboundSetTimePacket packet, CallbackInfo info) {
        waypointer$received(packet);
    }

    @Inject(method = "handleTickingState", at = @At("HEAD"))
    private void waypointer$onTickingState(ClientboundTickingStatePacket packet, CallbackInfo info) {
        waypointer$received(packet);
    }

    @Inject(method = "handleRespawn", at = @At("HEAD"))
    private void waypointer$onRespawn(ClientboundRespawnPacket packet, CallbackInfo info) {
        waypointer$received(packet);
    }

    @Inject(method = "handlePlayerInfoUpdate", at = @At("HEAD"))
    private void waypointer$onPlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet, CallbackInfo info) {
        waypointer$received(packet);
    }

    /**
     * Taking the time here rather than inside the diagnostics keeps the stamp as close to handler
     * entry as possible. nanoTime has no fixed origin, so only differences between stamps carry
     * meaning.
     */
    private void waypointer$received(Packet<?> packet) {
        // The cast through Object gives the listener, whose connection ties the packet to the
        // session it arrived on.
        ServerTimingDiagnostics.received(((ClientPacketListener) (Object) this).getConnection(), packet, System.nanoTime());
    }
}
