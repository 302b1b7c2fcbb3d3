/*
 * Works in shop screens whose title is "Community Shop" or starts with "Bits Shop". For each item
 * that shows a bits cost in its lore and has a known price, it works out how many coins each bit
 * buys. coinsPerBit feeds both the tooltip line and the slot highlights, so an item gets either
 * both or neither. getColors sorts the priced slots by that value and marks the top three in
 * green.
 */
package dev.altevo.skyme.features.inventory.tooltip;

import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.InvFormatters;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In the Community Shop, shows how many coins each bit buys for every item sold for bits, and marks
 * the best three offers.
 */
public final class BitsHelper extends SimpleContainerSolver implements TooltipAdder {
	public static final BitsHelper INSTANCE = new BitsHelper();
	/**
	 * Matches a whole lore line such as "4,000 Bits" and captures the digits along with their
	 * commas.
	 */
	private static final Pattern BITS = Pattern.compile("^(?<bits>[\\d,]+) Bits$");

	private BitsHelper() {
		super("^(?:Community Shop|Bits Shop.*)$");
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().bitsHelper;
	}

	@Override
	public int getPriority() {
		return 10;
	}

	/** Coins per bit for an item sold for bits, or empty. */
	static OptionalDouble coinsPerBit(ItemStack stack) {
		String id = ItemsItemUtils.getSkyblockApiId(stack);
		// Items with no SkyBlock API id can't be priced.
		if (id.isEmpty()) return OptionalDouble.empty();
		long bits = 0;
		for (String line : ItemsItemUtils.getLoreStrings(stack)) {
			Matcher matcher = BITS.matcher(line.strip());
			// Each matching line overwrites bits, so the last match wins.
			if (matcher.matches()) bits = Long.parseLong(matcher.group("bits").replace(",", ""));
		}
		if (bits <= 0) return OptionalDouble.empty();
		OptionalDouble price = PriceService.getItemPrice(id);
		// The price times the stack size, divided by the bits cost. A price of 2,000,000 for a
		// single item costing 4,000 bits gives 500. A zero or missing bits cost already returned
		// empty above, so this never divides by zero.
		return price.isEmpty() ? OptionalDouble.empty() : OptionalDouble.of(price.getAsDouble() * stack.getCount() / bits);
	}

	@Override
	public void addToTooltip(@Nullable Slot hovered, ItemStack stack, List<Component> tooltip) {
		OptionalDouble perBit = coinsPerBit(stack);
		if (perBit.isEmpty()) return;
		tooltip.add(Component.literal("Coins per bit: ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(InvFormatters.DOUBLE_NUMBERS.format(perBit.getAsDouble())).withStyle(ChatFormatting.AQUA)));
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<Int2ObjectMap.Entry<ItemStack>> priced = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			if (coinsPerBit(entry.getValue()).isPresent()) priced.add(entry);
		}
		// Highest coins per bit first; every entry here has a value, so the 0 fallback is never
		// used.
		priced.sort((a, b) -> Double.compare(coinsPerBit(b.getValue()).orElse(0), coinsPerBit(a.getValue()).orElse(0)));
		List<ColorHighlight> highlights = new ArrayList<>();
		// When fewer than three slots are priced, only those are marked.
		for (int i = 0; i < Math.min(3, priced.size()); i++) highlights.add(ColorHighlight.green(priced.get(i).getIntKey()));
		return highlights;
	}
}
