/*
 * Marks in green the player inventory items that fetch at least as much from the NPC as on the
 * market, while an NPC sell menu is open. test replaces the title pattern, which is null here,
 * with a check on the menu. start and resume keep the screen so getColors can read its last 36
 * slots, the player inventory, and reset drops it.
 */
package dev.altevo.skyme.features.inventory.menus;

import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In an NPC shop, marks the inventory items worth more sold to the NPC than on the bazaar or the
 * auction house. Protected items are never marked.
 */
public final class SellableItemsHighlighter extends SimpleContainerSolver {
	private @Nullable AbstractContainerScreen<?> screen;

	public SellableItemsHighlighter() {
		super((java.util.regex.Pattern) null);
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().sellableItemsHighlighter;
	}

	@Override
	public boolean test(Screen screen) {
		return screen instanceof AbstractContainerScreen<?> container && ItemProtection.isNpcSellMenu(container.getMenu());
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		this.screen = screen;
	}

	@Override
	public void resume(AbstractContainerScreen<?> screen) {
		this.screen = screen;
	}

	@Override
	public void reset() {
		screen = null;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		AbstractContainerScreen<?> open = screen;
		// Before start or after reset there is no menu, so nothing is marked.
		if (open == null) return List.of();
		List<ColorHighlight> highlights = new ArrayList<>();
		List<Slot> all = open.getMenu().slots;
		for (int i = Math.max(0, all.size() - 36); i < all.size(); i++) {
			if (sellable(all.get(i).getItem())) highlights.add(ColorHighlight.green(i));
		}
		return highlights;
	}

	/**
	 * Compares the NPC price with the bazaar instant-sell price, or with the lowest BIN when the
	 * item isn't on the bazaar. E.g. an NPC price of 5 against a bazaar price of 4.8 is marked,
	 * and a tie is marked too. An item with no market price at all is marked, while one with no id
	 * or no positive NPC price never is.
	 */
	private static boolean sellable(ItemStack stack) {
		if (stack.isEmpty() || ItemProtection.isItemProtected(stack)) return false;
		String id = ItemsItemUtils.getSkyblockApiId(stack);
		if (id.isEmpty()) return false;
		OptionalDouble npc = PriceService.npcPrice(id);
		if (npc.isEmpty() || npc.getAsDouble() <= 0) return false;
		PriceService.BazaarProduct product = PriceService.bazaar(id);
		OptionalDouble market = product != null ? product.sellPrice() : PriceService.lowestBin(id);
		return market.isEmpty() || npc.getAsDouble() >= market.getAsDouble();
	}
}
