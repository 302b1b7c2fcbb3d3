/*
 * Shows a value breakdown popup for the hovered item in a container screen. Each screen init
 * clears the shown lines. For container screens it then adds a key listener that opens or closes
 * the popup with V, and a draw listener that paints it to the right of the container. The lines
 * come from breakdown, which lists the networth result's base, each calculation and the total. The
 * one static lines field is shared by both listeners and by every screen, so a new screen always
 * starts with the popup closed.
 */
package dev.altevo.skyme.features.inventory.valuebreakdown;

import dev.altevo.skyme.features.inventory.InvFormatters;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.price.ItemsNetworth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.azureaaron.networth.Calculation;
import net.azureaaron.networth.NetworthResult;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Pressing V over an item shows a popup beside the container with the parts of its estimated value
 * (base price, stars, enchantments, gems...); V again or Escape closes it.
 */
public final class ValueBreakdownPopup {
	/**
	 * Null means the popup is closed; otherwise it holds the text drawn each frame.
	 */
	private static @Nullable List<Component> lines;

	private ValueBreakdownPopup() {
	}

	public static void initClass() {
		ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
			lines = null;
			if (!(screen instanceof AbstractContainerScreen<?> container)) return;
			ScreenKeyboardEvents.allowKeyPress(screen).register((ignored, event) -> {
				// Any other key, or V pressed outside SkyBlock, passes through to the screen.
				if (event.key() != GLFW.GLFW_KEY_V || !InventoryFeatures.onSkyblock()) return true;
				// While the popup is open, V closes it no matter which slot is hovered.
				if (lines != null) {
					lines = null;
					return false;
				}
				Slot hovered = ((InvContainerScreenAccessor) container).skyme$inventory$getHoveredSlot();
				// Over an empty slot or outside the grid, V is left to the screen.
				if (hovered == null || !hovered.hasItem()) return true;
				lines = breakdown(hovered.getItem());
				// Returning false consumes V so the screen does not act on it.
				return false;
			});
			ScreenEvents.afterExtract(screen).register((ignored, graphics, mouseX, mouseY, delta) -> {
				List<Component> shown = lines;
				if (shown == null) return;
				Font font = Minecraft.getInstance().font;
				InvContainerScreenAccessor accessor = (InvContainerScreenAccessor) container;
				int width = 0;
				for (Component line : shown) width = Math.max(width, font.width(line));
				// The box starts 4 pixels past the container's right edge, level with its top.
				int x = accessor.skyme$inventory$getX() + accessor.skyme$inventory$getImageWidth() + 4;
				int y = accessor.skyme$inventory$getY();
				// A new stratum keeps the popup above everything the screen drew before it.
				graphics.nextStratum();
				graphics.fill(x, y, x + width + 8, y + shown.size() * 10 + 6, 0xE0101018);
				for (int i = 0; i < shown.size(); i++) graphics.text(font, shown.get(i), x + 4, y + 4 + i * 10, 0xFFFFFFFF, false);
			});
		});
	}

	static List<Component> breakdown(ItemStack stack) {
		NetworthResult result = ItemsNetworth.getItemNetworth(stack);
		List<Component> out = new ArrayList<>();
		out.add(Component.literal(stack.getHoverName().getString()).withStyle(ChatFormatting.GOLD));
		out.add(line("Base", result.base()));
		for (Calculation part : result.calculations()) {
			// A type named SOME_TYPE with id X and count 2 is labelled "some type (X x2)". An
			// empty id drops the brackets, and a count of 1 drops the multiplier.
			String label = part.type().name().toLowerCase(Locale.ROOT).replace('_', ' ')
					+ (part.id().isEmpty() ? "" : " (" + part.id() + (part.count() > 1 ? " x" + part.count() : "") + ")");
			out.add(line(label, part.price()));
		}
		out.add(Component.literal("Total: " + InvFormatters.INTEGER_NUMBERS.format(result.price()) + " coins").withStyle(ChatFormatting.GREEN));
		return out;
	}

	private static Component line(String label, double coins) {
		return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(InvFormatters.INTEGER_NUMBERS.format(coins)).withStyle(ChatFormatting.AQUA));
	}
}
