/*
 * Gives the secret tracker locator first say on right-click use. When it reports that it handled
 * the click, the vanilla item use is cancelled.
 */
package dev.altevo.skyme.mixin.shdungeonchat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonSecretTrackerLocator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class ShDungeonChatMinecraftMixin {

	@Shadow
	public @Nullable MultiPlayerGameMode gameMode;
	@Shadow
	public @Nullable HitResult hitResult;
	@Shadow
	public @Nullable LocalPlayer player;

	@Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
	private void skyme$shdc$onRightClick(CallbackInfo ci) {
		// Without a game mode, hit result or player, or while a block is being broken, the click
		// goes on as vanilla.
		if (gameMode == null || gameMode.isDestroying() || hitResult == null || player == null) {
			return;
		}
		try {
			// Returning true means the locator consumed the click, so startUseItem stops here.
			if (DungeonSecretTrackerLocator.onRightClick(player)) {
				ci.cancel();
			}
		} catch (Exception e) {
			// A failure is logged and the click is not cancelled.
			SkyMe.LOGGER.error("[SkyMe] Secret Tracker Locator click check failed", e);
		}
	}
}
