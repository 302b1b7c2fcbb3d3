/*
 * Builds an overlay of recipe materials and bazaar order suggestions. onFullyOpened reads the nine
 * grid slots of a menu whose title ends in "Recipe" and sums the counts per internal id into
 * MATERIALS; it sets open only if it found something. display turns that into rows priced through
 * ShInvUtil, with bazaar items clickable. A click stores a Pending and searches the bazaar, and
 * orderSuggestions later multiplies the per-craft amount while that product is open. onClose hides
 * the list but keeps MATERIALS and pending.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In a recipe menu, lists the materials of the recipe with their bazaar prices and the total;
 * clicking a material opens it on the bazaar, and the bazaar order sign then suggests the amounts
 * needed for one or more crafts.
 */
public final class CraftMaterialCollector {
	public static final Element ELEMENT = new Element();
	/** The crafting grid of a recipe menu, and the slot of its result. */
	private static final int[] GRID = {10, 11, 12, 19, 20, 21, 28, 29, 30};
	private static final int RESULT = 25;
	/**
	 * The craft counts offered as order amounts, in this order.
	 */
	private static final int[] CRAFTS = {1, 4, 16, 64};

	/** Material id to the amount one craft takes, for the open recipe. */
	private static final Map<String, Integer> MATERIALS = new LinkedHashMap<>();
	private static String resultName = "";
	/**
	 * Reset at the start of every fully opened inventory, so a list from an earlier recipe never
	 * carries over to another menu.
	 */
	private static boolean open = false;
	/** The material last opened on the bazaar from this list, with the amount per craft and the result. */
	private static @Nullable Pending pending;

	private CraftMaterialCollector() {
	}

	static void onFullyOpened(MiscInventory.Inventory inventory) {
		// Clearing first means any non-recipe menu leaves an empty, hidden list.
		open = false;
		MATERIALS.clear();
		if (!ShInventory.config().bazaar.craftMaterialsFromBazaar || !inventory.title.endsWith("Recipe")) return;
		ItemStack result = inventory.items.get(RESULT);
		// A null result slot stops here with open still false.
		if (result == null) return;
		for (int slot : GRID) {
			ItemStack stack = inventory.items.get(slot);
			if (stack == null || stack.isEmpty()) continue;
			String id = MiscItems.internalName(stack);
			// Items without an internal name are skipped and not priced.
			if (id == null) continue;
			// A material found in several grid slots is summed; slots of 32, 32 and 16 give 80.
			MATERIALS.merge(id, stack.getCount(), Integer::sum);
		}
		resultName = MiscItems.cleanName(result);
		open = !MATERIALS.isEmpty();
	}

	static void onClose() {
		open = false;
	}

	static boolean visible() {
		return open && ShInventory.config().bazaar.craftMaterialsFromBazaar;
	}

	static List<ShOverlay.Row> display() {
		List<ShOverlay.Row> rows = new ArrayList<>();
		if (!open) return rows;
		rows.add(ShOverlay.Row.of(ShOverlay.Cell.text("§6Materials for §f" + resultName)));
		// Each row's price is the unit price times the amount for one craft, and the total adds
		// these for one craft.
		double total = 0;
		for (Map.Entry<String, Integer> material : MATERIALS.entrySet()) {
			String id = material.getKey();
			int amount = material.getValue();
			double price = ShInvUtil.price(id) * amount;
			total += price;
			String name = ShInvUtil.repoItemName(id);
			if (ShInvUtil.isBazaarItem(id)) {
				rows.add(ShOverlay.Row.of(ShOverlay.Cell.clickable(name + " §7x" + amount + " §6" + ShInvUtil.shortCoins(price),
						List.of("§eClick to buy on the bazaar"), () -> {
							// pending is set before the search, so orderSuggestions can match the
							// product once the bazaar opens; amount and resultName are taken when
							// the rows are built.
							pending = new Pending(ShInvUtil.itemNameWithoutColor(id), amount, resultName);
							BazaarPurchaseHelper.searchForBazaarItemId(id, amount);
						})));
			} else {
				rows.add(ShOverlay.Row.of(ShOverlay.Cell.text(name + " §7x" + amount + " §6" + ShInvUtil.shortCoins(price))));
			}
		}
		rows.add(ShOverlay.Row.of(ShOverlay.Cell.text("§7Total: §6" + ShInvUtil.shortCoins(total))));
		return rows;
	}

	/** Amounts of the material opened from this list needed for 1, 4, 16 and 64 crafts; empty for other products. */
	public static List<Suggestion> orderSuggestions() {
		Pending current = pending;
		// Suggestions show only while the bazaar shows the product whose colourless name was
		// stored; a perCraft of 160 gives 160, 640, 2560 and 10240.
		if (current == null || !BazaarPurchaseHelper.isOpenedProduct(current.materialName())) return List.of();
		List<Suggestion> suggestions = new ArrayList<>();
		for (int crafts : CRAFTS) suggestions.add(new Suggestion(current.perCraft() * crafts, crafts, current.resultName()));
		return suggestions;
	}

	/** An amount to order: enough for {@code crafts} crafts of {@code resultName}. */
	public record Suggestion(int amount, int crafts, String resultName) {
	}

	private record Pending(String materialName, int perCraft, String resultName) {
	}

	public static final class Element extends ShOverlay.Element {
		Element() {
			super("shinv_craft_materials", Component.translatable("skyme.config.shInventory.bazaar.craftMaterialsFromBazaar"), 10, 10);
		}

		@Override
		public boolean isEnabled() {
			return ShInventory.ready() && ShInventory.config().bazaar.craftMaterialsFromBazaar;
		}

		@Override
		protected List<ShOverlay.Row> preview() {
			return List.of(ShOverlay.Row.of(ShOverlay.Cell.text("§6Materials for §fEnchanted Diamond Block")),
					ShOverlay.Row.of(ShOverlay.Cell.text("§aEnchanted Diamond §7x160 §61.2M")));
		}

		@Override
		protected List<ShOverlay.Row> current() {
			// Empty while no recipe menu is open, since display returns no rows then.
			return CraftMaterialCollector.display();
		}
	}
}
