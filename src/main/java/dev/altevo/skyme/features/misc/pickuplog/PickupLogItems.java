/*
 * Reads pickup-log details from Minecraft item stacks. It gets the Skyblock item id and the
 * quiver-arrow flag from the stack's custom data tag, picks an enchantment line from an enchanted
 * book's lore, and removes a dark gray "xN" count from an item name. The two tag readers share
 * getExtraAttributes, which reads the custom data compound through an accessor mixin. It returns
 * null when the stack is empty or has no custom data, and then the callers return null or false.
 */
package dev.altevo.skyme.features.misc.pickuplog;

import dev.altevo.skyme.mixin.containers.CustomDataAccessor;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

public final class PickupLogItems {
	/**
	 * Matches a name that starts with a letter, then a space and a Roman numeral of up to 3999.
	 * The numeral must be followed by ", ", the end of the text, or a space and a run of digits
	 * and commas at the end. The lookahead on MDCLXVI stops an empty numeral from matching.
	 * "Sharpness V" and "Protection IV 1,000" both match, and in "Sharpness V, Looting III" the
	 * first hit is "Sharpness V".
	 */
	static final Pattern ENCHANTMENT_PATTERN = Pattern.compile(
			"(?<enchant>[A-Za-z][A-Za-z '-]+) (?<levelNumeral>(?=[MDCLXVI])M{0,3}(?:CM|CD|D?C{0,3})(?:XC|XL|L?X{0,3})(?:IX|IV|V?I{0,3}))(?=, |$| [\\d,]+$)"
	);

	/**
	 * Only a whole string of "x" plus digits matches, such as "x10". "x" alone, "x1.5" and " x10"
	 * fail.
	 */
	static final Pattern QUANTITY_PATTERN = Pattern.compile("^x\\d+$");

	private PickupLogItems() {
	}

	private static @Nullable CompoundTag getExtraAttributes(ItemStack stack) {
		if (stack.isEmpty()) {
			return null;
		}

		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		// The cast goes through Object because CustomData does not declare the accessor interface
		// in source; the mixin adds it at runtime.
		return customData == null ? null : ((CustomDataAccessor) (Object) customData).skyme$getTag();
	}

	public static @Nullable String getSkyblockItemID(ItemStack stack) {
		CompoundTag extraAttributes = getExtraAttributes(stack);
		// A tag without an "id" string yields null through the Optional.
		return extraAttributes == null ? null : extraAttributes.getString("id").orElse(null);
	}

	public static boolean isQuiverArrow(ItemStack stack) {
		CompoundTag extraAttributes = getExtraAttributes(stack);
		// A missing or non-boolean "quiver_arrow" entry counts as false.
		return extraAttributes != null && extraAttributes.getBooleanOr("quiver_arrow", false);
	}

	/**
	 * Returns the first non-blank lore line that contains an enchantment name and numeral. If
	 * there is no lore, or no line matches, it falls back to the custom name, which may itself be
	 * null.
	 */
	public static @Nullable Component getEnchantedBookName(ItemStack stack) {
		if (stack.isEmpty()) {
			return null;
		}

		ItemLore itemLore = stack.get(DataComponents.LORE);
		List<Component> loreLines = itemLore == null ? List.of() : itemLore.lines();

		if (loreLines.isEmpty()) {
			return stack.getCustomName();
		}

		for (Component line : loreLines) {
			String lineString = line.getString();

			if (StringUtil.isBlank(lineString)) {
				continue;
			}

			// find() rather than matches() lets the enchantment appear inside a longer line.
			if (ENCHANTMENT_PATTERN.matcher(lineString).find()) {
				return line;
			}
		}

		return stack.getCustomName();
	}

	/**
	 * Strips a dark gray quantity suffix (e.g. "x10") from an item name {@link Component}, removing the
	 * trailing space of the preceding sibling while keeping its style and children. Falls back to the
	 * unmodified component if the suffix cannot be matched.
	 */
	public static @Nullable Component stripQuantitySuffix(@Nullable Component component) {
		if (component == null) {
			return null;
		}

		List<Component> siblings = component.getSiblings();
		// Needs at least a prefix and a suffix sibling. A name with fewer than two siblings is
		// returned unchanged.
		if (siblings.size() < 2) {
			return component;
		}

		Component prefix = siblings.get(siblings.size() - 2);
		Component suffix = siblings.getLast();
		if (!(suffix.getContents() instanceof PlainTextContents suffixContents)) {
			return component;
		}

		if (!QUANTITY_PATTERN.matcher(suffixContents.text()).matches()) {
			return component;
		}

		TextColor suffixColor = suffix.getStyle().getColor();
		// Only the RGB values are compared, so any colour with the dark gray value passes.
		if (suffixColor == null || suffixColor.getValue() != TextColor.DARK_GRAY.getValue()) {
			return component;
		}

		if (!(prefix.getContents() instanceof PlainTextContents prefixContents)) {
			return component;
		}

		String prefixText = prefixContents.text();
		// The prefix must end in the space that separates the name from the count. With siblings
		// "Diamond " and "x10", this check passes.
		if (!prefixText.endsWith(" ")) {
			return component;
		}

		// The edits below go through the copy's sibling list.
		MutableComponent copy = component.copy();
		List<Component> copySiblings = copy.getSiblings();
		copySiblings.removeLast();
		// Continuing the example, "Diamond " becomes "Diamond", and the prefix's style is kept.
		MutableComponent strippedPrefix = Component.literal(prefixText.substring(0, prefixText.length() - 1))
				.withStyle(prefix.getStyle());
		// The old prefix's children are appended again so that nested text is not lost.
		prefix.getSiblings().forEach(strippedPrefix::append);
		// After removeLast, the last slot is the old prefix's position, and the stripped prefix
		// goes there.
		copySiblings.set(copySiblings.size() - 1, strippedPrefix);
		return copy;
	}
}
