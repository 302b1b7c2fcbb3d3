/*
 * Checks each particle packet against Combat.shouldHideParticle before the client handles it, and
 * cancels handling of matches so their particles never spawn.
 */
package dev.altevo.skyme.mixin.combat;

import dev.altevo.skyme.features.combat.Combat;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops the particles {@link Combat#shouldHideParticle} hides (blaze clear view, flare particles). */
@Mixin(ClientPacketListener.class)
public abstract class CombatParticleHideMixin {
    @Inject(method = "handleParticleEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$hideCombatParticle(ClientboundLevelParticlesPacket packet, CallbackInfo ci) {
        // Cancelling skips the whole packet, so every particle it carries is dropped, not just
        // some of them.
        if (Combat.shouldHideParticle(packet)) ci.cancel();
    }
}
