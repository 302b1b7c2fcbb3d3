/*
 * Passes each particle packet the client handles to the Arachne spawn timer.
 */
package dev.altevo.skyme.mixin.combat;

import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.mobs.ArachneSpawnTimer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class CombatParticleMixin {
    @Inject(method = "handleParticleEvent", at = @At("RETURN"))
    private void skyme$onCombatParticle(ClientboundLevelParticlesPacket packet, CallbackInfo info) {
        // The hook runs at RETURN, so vanilla has already handled the packet before the timer sees
        // it. The call goes through Combat.safe with a label that names the feature.
        Combat.safe("arachne spawn timer particles", () -> ArachneSpawnTimer.onParticle(packet));
    }
}
