package dev.altevo.skyme.features.itemlist;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The inventory categories, each selectable by its {@code searchName}. */
public enum ItemListCategoryFilter {
	/**
	 * Declaration order matters: next() and previous() cycle through it, and suggest() returns the
	 * first match, so "p" suggests PET before POTION.
	 */
	ATTRIBUTE("attributes"),
	ENCHANTMENT("enchants"),
	ITEM("items"),
	MOB("mobs"),
	NPC("npcs"),
	PET("pets"),
	POTION("potions"),
	RUNE("runes"),
	/** The entire inventory, no category filtering. */
	ALL("all"),
	/** The custom list. */
	CUSTOM("custom");

	/** The default custom filter list. */
	public static final List<ItemListCategoryFilter> DEFAULT_CUSTOM = List.of(
			ATTRIBUTE, ENCHANTMENT, ITEM, NPC, PET, POTION, RUNE, ALL, CUSTOM);

	/** The real categories, without "all" and "custom". */
	public static final List<ItemListCategoryFilter> CATEGORIES = List.of(
			ATTRIBUTE, ENCHANTMENT, ITEM, MOB, NPC, PET, POTION, RUNE);

	public final String searchName;

	ItemListCategoryFilter(String searchName) {
		this.searchName = searchName;
	}

	public Component displayName() {
		return Component.translatable("skyme.itemList.category." + name().toLowerCase(java.util.Locale.ROOT));
	}

	public boolean isCategory() {
		return this != ALL && this != CUSTOM;
	}

	public ItemListCategoryFilter next() {
		ItemListCategoryFilter[] values = values();
		// Wraps around: CUSTOM.next() is ATTRIBUTE.
		return values[(ordinal() + 1) % values.length];
	}

	public ItemListCategoryFilter previous() {
		ItemListCategoryFilter[] values = values();
		// Adding the length keeps the index non-negative: ATTRIBUTE.previous() is CUSTOM.
		return values[(ordinal() + values.length - 1) % values.length];
	}

	public static @Nullable ItemListCategoryFilter bySearchName(String name) {
		for (ItemListCategoryFilter filter : values()) {
			if (filter.searchName.equals(name)) {
				return filter;
			}
		}
		return null;
	}

	/** First category whose search name starts with {@code prefix}, in declaration order. */
	public static @Nullable ItemListCategoryFilter suggest(String prefix) {
		for (ItemListCategoryFilter filter : values()) {
			// An empty prefix matches every name and returns ATTRIBUTE.
			if (filter.searchName.startsWith(prefix)) {
				return filter;
			}
		}
		return null;
	}
}
