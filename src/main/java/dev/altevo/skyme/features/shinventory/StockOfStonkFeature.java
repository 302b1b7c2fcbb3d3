/*
 * Adds price lines to the tooltip of an item whose name contains "Stonk": the bid divided by the
 * number of stonks, and, when the bazaar has a price, that price and the profit over all the
 * stonks. The bid comes from the first Cost, Top Bid or Your bid lore line and the count from the
 * first "Stonk x" or "Stonks x" line, and nothing is added unless both are found.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * On a Stock of Stonks bid, the coins per stonk at the current bid and what the stonks sell for on
 * the bazaar.
 */
final class StockOfStonkFeature {
	private static final Pattern COST = Pattern.compile("^(?:Cost|Top Bid|Your bid): (?<coins>[\\d,]+) Coins.*$");
	private static final Pattern AMOUNT = Pattern.compile("^.*Stonks? x(?<amount>[\\d,]+).*$");

	private StockOfStonkFeature() {
	}

	static void onTooltip(ItemStack stack, List<Component> lines) {
		if (!ShInventory.config().stonkOfStonkPrice || !stack.getHoverName().getString().contains("Stonk")) return;
		List<String> lore = MiscItems.cleanLore(stack);
		Matcher cost = ShInvUtil.firstMatcher(COST, lore);
		Matcher amount = ShInvUtil.firstMatcher(AMOUNT, lore);
		if (cost == null || amount == null) return;
		double coins = Double.parseDouble(cost.group("coins").replace(",", ""));
		int stonks = Integer.parseInt(amount.group("amount").replace(",", ""));
		// A zero count would divide by zero, so nothing is added.
		if (stonks <= 0) return;
		// Example: a 5,000,000 coin bid for 2,000 stonks gives 2,500 each, and a bazaar price of
		// 3,000 then gives a profit of (3,000 − 2,500) × 2,000 = 1,000,000, shown green, while a
		// negative profit is shown red.
		double each = coins / stonks;
		double market = ShInvUtil.price("STOCK_OF_STONKS", false);
		lines.add(Component.literal("§7Per stonk: §6" + ShInvUtil.shortCoins(each)));
		if (market > 0) {
			double profit = (market - each) * stonks;
			lines.add(Component.literal("§7Sells for: §6" + ShInvUtil.shortCoins(market) + " §7each, profit " + (profit >= 0 ? "§a" : "§c") + ShInvUtil.shortCoins(profit)));
		}
	}
}
