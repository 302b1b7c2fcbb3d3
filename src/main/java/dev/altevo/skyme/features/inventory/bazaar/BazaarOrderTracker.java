/*
 * Adds two lines to the tooltip of each BUY or SELL order in the bazaar order menus. addToTooltip
 * reads the ordered amount, the filled count and the unit price from the lore, and shows the units
 * and coins still outstanding. It then looks up the item's current bazaar prices to say whether
 * another order now beats this one.
 */
package dev.altevo.skyme.features.inventory.bazaar;

import dev.altevo.skyme.features.inventory.InvFormatters;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.tooltip.SimpleTooltipAdder;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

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
 * On each bazaar order, the coins still tied up in it and whether its price is still the best one
 * on the bazaar.
 */
public final class BazaarOrderTracker extends SimpleTooltipAdder {
	public static final BazaarOrderTracker INSTANCE = new BazaarOrderTracker();
	private static final Pattern AMOUNT = Pattern.compile("^(?:Order|Offer) amount: (?<amount>[\\d,]+)x$");
	private static final Pattern FILLED = Pattern.compile("^Filled: (?<filled>[\\d,.]+k?)/.*$");
	private static final Pattern PRICE = Pattern.compile("^Price per unit: (?<price>[\\d,.]+) coins$");

	private BazaarOrderTracker() {
		super("^(?:Your|Co-op) Bazaar Orders$", 30);
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().bazaar.orderTracker;
	}

	@Override
	public void addToTooltip(@Nullable Slot hovered, ItemStack stack, List<Component> tooltip) {
		String name = ChatFormatting.stripFormatting(stack.getHoverName().getString());
		// Only order items have a name starting with BUY or SELL, and the prefix also decides
		// which side of the bazaar the order is compared against.
		if (name == null || !(name.startsWith("BUY ") || name.startsWith("SELL "))) return;
		boolean buy = name.startsWith("BUY ");
		// -1 marks the amount and the price as not found; a missing Filled line leaves filled at
		// 0, so the whole amount counts as left.
		long amount = -1;
		double filled = 0;
		double price = -1;
		for (String line : ItemsItemUtils.getLoreStrings(stack)) {
			String plain = line.strip();
			Matcher matcher;
			if ((matcher = AMOUNT.matcher(plain)).matches()) amount = Long.parseLong(matcher.group("amount").replace(",", ""));
			else if ((matcher = FILLED.matcher(plain)).matches()) filled = parse(matcher.group("filled"));
			else if ((matcher = PRICE.matcher(plain)).matches()) price = Double.parseDouble(matcher.group("price").replace(",", ""));
		}
		if (amount < 0 || price < 0) return;
		// E.g. an amount of 640 with Filled 0.5k leaves 140, and at 2.5 coins each the line reads
		// 140 (350 coins); if filled ever exceeds the amount, the clamp shows 0.
		double left = Math.max(0, amount - filled);
		tooltip.add(Component.literal(buy ? "Left to buy: " : "Left to sell: ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(InvFormatters.INTEGER_NUMBERS.format(left) + " (" + InvFormatters.INTEGER_NUMBERS.format(left * price) + " coins)")
						.withStyle(ChatFormatting.GOLD)));
		String id = ItemsItemUtils.getSkyblockApiId(stack);
		PriceService.BazaarProduct product = id.isEmpty() ? null : PriceService.bazaar(id);
		if (product == null) return;
		// A buy order competes with the highest buy order (the instant sell price), a sell offer
		// with the lowest offer (the instant buy price).
		OptionalDouble best = buy ? product.sellPrice() : product.buyPrice();
		if (best.isEmpty()) return;
		// A buy order at 10 against a best buy order of 10.5 is outbid; an equal price is not
		// outbid on either side.
		boolean outbid = buy ? best.getAsDouble() > price : best.getAsDouble() < price;
		tooltip.add(outbid
				? Component.literal("Outbid! Best price: " + InvFormatters.DOUBLE_NUMBERS.format(best.getAsDouble())).withStyle(ChatFormatting.RED)
				: Component.literal("Best price on the bazaar").withStyle(ChatFormatting.GREEN));
	}

	/**
	 * Turns a Filled count such as "1,200" or "1.5k" into 1200 or 1500; only a trailing k is
	 * scaled.
	 */
	private static double parse(String number) {
		boolean thousands = number.endsWith("k");
		double value = Double.parseDouble(number.replace(",", "").replace("k", ""));
		return thousands ? value * 1000 : value;
	}
}
