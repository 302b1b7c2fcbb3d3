/*
 * compute runs four passes over AccessoryCatalog. First it maps every id to a family. Then it
 * keeps, per family, the highest-ranked accessory that is not Rift-only and not ignored. Next it
 * finds, per family, the owned member that counts for the most MP. Finally, for each family whose
 * best member isn't owned and would add MP, it builds an Entry priced through PriceService, minus
 * the resale of the owned member. The entries are sorted and summed into a Result; all state lives
 * inside the one call.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.accessories;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import org.jspecify.annotations.Nullable;

/**
 * The accessories a player lacks: per family the best accessory they don't have, what it costs
 * after selling the one it replaces, and the Magical Power it adds, cheapest per MP first.
 */
final class MissingAccessories {

    /** One accessory to get; {@code sold*} describe the family member it replaces, if any. */
    record Entry(String id, String name, SkyblockItemRarity rarity, boolean priced, double price,
                 @Nullable String soldId, @Nullable String soldName, double soldPrice, double netCost,
                 int mpGain, double coinsPerMp, boolean soulbound) {}

    /** The list, what the priced entries cost together, the MP all of them add, and how many lack a price. */
    record Result(List<Entry> entries, double costToMax, int mpToMax, int unpriced) {}

    private MissingAccessories() {
    }

    /** {@code owned} maps each accessory id in the bag to the MP it counts for now. */
    static Result compute(Map<String, Integer> owned) {
        Map<String, AccessoryCatalog.Info> catalog = AccessoryCatalog.accessories();
        // The family each id belongs to: the repo's family data, else the upgrade chain it sits in.
        Map<String, String> chainFamily = new HashMap<>();
        for (Map.Entry<String, List<String>> chain : AccessoryCatalog.upgrades().entrySet()) {
            // A chain's key maps to itself and each of its upgrades maps to that key.
            chainFamily.put(chain.getKey(), chain.getKey());
            for (String id : chain.getValue()) chainFamily.put(id, chain.getKey());
        }

        // The best accessory of each family that can be had outside the Rift.
        Map<String, AccessoryCatalog.Info> best = new HashMap<>();
        for (AccessoryCatalog.Info info : catalog.values()) {
            if (info.riftOnly() || AccessoryCatalog.ignored().contains(info.id())) continue;
            String family = family(info.id(), chainFamily);
            AccessoryCatalog.Info current = best.get(family);
            // On equal rank the first one seen stays, so ties follow the catalog map's iteration
            // order.
            if (current == null || rank(info) > rank(current)) best.put(family, info);
        }

        // What each family already gives, and which of its members gives it.
        Map<String, Integer> ownedMp = new HashMap<>();
        Map<String, String> ownedId = new HashMap<>();
        for (Map.Entry<String, Integer> entry : owned.entrySet()) {
            String family = family(entry.getKey(), chainFamily);
            // Starting from -1 lets an owned entry that counts 0 MP still record its id.
            if (entry.getValue() > ownedMp.getOrDefault(family, -1)) {
                ownedMp.put(family, entry.getValue());
                ownedId.put(family, entry.getKey());
            }
        }

        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, AccessoryCatalog.Info> family : best.entrySet()) {
            AccessoryCatalog.Info info = family.getValue();
            // A family whose best member is already owned has nothing to add.
            if (owned.containsKey(info.id())) continue;
            int have = ownedMp.getOrDefault(family.getKey(), 0);
            // If the best gives 16 MP and the owned member counts 10, the gain is 6; an owned
            // member worth as much or more skips the family.
            int gain = AccessoryCatalog.magicalPower(info.id(), info.rarity()) - have;
            if (gain <= 0) continue;
            OptionalDouble price = PriceService.getItemPrice(info.id(), true, true);
            // Soulbound items and items with no price, or a price of zero, become unpriced entries
            // with cost 0.
            boolean priced = !info.soulbound() && price.isPresent() && price.getAsDouble() > 0;
            String soldId = ownedId.get(family.getKey());
            AccessoryCatalog.Info sold = soldId != null ? AccessoryCatalog.info(soldId) : null;
            // A missing resale price counts as 0, so the full price is charged.
            double soldPrice = soldId != null ? PriceService.getItemPrice(soldId, false, true).orElse(0.0) : 0.0;
            double cost = priced ? price.getAsDouble() : 0.0;
            // The net cost is floored at 0. Buying at 1,000,000 after selling the old member for
            // 300,000 costs 700,000; over a gain of 6 that is about 116,667 coins per MP.
            double net = Math.max(0.0, cost - soldPrice);
            entries.add(new Entry(info.id(), info.name(), info.rarity(), priced, cost, soldId,
                    sold != null ? sold.name() : null, soldPrice, net, gain, priced ? net / gain : 0.0, info.soulbound()));
        }
        // Cheapest MP first; unpriced entries after every priced one, the biggest gain first.
        entries.sort(Comparator.comparing((Entry e) -> !e.priced())
                .thenComparingDouble(e -> e.priced() ? e.coinsPerMp() : -e.mpGain())
                .thenComparing(Entry::id));

        double cost = 0;
        int mp = 0;
        int unpriced = 0;
        for (Entry entry : entries) {
            // mpToMax counts every entry, while costToMax sums only the priced net costs.
            mp += entry.mpGain();
            if (entry.priced()) cost += entry.netCost();
            else unpriced++;
        }
        // List.copyOf gives the caller an unmodifiable list.
        return new Result(List.copyOf(entries), cost, mp, unpriced);
    }

    private static String family(String id, Map<String, String> chainFamily) {
        String family = AccessoryCatalog.family(id);
        // The repo's family wins when it differs from the id; an id that is its own family falls
        // back to its upgrade-chain key, or to itself.
        return family.equals(id) ? chainFamily.getOrDefault(id, id) : family;
    }

    /** Higher is better: the family tier first, then the MP. */
    private static long rank(AccessoryCatalog.Info info) {
        // Multiplying by 1000 makes the tier outweigh the MP: tier 2 with 5 MP ranks 2005 and
        // beats tier 1 with 16 MP at 1016.
        return (long) AccessoryCatalog.tier(info.id()) * 1000 + AccessoryCatalog.magicalPower(info.id(), info.rarity());
    }
}
