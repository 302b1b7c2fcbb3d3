/*
 * Builds tooltip sections, each under a red header, listing upgradable enchants and missing
 * upgrades. Enchant levels come from the item's enchantments data, compared with each known
 * enchant's maximum. The upgrade part compares the item's custom data with the UpgradeItemData
 * entry for its id and is skipped for items without an entry. Each check adds a short text, and
 * the texts are shown as bulleted gold lines under one header.
 */
package dev.altevo.skyme.features.items.enchants;

import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The upgrades an item could still take: enchants below their maximum level, and the stars,
 * recombobulator, potato books, gemstone slots, booster, power scroll and prestige its item data
 * allows but it does not have yet.
 */
public final class MissingUpgrades {
	private static final int GRAY = 0xFFAAAAAA;
	private static final int RED = 0xFFFF5555;
	private static final int GOLD = 0xFFFFAA00;
	private static final int MAX_POTATO_BOOKS = 10;

	private MissingUpgrades() {
	}

	public static List<Component> getLines(ItemStack stack, List<Component> tooltip, boolean enchantLevels, boolean upgrades) {
		CompoundTag data = ItemsItemUtils.getCustomData(stack);
		List<Component> lines = new ArrayList<>();
		if (enchantLevels) {
			CompoundTag enchantments = data.getCompoundOrEmpty("enchantments");
			List<MutableComponent> below = new ArrayList<>();
			for (EnchantData.Enchant enchant : EnchantData.getAllEnchants()) {
				int level = enchantments.getIntOr(enchant.getNbtName(), 0);
				if (level > 0 && level < enchant.getMaxLevel()) {
					// Only enchants present below their maximum are listed; for example, level 5
					// of a maximum 7 shows as "5 → 7".
					below.add(enchant.getFormattedName(level).append(Component.literal(" " + level + " → " + enchant.getMaxLevel()).withColor(GRAY)));
				}
			}
			if (!below.isEmpty()) {
				lines.add(Component.literal("Upgradable enchants:").withColor(RED));
				lines.addAll(below);
			}
		}
		if (!upgrades) return lines;
		UpgradeItemData.Info info = UpgradeItemData.get(ItemsItemUtils.getItemId(stack));
		if (info == null) return lines;
		List<String> missing = new ArrayList<>();
		// Stars are read from upgrade_level, falling back to dungeon_item_level and then 0; for
		// example, 3 of 5 stars with wither essence adds "2 ✪ (wither essence)".
		int stars = data.getIntOr("upgrade_level", data.getIntOr("dungeon_item_level", 0));
		if (stars < info.stars()) {
			String essence = info.essence().isEmpty() ? "" : " (" + info.essence().toLowerCase(Locale.ROOT) + " essence)";
			missing.add((info.stars() - stars) + " ✪" + essence);
		}
		// The recombobulator is suggested only when it is not excluded, not yet applied, and the
		// item is a dungeon item, can be starred or has gemstone slots.
		if (!info.recombExcluded() && data.getIntOr("rarity_upgrades", 0) == 0 && (info.dungeonItem() || info.stars() > 0 || !info.gemstoneSlots().isEmpty())) {
			missing.add("Recombobulator 3000");
		}
		if (info.dungeonItem() || info.stars() > 0) {
			int books = data.getIntOr("hot_potato_count", 0);
			// For example, 6 books applied gives "4 Potato Books".
			if (books < MAX_POTATO_BOOKS) missing.add((MAX_POTATO_BOOKS - books) + " Potato Books");
		}
		Set<String> unlocked = new HashSet<>();
		CompoundTag gems = data.getCompoundOrEmpty("gems");
		for (Tag tag : gems.getListOrEmpty("unlocked_slots")) tag.asString().ifPresent(unlocked::add);
		int index = 0;
		for (UpgradeItemData.Slot slot : info.gemstoneSlots()) {
			// Slot names count the earlier slots of the same type, so types RUBY, JADE, RUBY
			// become RUBY_0, JADE_0 and RUBY_1; index++ advances after the call.
			String name = slot.type() + "_" + countBefore(info.gemstoneSlots(), index++);
			// A locked slot missing from unlocked_slots asks for unlocking; any other slot without
			// an entry under its name asks for a gem.
			if (slot.locked() && !unlocked.contains(name)) missing.add("Unlock " + slot.type().toLowerCase(Locale.ROOT) + " slot");
			else if (!gems.contains(name)) missing.add("Gem in " + slot.type().toLowerCase(Locale.ROOT) + " slot");
		}
		if (info.canHaveBooster() && data.getListOrEmpty("boosters").isEmpty()) missing.add("Booster");
		if (info.canHavePowerScroll() && !data.contains("power_ability_scroll")) missing.add("Power Scroll");
		// Any prestige name counts as missing, whatever the item's current state.
		if (!info.prestigeName().isEmpty()) missing.add("Prestige to " + info.prestigeName());
		if (!missing.isEmpty()) {
			lines.add(Component.literal("Missing upgrades:").withColor(RED));
			for (String line : missing) lines.add(Component.literal(" • ").withColor(GRAY).append(Component.literal(line).withColor(GOLD)));
		}
		return lines;
	}

	/** How many slots of the same type come before the slot at {@code index} ({@code RUBY_0}, {@code RUBY_1}...). */
	private static int countBefore(List<UpgradeItemData.Slot> slots, int index) {
		int count = 0;
		for (int i = 0; i < index; i++) {
			if (slots.get(i).type().equals(slots.get(index).type())) count++;
		}
		return count;
	}
}
