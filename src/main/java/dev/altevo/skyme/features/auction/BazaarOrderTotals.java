/*
 * Adds total-coin lines to bazaar order tooltips. init registers a tooltip callback that checks
 * the config toggle and the Skyblock state, then calls addTotals. addTotals parses the stripped
 * title and the tooltip lines already in the list. It inserts a total line and, when fill progress
 * is known and incomplete, a remaining-amount line, right after the fill line or else after the
 * amount line. coins and compact format figures with grouped digits and k/M/B/T suffixes.
 */
package dev.altevo.skyme.features.auction;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BazaarOrderTotals {

    private static final Pattern ITEM_NAME = Pattern.compile("^(?<type>BUY|SELL) .+$");
    private static final Pattern AMOUNT = Pattern.compile("(?:Order|Offer) amount: (?<amount>[\\d,]+)x");
    private static final Pattern FILLED = Pattern.compile("Filled: (?<filled>[\\d,.]+k?)/[\\d,.]+k? .*");
    private static final Pattern PRICE_PER_UNIT = Pattern.compile("Price per unit: (?<price>[\\d,.]+) coins");

    private BazaarOrderTotals() {
    }

    public static void init() {
        // Any exception from parsing is caught and logged here, so it never leaves the tooltip
        // callback.
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            try {
                if (!SkyMeConfigManager.get().auctionBazaar.bazaar.orderTotals
                        || !SkyblockState.skyblockFeaturesActive()) return;
                addTotals(stack, lines);
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Bazaar order totals failed", e);
            }
        });
    }

    public static void addTotals(ItemStack stack, List<Component> lines) {
        if (stack.isEmpty()) return;
        String title = ChatFormatting.stripFormatting(stack.getHoverName().getString()).trim();
        Matcher titleMatcher = ITEM_NAME.matcher(title);
        if (!titleMatcher.matches()) return;
        boolean buyOrder = titleMatcher.group("type").equals("BUY");

        // A value of -1 means not found yet. Each field then keeps its first match.
        long amount = -1;
        double filled = -1;
        double pricePerUnit = -1;
        int insertAt = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = ChatFormatting.stripFormatting(lines.get(i).getString()).trim();
            Matcher m;
            if (amount < 0 && (m = AMOUNT.matcher(line)).matches()) {
                amount = Long.parseLong(m.group("amount").replace(",", ""));
                if (insertAt < 0) insertAt = i; // fallback when there is no "Filled:" line
            } else if (filled < 0 && (m = FILLED.matcher(line)).matches()) {
                filled = number(m.group("filled"));
                // This is set unconditionally, so the Filled line takes over from the amount line
                // as the insertion point even when it comes later.
                insertAt = i;
            } else if (pricePerUnit < 0 && (m = PRICE_PER_UNIT.matcher(line)).matches()) {
                pricePerUnit = Double.parseDouble(m.group("price").replace(",", ""));
            }
        }
        // Nothing is added when the amount is missing or zero, the price is missing, or there is
        // no line to insert after.
        if (amount <= 0 || pricePerUnit < 0 || insertAt < 0) return;

        List<Component> added = new ArrayList<>();
        // For example, 640x at 12.5 coins totals 8,000 coins. Buy orders label this as cost and
        // sell offers as value.
        added.add(Component.literal("§7" + (buyOrder ? "Total cost: " : "Total value: ")
                + coins(amount * pricePerUnit)));
        // With 1,000x and "Filled: 250/1k", filled is 250 and left is 750. A fill above the amount
        // clamps to 0. Without a Filled line, left is the whole amount but no extra line is shown.
        long left = filled < 0 ? amount : Math.max(0, amount - Math.round(filled));
        if (filled >= 0 && left > 0) {
            added.add(Component.literal("§7" + (buyOrder ? "Left to buy: " : "Left to sell: ")
                    + "§a" + String.format(Locale.ENGLISH, "%,d", left) + "x §7→ " + coins(left * pricePerUnit)));
        }
        // The list is changed in place. The new lines go directly below the chosen line, in order.
        lines.addAll(insertAt + 1, added);
    }

    /** A progress figure: plain, or k-suffixed for thousands. */
    private static double number(String value) {
        // For example, "1.5k" gives 1500 and "1,250" gives 1250.
        value = value.replace(",", "");
        return value.endsWith("k")
                ? Double.parseDouble(value.substring(0, value.length() - 1)) * 1000
                : Double.parseDouble(value);
    }

    /** Gold exact coins, plus a dim compact suffix from 1000 up. */
    static String coins(double value) {
        String result = "§6" + String.format(Locale.ENGLISH, "%,.0f", value) + " coins";
        // For example, 8000 gives "§68,000 coins §8(8k)", while values below 1000 get no compact
        // suffix.
        return value < 1000 ? result : result + " §8(" + compact(value) + ")";
    }

    /** Compact figure without the coins unit. */
    public static String compactCoins(double value) {
        return value < 1000 ? String.format(Locale.ENGLISH, "%,.0f", value) : compact(value);
    }

    /**
     * This divides by 1000 until the value is below 1000 or the T suffix is reached. Callers pass
     * only values of at least 1000, so i ends at 0 or more. For example, 1,234,567 becomes 1.2M,
     * 250,000 becomes 250k, and 2,000 gives "2.0", trimmed to 2k.
     */
    private static String compact(double value) {
        String[] suffixes = {"k", "M", "B", "T"};
        int i = -1;
        while (value >= 1000 && i < suffixes.length - 1) {
            value /= 1000;
            i++;
        }
        String formatted = String.format(Locale.ENGLISH, value >= 100 ? "%.0f" : "%.1f", value);
        if (formatted.endsWith(".0")) formatted = formatted.substring(0, formatted.length() - 2);
        return formatted + suffixes[i];
    }
}
