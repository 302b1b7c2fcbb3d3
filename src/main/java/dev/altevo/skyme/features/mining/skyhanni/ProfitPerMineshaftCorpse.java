/*
 * Listens to CorpseLoot and, with the setting on, prices each reward at its bazaar instant-sell
 * price times its amount. It sums these, subtracts the key's instant-buy price and prints the
 * result in chat.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import net.minecraft.network.chat.Component;

/** After a corpse is looted, one chat line with what the loot is worth, less the key it took. */
public final class ProfitPerMineshaftCorpse {
    private ProfitPerMineshaftCorpse() {}

    static void init() {
        CorpseLoot.onLooted((type, loots, won) -> {
            if (!ShMining.config().profitPerCorpseLoot) return;
            double total = 0;
            for (CorpseLoot.Loot loot : loots) {
                String id = CombatUtils.internalNameFromItemName(MiscText.removeColor(loot.name()));
                // Rewards with no item id add nothing.
                if (id != null) total += CombatUtils.price(id, CombatConfig.PriceSource.BAZAAR_INSTANT_SELL) * loot.amount();
            }
            // A type with no key subtracts nothing; e.g. loot worth 50,000 with a 20,000 key shows
            // 30,000.
            double key = type.key == null ? 0 : CombatUtils.price(type.key, CombatConfig.PriceSource.BAZAAR_INSTANT_BUY);
            double profit = total - key;
            // Gold for zero or more, red for a loss.
            SkyMe.message(Component.literal(type.displayName + " Corpse §7profit: " + (profit >= 0 ? "§6" : "§c")
                    + MiscText.shortFormat(profit) + " coins"));
        });
    }
}
