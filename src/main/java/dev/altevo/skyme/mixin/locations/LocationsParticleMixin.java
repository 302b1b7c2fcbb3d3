package dev.altevo.skyme.mixin.locations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.locations.barn.GlowingMushrooms;
import dev.altevo.skyme.features.locations.end.EnderNodes;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * One client-side packet hook for the location features: the barn glowing mushrooms and the end
 * ender nodes both listen to world particles here.
 */
@Mixin(ClientPacketListener.class)
public abstract class LocationsParticleMixin {

    /**
     * Runs at RETURN, so the stock handler has already processed the packet before the features
     * see it.
     */
    @Inject(method = "handleParticleEvent", at = @At("RETURN"))
    private void skyme$onLocationsParticle(ClientboundLevelParticlesPacket packet, CallbackInfo info) {
        // Catch everything so a location-feature exception never escapes into the packet handler.
        try {
            // Both features share one try, so an exception here skips the ender nodes for this
            // packet.
            GlowingMushrooms.onParticle(packet);
            EnderNodes.onParticle(packet);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Glowing mushroom / Ender node particle handling failed", e);
        }
    }
}
