/*
 * Adds a search box to every container screen while the feature is enabled, built once per screen
 * open at the top right of the container image. Key and click hooks decide when the box shows and
 * takes focus. A draw hook, run after the screen is drawn, covers each active slot whose item
 * fails the query with a dark square. The box, config and accessor are captured per screen, so no
 * search state carries over to the next screen.
 */
package dev.altevo.skyme.features.inventory.search;

import dev.altevo.skyme.config.InventoryConfig;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.Locale;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * A search box over container screens: slots whose item name or lore doesn't contain the text are
 * dimmed. With Ctrl+K set, the box only appears after Ctrl+K; with clickable text set, clicking the
 * screen title opens it.
 */
public final class InventorySearch {
	private InventorySearch() {
	}

	public static void init() {
		ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
			InventoryConfig.Search config = InventoryFeatures.config().search;
			if (!(screen instanceof AbstractContainerScreen<?> container) || !config.enabled.isEnabled()) return;
			InvContainerScreenAccessor accessor = (InvContainerScreenAccessor) container;
			EditBox box = new EditBox(client.font, accessor.skyme$inventory$getX() + accessor.skyme$inventory$getImageWidth() - 90,
					accessor.skyme$inventory$getY() - 14, 90, 12, Component.literal("Search"));
			box.setHint(Component.literal("Search..."));
			// Shown from the start only when neither Ctrl+K nor clickable text is set; otherwise
			// it waits for that shortcut or click.
			box.visible = !config.ctrlK && !config.clickableText;
			Screens.getWidgets(screen).add(box);
			ScreenKeyboardEvents.allowKeyPress(screen).register((ignored, event) -> {
				// Ctrl+K toggles the box and its focus, and returning false keeps the key from
				// reaching the screen.
				if (config.ctrlK && event.hasControlDown() && event.key() == GLFW.GLFW_KEY_K) {
					box.visible = !box.visible;
					box.setFocused(box.visible);
					return false;
				}
				// Keys typed in the box go to the box alone, so they neither close the screen nor
				// press item keys.
				if (box.visible && box.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) {
					box.keyPressed(event);
					return false;
				}
				return true;
			});
			ScreenMouseEvents.allowMouseClick(screen).register((ignored, click) -> {
				// The clickable area covers the top 16 pixels of the container, from its left edge
				// to 8 pixels past the title's width; the click opens the box only while it is
				// hidden.
				if (config.clickableText && !box.visible && click.y() >= accessor.skyme$inventory$getY()
						&& click.y() < accessor.skyme$inventory$getY() + 16 && click.x() >= accessor.skyme$inventory$getX()
						&& click.x() < accessor.skyme$inventory$getX() + 8 + Minecraft.getInstance().font.width(screen.getTitle())) {
					box.visible = true;
					box.setFocused(true);
					return false;
				}
				return true;
			});
			ScreenEvents.afterExtract(screen).register((ignored, graphics, mouseX, mouseY, delta) -> {
				// A hidden box dims nothing even if it still holds text, and the query is compared
				// in lower case.
				String query = box.visible ? box.getValue().strip().toLowerCase(Locale.ROOT) : "";
				if (query.isEmpty()) return;
				for (Slot slot : container.getMenu().slots) {
					// Empty slots never match, so while a query is set every empty active slot is
					// dimmed too.
					if (!slot.isActive() || matches(slot.getItem(), query)) continue;
					int x = accessor.skyme$inventory$getX() + slot.x;
					int y = accessor.skyme$inventory$getY() + slot.y;
					graphics.fill(x, y, x + 16, y + 16, 0xC0000000);
				}
			});
		});
	}

	static boolean matches(ItemStack stack, String query) {
		if (stack.isEmpty()) return false;
		if (stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)) return true;
		for (String line : ItemsItemUtils.getLoreStrings(stack)) {
			if (line.toLowerCase(Locale.ROOT).contains(query)) return true;
		}
		return false;
	}
}
