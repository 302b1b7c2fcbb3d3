/*
 * Decides whether a right click with a SkyBlock item should be kept from placing it as a block.
 * The lore is scanned line by line only when the option is on, the player is on SkyBlock, and the
 * item has a SkyBlock id.
 */
package dev.altevo.skyme.features.items.protection;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

/**
 * SkyBlock weapons that are blocks in the game (flower swords, skull wands...) would be placed on a
 * right click; these are told apart by the item type on their rarity line or by a right-click
 * ability.
 */
public final class PreventWeaponPlacement {
	private static final Pattern RARITY_LINE = Pattern.compile("^(?:a )?(?:COMMON|UNCOMMON|RARE|EPIC|LEGENDARY|MYTHIC|DIVINE|SPECIAL|VERY SPECIAL|ULTIMATE|ADMIN)(?: DUNGEON)? (?<type>[A-Z ]+?)(?: a)?$");
	private static final List<String> WEAPON_TYPES = List.of("SWORD", "LONGSWORD", "BOW", "WAND", "FISHING WEAPON", "DEPLOYABLE");

	private PreventWeaponPlacement() {
	}

	public static boolean shouldPrevent(ItemStack stack) {
		if (!SkyMeConfigManager.get().items.protection.preventWeaponPlacement || !SkyblockState.isOnSkyblock()) return false;
		if (ItemsItemUtils.getItemId(stack).isEmpty()) return false;
		for (String line : ItemsItemUtils.getLoreStrings(stack)) {
			String plain = line.strip();
			// A right-click ability line is enough on its own, whatever the item type.
			if (plain.startsWith("Ability: ") && plain.endsWith("RIGHT CLICK")) return true;
			Matcher matcher = RARITY_LINE.matcher(plain);
			// The type must equal a listed name exactly; the pattern absorbs an optional DUNGEON
			// before it, so "LEGENDARY DUNGEON SWORD" counts.
			if (matcher.matches() && WEAPON_TYPES.contains(matcher.group("type"))) return true;
		}
		return false;
	}
}
