/*
 * Passes each level particle packet to DojoManager.onParticle after the client has handled it,
 * wrapped in DungeonsUtil.safe under the label "dojo particle".
 */
package dev.altevo.skyme.mixin.helpers;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.helpers.islands.dojo.DojoManager;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class HelpersIslandParticleMixin {
    /**
     * RETURN means the vanilla particle handling has already run before the dojo logic sees the
     * packet.
     */
    @Inject(method = "handleParticleEvent", at = @At("RETURN"))
    private void skyme$onDojoParticle(ClientboundLevelParticlesPacket packet, CallbackInfo info) {
        DungeonsUtil.safe("dojo particle", () -> DojoManager.onParticle(packet));
    }
}
