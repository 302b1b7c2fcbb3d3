/*
 * After any container screen whose title starts with "Loadouts" initialises, adds a key filter to
 * that screen. While the feature is on and the player is on SkyBlock, the digit keys 1 to 9 become
 * a left click on the slot whose item is named "Loadout N". The key press is consumed only when
 * such a slot was clicked; otherwise it passes on as usual.
 */
package dev.altevo.skyme.features.inventory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

/** In the Loadouts menu, the number keys 1 to 9 pick that loadout. */
public final class LoadoutKeybinds {
	/**
	 * Matches the whole stripped name; e.g. "Loadout #12 (Active)" gives 12, and "Loadout 3" gives
	 * 3.
	 */
	private static final Pattern LOADOUT = Pattern.compile("^Loadout #?(?<number>\\d+)\\b.*");

	private LoadoutKeybinds() {
	}

	public static void init() {
		ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
			if (!(screen instanceof AbstractContainerScreen<?> container) || !screen.getTitle().getString().startsWith("Loadouts")) return;
			ScreenKeyboardEvents.allowKeyPress(screen).register((ignored, event) -> {
				if (!InventoryFeatures.config().loadoutKeybinds || !InventoryFeatures.onSkyblock()) return true;
				int key = event.key();
				if (key < GLFW.GLFW_KEY_1 || key > GLFW.GLFW_KEY_9) return true;
				// The GLFW digit key codes are consecutive, so subtracting KEY_0 gives the digit,
				// e.g. KEY_4 gives 4. Returning false from allowKeyPress blocks the key, which
				// happens only after a successful click.
				return !select(container, key - GLFW.GLFW_KEY_0);
			});
		});
	}

	/** Clicks the slot of loadout {@code number}; false when the menu shows no such loadout. */
	private static boolean select(AbstractContainerScreen<?> screen, int number) {
		Minecraft client = Minecraft.getInstance();
		if (client.gameMode == null || client.player == null) return false;
		// Scans every menu slot in order, and the first matching name wins.
		for (Slot slot : screen.getMenu().slots) {
			Matcher matcher = LOADOUT.matcher(slot.getItem().getHoverName().getString().strip());
			if (matcher.matches() && Integer.parseInt(matcher.group("number")) == number) {
				// Button 0 with PICKUP is a plain left click on that slot of this menu.
				client.gameMode.handleContainerInput(screen.getMenu().containerId, slot.index, 0, ContainerInput.PICKUP, client.player);
				return true;
			}
		}
		return false;
	}
}
