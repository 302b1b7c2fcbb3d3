/*
 * Intercepts building a menu screen from a server packet. When Skyblock features are active, the
 * fancy auction house is enabled and the title is the auction browser's, it opens
 * AuctionBrowserScreen in place of the vanilla screen.
 */
package dev.altevo.skyme.mixin.auction;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.AuctionBrowserScreen;
import dev.altevo.skyme.features.auction.AuctionHouseScreenHandler;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Opens the auction browser menu as the fancy auction house when it is on. */
@Mixin(MenuScreens.ScreenConstructor.class)
public interface AuctionScreensConstructorMixin<T extends AbstractContainerMenu> {
	@Inject(method = "fromPacket", at = @At("HEAD"), cancellable = true)
	private void skyme$auction$open(Component component, MenuType<T> menuType, Minecraft client, int syncId, CallbackInfo ci) {
		LocalPlayer player = client.player;
		// If any check fails it returns early, and vanilla builds its usual screen.
		if (player == null || !SkyblockState.skyblockFeaturesActive()
				|| !SkyMeConfigManager.get().auctionBazaar.fancyAuctionHouse.enabled
				|| !AuctionBrowserScreen.isBrowserTitle(component.getString().trim())) return;
		try {
			// Only chest menus are wrapped; other menu types fall through to vanilla.
			if (!(menuType.create(syncId, player.getInventory()) instanceof ChestMenu chest)) return;
			AuctionHouseScreenHandler handler = AuctionHouseScreenHandler.of(chest, false);
			// The handler becomes the player's open menu, so it is the menu the new screen works
			// with.
			player.containerMenu = handler;
			client.gui.setScreen(new AuctionBrowserScreen(handler, player.getInventory(), component));
			// Cancelling stops vanilla from building its own screen for this packet.
			ci.cancel();
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Failed to open the fancy auction house", e);
		}
	}
}
