/*
 * Feeds each particle packet to the secret tracker locator after the vanilla handler has processed
 * it.
 */
package dev.altevo.skyme.mixin.shdungeonchat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonSecretTrackerLocator;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ShDungeonChatParticleMixin {

	/**
	 * At RETURN, so the packet's particles have already been handled by the game.
	 */
	@Inject(method = "handleParticleEvent", at = @At("RETURN"))
	private void skyme$shdc$onParticle(ClientboundLevelParticlesPacket packet, CallbackInfo ci) {
		try {
			// Errors are logged and not rethrown, so packet handling goes on.
			DungeonSecretTrackerLocator.onParticle(packet);
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Secret Tracker Locator particle handling failed", e);
		}
	}
}
