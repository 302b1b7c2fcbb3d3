/*
 * Offers each particle packet handled on the client thread to MageBeam.onParticle, and cancels
 * vanilla handling when it returns true.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.f7.MageBeam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands particle packets to the mage beam tracer, which may hide the beam's sparks. */
@Mixin(ClientPacketListener.class)
public abstract class DungeonsParticleMixin {
    @Inject(method = "handleParticleEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$mageBeam(ClientboundLevelParticlesPacket packet, CallbackInfo ci) {
        // Calls from any other thread return at once, without consulting MageBeam and without
        // cancelling.
        if (!Minecraft.getInstance().isSameThread()) return;
        // A one-element array, because a lambda can't assign a local; it stays false unless the
        // call returns true.
        boolean[] hide = {false};
        DungeonsUtil.safe("mage beam particles", () -> hide[0] = MageBeam.onParticle(packet));
        if (hide[0]) ci.cancel();
    }
}
