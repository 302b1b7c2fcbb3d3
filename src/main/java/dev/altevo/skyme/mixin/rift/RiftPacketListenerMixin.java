/*
 * Particle and title hooks run at HEAD and can cancel the packet. The damage hook runs at TAIL and
 * only observes.
 */
package dev.altevo.skyme.mixin.rift;

import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;
import dev.altevo.skyme.features.rift.mirrorverse.RiftMirrorverse;
import dev.altevo.skyme.features.rift.mountain.RiftMountain;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rift packet hooks: particles (motes orbs, Living Cave defence blocks and metal may hide theirs;
 * the Mirrorverse reads them), titles (Living Metal, dance room title hiding) and damage events
 * (tentacle hits). Each feature call catches its own failures.
 */
@Mixin(ClientPacketListener.class)
public abstract class RiftPacketListenerMixin {
    @Inject(method = "handleParticleEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$riftParticle(ClientboundLevelParticlesPacket packet, CallbackInfo ci) {
        // Only the call on the client thread is handled, so each particle packet is processed
        // once, on that thread.
        if (!Minecraft.getInstance().isSameThread()) return;
        // The Mirrorverse sees every particle, including those hidden below.
        RiftMirrorverse.onParticle(packet);
        // Both checks are stored in locals before the cancel, so each feature runs even when the
        // other has already chosen to hide.
        boolean everywhere = RiftEverywhere.shouldHideParticle(packet);
        boolean mountain = RiftMountain.shouldHideParticle(packet);
        if (everywhere || mountain) ci.cancel();
    }

    /**
     * Title text reaches RiftMountain before the hide check, so a hidden title is still read.
     */
    @Inject(method = "setTitleText", at = @At("HEAD"), cancellable = true)
    private void skyme$riftTitle(ClientboundSetTitleTextPacket packet, CallbackInfo ci) {
        RiftMountain.onTitle(packet.text());
        if (RiftMirrorverse.shouldHideTitle()) ci.cancel();
    }

    /**
     * At TAIL vanilla has already applied the damage event, and nothing is cancelled.
     */
    @Inject(method = "handleDamageEvent", at = @At("TAIL"))
    private void skyme$riftDamage(ClientboundDamageEventPacket packet, CallbackInfo ci) {
        RiftMirrorverse.onDamageEvent(packet);
    }
}
