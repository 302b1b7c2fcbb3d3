package dev.altevo.skyme.features.materials;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One craft's worth of materials plus coins, and the thing that can be pinned: the tracker
 * identifies it by {@link #key}.
 */
public record MaterialsPlan(
    String title,
    String productName,
    String productId,
    int outputs,
    List<Item> items,
    double coins,
    String coinsTo,
    String note,
    String source
) {
    public record Item(
        String apiId,
        String name,
        String search,
        long amount,
        double each,
        String market // "bazaar" or an auction market; used when the id has no live price
    ) {
        /**
         * The stored price and market are used only when the live quote has no market, each is
         * positive and market is non-empty. Any market other than "bazaar" maps to AUCTION, and
         * the fallback is never short-listed.
         */
        Material.Quote quote(long need) {
            Material.Quote now = Material.quote(apiId, need);
            if (now.market() == Material.Market.NONE && each > 0 && !market.isEmpty()) {
                return new Material.Quote(
                    market.equals("bazaar") ? Material.Market.BAZAAR : Material.Market.AUCTION,
                    each,
                    false
                );
            }
            return now;
        }
    }

    /** name → cumulative need, merged across line items with the same name. */
    Map<String, Double> needsByName() {
        Map<String, Double> needs = new LinkedHashMap<>();
        for (Item item : items) {
            needs.merge(item.name, (double) item.amount, Double::sum);
        }
        return needs;
    }

    /**
     * A plan needs a non-blank title, positive outputs, non-negative coins, and at least one item
     * or some coins. Every item must have a positive amount.
     */
    boolean valid() {
        if (title == null || title.isBlank() || productName == null || productId == null
            || items == null || coinsTo == null || note == null || source == null
        ) return false;
        for (Item item : items) {
            if (item == null || item.apiId == null || item.name == null || item.search == null
                || item.market == null || item.amount <= 0) return false;
        }
        return outputs > 0 && coins >= 0 && (!items.isEmpty() || coins > 0);
    }

    /**
     * Plans with the same product id and title share one key, and so one pin.
     */
    String key() {
        return "plan|" + productId + "|" + title;
    }
}
