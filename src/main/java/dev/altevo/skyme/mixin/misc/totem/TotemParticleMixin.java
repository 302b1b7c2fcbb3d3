/*
 * Checks each particle packet at the head of the handler. When TotemOfCorruption says to hide it,
 * the handler is cancelled and nothing from that packet is spawned.
 */
package dev.altevo.skyme.mixin.misc.totem;

import dev.altevo.skyme.features.misc.totem.TotemOfCorruption;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops particle packets inside a Totem of Corruption's area when the hide-particles option is on.
 */
@Mixin(ClientPacketListener.class)
public abstract class TotemParticleMixin {
    @Inject(method = "handleParticleEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$hideTotemParticles(ClientboundLevelParticlesPacket packet, CallbackInfo ci) {
        // The decision covers the whole packet, so all of its particles are either kept or dropped
        // together.
        if (TotemOfCorruption.shouldHideParticle(packet)) {
            ci.cancel();
        }
    }
}
