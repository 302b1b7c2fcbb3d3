/*
 * Each particle packet is offered, on the client thread, to the hotspot circle tracker and to
 * geyser fishing. The packet is dropped before vanilla spawns its particles when either of them
 * asks.
 */
package dev.altevo.skyme.mixin.fishing;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.fishing.HotspotCircles;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.GeyserFishing;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fishing particle hooks: hotspot particles teach the hotspot radius and geyser bursts mark the geyser; either may be hidden. */
@Mixin(ClientPacketListener.class)
public abstract class FishingParticleMixin {
    @Inject(method = "handleParticleEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$fishingParticle(ClientboundLevelParticlesPacket packet, CallbackInfo ci) {
        // Skips the network-thread pass of the handler, so each packet is seen once.
        if (!Minecraft.getInstance().isSameThread()) return;
        try {
            // Both trackers always see the packet because they are separate statements.
            // shouldHideParticles is asked only when onParticle returned true, and both must agree
            // before hotspot particles are dropped.
            boolean hotspot = HotspotCircles.onParticle(packet) && HotspotCircles.shouldHideParticles();
            boolean geyser = GeyserFishing.onParticle(packet);
            if (hotspot || geyser) ci.cancel();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Fishing particle hook failed", e);
        }
    }
}
