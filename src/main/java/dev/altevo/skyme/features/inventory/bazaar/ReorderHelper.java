/*
 * Offers a copy shortcut on bazaar order items: addToTooltip hints at it and onClickSlot performs
 * it. Both go through itemName, which takes the item name out of a BUY or SELL order title.
 * getColors returns nothing, so this solver highlights no slots and only handles clicks.
 */
package dev.altevo.skyme.features.inventory.bazaar;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.tooltip.TooltipAdder;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In the bazaar order menus, a shift-click on an order copies its item name, ready to paste into
 * the bazaar search to place the order again, instead of opening the order.
 */
public final class ReorderHelper extends SimpleContainerSolver implements TooltipAdder {
	public static final ReorderHelper INSTANCE = new ReorderHelper();
	/** "BUY Enchanted Diamond" / "SELL Enchanted Diamond". */
	private static final Pattern ORDER = Pattern.compile("^(?:BUY|SELL) (?<name>.+)$");

	private ReorderHelper() {
		super("^(?:Your|Co-op) Bazaar Orders$");
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().bazaar.reorderHelper;
	}

	@Override
	public int getPriority() {
		return 20;
	}

	/**
	 * Strips formatting codes and surrounding spaces, then returns what follows BUY or SELL; any
	 * other name, or a null from stripFormatting, gives null.
	 */
	private static @Nullable String itemName(ItemStack stack) {
		String name = ChatFormatting.stripFormatting(stack.getHoverName().getString());
		if (name == null) return null;
		Matcher matcher = ORDER.matcher(name.strip());
		return matcher.matches() ? matcher.group("name") : null;
	}

	@Override
	public void addToTooltip(@Nullable Slot hovered, ItemStack stack, List<Component> tooltip) {
		if (itemName(stack) != null) {
			tooltip.add(Component.literal("Shift-click to copy the item name").withStyle(ChatFormatting.DARK_GRAY));
		}
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		return List.of();
	}

	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		String name = itemName(stack);
		Minecraft client = Minecraft.getInstance();
		// A click without shift, or a click on an item that isn't an order, returns false and is
		// not taken by this helper.
		if (name == null || !client.hasShiftDown()) return false;
		client.keyboardHandler.setClipboard(name);
		SkyMe.message(Component.literal("Copied \"" + name + "\" to the clipboard.").withStyle(ChatFormatting.GREEN));
		// Returns true to report the click as handled, once the name is on the clipboard and a
		// chat message has confirmed it.
		return true;
	}
}
