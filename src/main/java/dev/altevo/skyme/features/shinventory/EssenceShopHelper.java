/*
 * Reads each essence shop's per-level costs from the repo into a static map on reload. Whenever an
 * inventory titled "<Type> Essence Shop" is seen, it matches the items to perks by name and adds
 * up the cost of every level above each perk's current one. That total and its bazaar price go
 * into a book set on the first empty slot of the bottom row; replaceItem shows the book there and
 * onSlotClick cancels clicks on it. onClose clears the shared type, slot and book, and so does any
 * other inventory or a disabled setting; with no repo data loaded nothing is counted and no book
 * appears.
 */
package dev.altevo.skyme.features.shinventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * In an essence shop, an extra item sums the essence still needed for every perk's remaining
 * levels (from the repo's essence shop costs) and what that essence costs on the bazaar.
 */
final class EssenceShopHelper {
	/**
	 * The captured type is upper-cased and used as the key into shops, so a shop title whose type
	 * word is "Wither" looks up "WITHER".
	 */
	private static final Pattern SHOP = Pattern.compile("^(?<type>\\w+) Essence Shop$");
	/** A perk's current level, from "... IV" in its name or "Level: 4" / "Current Level: 4" in its lore. */
	private static final Pattern LEVEL = Pattern.compile("^(?:Current )?Level: (?<level>\\d+).*$");
	/** Essence type to perk name to the cost of each level. */
	private static Map<String, Map<String, List<Integer>>> shops = Map.of();
	private static @Nullable String type;
	private static int summarySlot = -1;
	private static @Nullable ItemStack summary;

	private EssenceShopHelper() {
	}

	static void onRepoReload() {
		// A fresh map is filled and only assigned at the end, so readers never see a half-built
		// map; a missing constant leaves shops empty.
		Map<String, Map<String, List<Integer>>> loaded = new HashMap<>();
		JsonObject root = MiscRepo.getConstant("essenceshops");
		if (root != null) {
			for (Map.Entry<String, JsonElement> shop : root.entrySet()) {
				if (!(shop.getValue() instanceof JsonObject perks)) continue;
				Map<String, List<Integer>> byPerk = new HashMap<>();
				for (Map.Entry<String, JsonElement> perk : perks.entrySet()) {
					// Perks without a costs array are skipped, so they are never counted in
					// onInventory.
					if (!(perk.getValue() instanceof JsonObject perkObject) || !(perkObject.get("costs") instanceof JsonArray costs)) continue;
					List<Integer> list = new ArrayList<>();
					costs.forEach(cost -> list.add(cost.getAsInt()));
					// Falls back to the JSON key when there is no name; lower-cased so it compares
					// with the lower-cased item names in onInventory.
					String name = perkObject.has("name") ? perkObject.get("name").getAsString() : perk.getKey();
					byPerk.put(name.toLowerCase(Locale.ROOT), list);
				}
				// A key "essence_wither" becomes "ESSENCE_WITHER" and then "WITHER", the form
				// onInventory builds from the title.
				loaded.put(shop.getKey().toUpperCase(Locale.ROOT).replace("ESSENCE_", ""), byPerk);
			}
		}
		shops = loaded;
	}

	static void onInventory(MiscInventory.Inventory inventory) {
		Matcher matcher = SHOP.matcher(inventory.title);
		if (!ShInventory.config().essenceShopHelper || !matcher.matches()) {
			onClose();
			return;
		}
		type = matcher.group("type").toUpperCase(Locale.ROOT);
		Map<String, List<Integer>> perks = shops.getOrDefault(type, Map.of());
		long remaining = 0;
		int maxed = 0;
		int counted = 0;
		for (ItemStack stack : inventory.items.values()) {
			String name = MiscItems.cleanName(stack);
			// Drops a trailing Roman numeral so an item "Speed IV" looks up perk "speed".
			String perk = name.replaceAll(" [IVXLC]+$", "").toLowerCase(Locale.ROOT);
			List<Integer> costs = perks.get(perk);
			if (costs == null) continue;
			counted++;
			int level = level(name, MiscItems.cleanLore(stack));
			// Level is the number of levels bought, so costs index i is the price of level i+1; a
			// level at or past the list length is maxed.
			if (level >= costs.size()) maxed++;
			// With costs [10, 20, 30] and level 1 this adds 20 + 30 = 50; a maxed perk adds
			// nothing.
			for (int i = level; i < costs.size(); i++) remaining += costs.get(i);
		}
		summarySlot = -1;
		// Searches only the last nine slots; if all are filled summarySlot stays -1 and
		// replaceItem never matches any slot.
		for (int slot = inventory.slotCount - 9; slot < inventory.slotCount; slot++) {
			if (!inventory.items.containsKey(slot)) {
				summarySlot = slot;
				break;
			}
		}
		// The per-unit bazaar price of this essence, multiplied by the total amount still needed.
		double price = ShInvUtil.price("ESSENCE_" + type) * remaining;
		ItemStack item = new ItemStack(Items.BOOK);
		// Title-cases the type: "WITHER" gives "Wither Essence Shop".
		item.set(DataComponents.CUSTOM_NAME, Component.literal("§d" + type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT) + " Essence Shop"));
		item.set(DataComponents.LORE, new ItemLore(List.of(
				Component.literal("§7Perks maxed: §a" + maxed + "§7/" + counted),
				Component.literal("§7Essence to max: §d" + String.format(Locale.ROOT, "%,d", remaining)),
				Component.literal("§7Bazaar cost: §6" + ShInvUtil.shortCoins(price)))));
		// The book is only kept when at least one item matched a known perk.
		summary = counted > 0 ? item : null;
	}

	/**
	 * A "Level: n" lore line takes precedence, then a Roman numeral at the end of the name; with
	 * neither the perk counts as level 0.
	 */
	private static int level(String name, List<String> lore) {
		Matcher matcher = ShInvUtil.firstMatcher(LEVEL, lore);
		if (matcher != null) return Integer.parseInt(matcher.group("level"));
		Matcher roman = Pattern.compile(" (?<roman>[IVXLC]+)$").matcher(name);
		if (!roman.find()) return 0;
		int total = 0;
		int previous = 0;
		String numeral = roman.group("roman");
		// Reads right to left and subtracts a digit smaller than the largest seen so far: "XIV"
		// gives V=5, then I=-1 (total 4), then X=+10 (total 14).
		for (int i = numeral.length() - 1; i >= 0; i--) {
			int value = switch (numeral.charAt(i)) {
				case 'I' -> 1;
				case 'V' -> 5;
				case 'X' -> 10;
				case 'L' -> 50;
				// Only C reaches this branch, because the regex admits no other letters.
				default -> 100;
			};
			total += value < previous ? -value : value;
			previous = Math.max(previous, value);
		}
		return total;
	}

	static void onClose() {
		type = null;
		summarySlot = -1;
		summary = null;
	}

	static @Nullable ItemStack replaceItem(Slot slot) {
		// The book replaces the slot only while the real slot is still empty.
		return summary != null && slot.index == summarySlot && !slot.hasItem() ? summary : null;
	}

	/** The summary is not a real item, so a click on it is cancelled. */
	static boolean onSlotClick(int slotId) {
		return summary != null && slotId == summarySlot;
	}
}
