/*
 * Starts the tab-list parser and travel scroll helper. It then adds a hook to every container
 * screen as it finishes initializing, so typed characters reach MenuReforging.charTyped, which
 * ignores screens without the filter panel.
 */
package dev.altevo.skyme.features.misc.menus;

import dev.altevo.skyme.features.misc.tablist.TabListParser;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class MenusFeatures {
	private MenusFeatures() {
	}

	public static void init() {
		TabListParser.init();

		TravelScrollHelper.init();

		// reforge menu
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			if (screen instanceof AbstractContainerScreen<?> container) {
				// The listener is attached to each screen instance at init, so every newly opened
				// container screen gets its own registration.
				ScreenKeyboardEvents.beforeCharType(screen).register((s, event) -> MenuReforging.charTyped(container, event));
			}
		});
	}
}
