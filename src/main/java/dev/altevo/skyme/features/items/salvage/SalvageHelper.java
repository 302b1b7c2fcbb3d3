/*
 * Tints slots green in salvage menus when their item passes isSafeToSalvage. extract is called
 * each frame with the screen's position and checks every slot of the menu. init registers a demand
 * for museum price data, so the donated-item check has categories to read.
 */
package dev.altevo.skyme.features.items.salvage;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.items.tooltip.MuseumDonations;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * In the salvage menus, marks the items that can go without a loss: unstarred, unrecombobulated,
 * unprotected dungeon items, and (if set) only museum items that were already donated.
 */
public final class SalvageHelper {
	private static final int SAFE = 0x6055FF55;

	private SalvageHelper() {
	}

	public static void init() {
		// The museum check needs the museum categories of items.
		PriceService.addDemand(PriceService.Source.MUSEUM, () -> SkyMeConfigManager.get().items.qol.salvageHelper);
	}

	private static boolean isSalvageMenu(AbstractContainerScreen<?> screen) {
		String title = screen.getTitle().getString();
		// Titles containing "Confirm" are left alone, even when they start with "Salvage".
		return title.startsWith("Salvage") && !title.contains("Confirm");
	}

	public static void extract(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen, int leftPos, int topPos) {
		if (!SkyMeConfigManager.get().items.qol.salvageHelper || !SkyblockState.skyblockFeaturesActive() || !isSalvageMenu(screen)) return;
		for (Slot slot : screen.getMenu().slots) {
			if (slot.hasItem() && isSafeToSalvage(slot.getItem())) {
				int x = leftPos + slot.x;
				int y = topPos + slot.y;
				// A 16 by 16 square covers the item, placed at the slot's position offset by the
				// screen's.
				graphics.fill(x, y, x + 16, y + 16, SAFE);
			}
		}
	}

	static boolean isSafeToSalvage(ItemStack stack) {
		CompoundTag data = ItemsItemUtils.getCustomData(stack);
		String id = ItemsItemUtils.getItemId(stack);
		// Only items carrying baseStatBoostPercentage or dungeon_item_level count as dungeon
		// items; an item without a SkyBlock id is never marked.
		if (id.isEmpty() || !data.contains("baseStatBoostPercentage") && !data.contains("dungeon_item_level")) return false;
		// Any stars, from either star field, or any recombobulation rules the item out.
		if (data.getIntOr("upgrade_level", data.getIntOr("dungeon_item_level", 0)) > 0 || data.getIntOr("rarity_upgrades", 0) > 0) return false;
		if (ItemProtection.isItemProtected(stack)) return false;
		// Items with no museum category skip this check and stay marked.
		if (SkyMeConfigManager.get().items.qol.onlyHighlightDonatedItems && PriceService.museumCategory(id).isPresent()) {
			return MuseumDonations.hasItemInMuseum(id);
		}
		return true;
	}
}
