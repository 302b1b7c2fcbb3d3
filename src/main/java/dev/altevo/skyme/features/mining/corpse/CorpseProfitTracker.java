/*
 * Reports the profit of each corpse looted this session. It listens to CorpseLoot.onLooted and
 * prices each loot entry at bazaar instant-sell times its amount. When the corpse type has a key,
 * the key's instant-buy price is subtracted. The result is added to static running totals, and one
 * grey chat line gives the corpse, its value, the session total and the count. No method of this
 * class clears the totals.
 */
package dev.altevo.skyme.features.mining.corpse;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.mining.skyhanni.CorpseLoot;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Adds up what the corpses of this session gave, less their keys, and says so after each one. */
public final class CorpseProfitTracker {
    private static double session = 0;
    private static int corpses = 0;

    private CorpseProfitTracker() {}

    public static void init() {
        CorpseLoot.onLooted((type, loots, won) -> {
            if (!MiningUtil.config().glacite.enableCorpseProfitTracker) return;
            double value = 0;
            for (CorpseLoot.Loot loot : loots) {
                // Loot whose colour-stripped name maps to no internal id adds nothing to the
                // value.
                String id = CombatUtils.internalNameFromItemName(MiscText.removeColor(loot.name()));
                if (id != null) value += CombatUtils.price(id, CombatConfig.PriceSource.BAZAAR_INSTANT_SELL) * loot.amount();
            }
            // A corpse type whose key is null costs nothing to open.
            if (type.key != null) value -= CombatUtils.price(type.key, CombatConfig.PriceSource.BAZAAR_INSTANT_BUY);
            // The value can be negative when the key costs more than the loot sells for, and that
            // lowers the running total.
            session += value;
            corpses++;
            SkyMe.message(Component.translatable("skyme.mining.corpseProfit.line", type.displayName,
                    MiscText.shortFormat(value), MiscText.shortFormat(session), corpses).withStyle(ChatFormatting.GRAY));
        });
    }
}
