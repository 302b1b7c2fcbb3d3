/*
 * After the client handles each level particle packet, forwards the packet to
 * MythologicalRitual.onParticleSafely.
 */
package dev.altevo.skyme.mixin.helpers;

import dev.altevo.skyme.features.helpers.world.MythologicalRitual;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class HelpersWorldParticleMixin {
    /**
     * RETURN runs after vanilla particle handling. The dojo particle mixin injects into the same
     * method, and each passes the packet to its own handler.
     */
    @Inject(method = "handleParticleEvent", at = @At("RETURN"))
    private void skyme$onHelpersParticle(ClientboundLevelParticlesPacket packet, CallbackInfo info) {
        MythologicalRitual.onParticleSafely(packet);
    }
}
