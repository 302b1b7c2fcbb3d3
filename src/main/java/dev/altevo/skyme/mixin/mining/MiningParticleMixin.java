/*
 * Passes each particle packet to the Wishing Compass solver after the client's particle handler
 * returns.
 */
package dev.altevo.skyme.mixin.mining;

import dev.altevo.skyme.features.mining.WishingCompassSolver;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the Wishing Compass locator with particle packets. See {@link WishingCompassSolver}.
 */
@Mixin(ClientPacketListener.class)
public abstract class MiningParticleMixin {

    /**
     * Runs at RETURN, so the solver sees the packet after the stock handling. No try/catch wraps
     * the call, so a solver exception propagates into the packet handler.
     */
    @Inject(method = "handleParticleEvent", at = @At("RETURN"))
    private void skyme$onParticle(ClientboundLevelParticlesPacket packet, CallbackInfo info) {
        WishingCompassSolver.onParticle(packet);
    }
}
