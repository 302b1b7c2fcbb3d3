/*
 * Forwards every particle packet the client handles to CrystalHollowsParticleHook, unpacked into
 * particle type, position and count.
 */
package dev.altevo.skyme.mixin.waypointer;

import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsParticleHook;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands particle packets to the Crystal Hollows wishing compass reader. See {@link CrystalHollowsParticleHook}. */
@Mixin(ClientPacketListener.class)
public abstract class WaypointerParticleMixin {
    /**
     * Injected at RETURN, so the hook runs after vanilla has handled the packet.
     */
    @Inject(method = "handleParticleEvent", at = @At("RETURN"))
    private void waypointer$onParticle(ClientboundLevelParticlesPacket packet, CallbackInfo info) {
        // Only the type is passed, not the particle options, along with the packet's position and
        // count.
        CrystalHollowsParticleHook.onParticlePacket(packet.getParticle().getType(), packet.getX(), packet.getY(), packet.getZ(),
                packet.getCount());
    }
}
