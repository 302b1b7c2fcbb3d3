/*
 * Gives the key for id-based item protection: the SkyBlock API id, or the plain item id when the
 * API id is empty.
 */
package dev.altevo.skyme.features.items.protection;

import dev.altevo.skyme.util.item.ItemsItemUtils;

import net.minecraft.world.item.ItemStack;

/**
 * The item id that id-based protection is keyed by, in the form the imported protection lists use:
 * the SkyBlock API id, which tells pets, enchanted books and runes of different kinds apart.
 */
public final class NoammItemId {
	private NoammItemId() {
	}

	/** The id, or an empty string for items without a SkyBlock id. */
	public static String of(ItemStack stack) {
		String id = ItemsItemUtils.getSkyblockApiId(stack);
		// Empty only when both ids are empty.
		return id.isEmpty() ? ItemsItemUtils.getItemId(stack) : id;
	}
}
