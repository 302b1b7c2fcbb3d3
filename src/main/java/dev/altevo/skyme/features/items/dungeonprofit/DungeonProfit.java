package dev.altevo.skyme.features.items.dungeonprofit;

import dev.altevo.skyme.util.price.PriceService;

/** Entry point for the dungeon profit + Croesus feature; wires its modules into the client. */
public final class DungeonProfit {
    /**
     * Static entry point only; the private constructor keeps it from being instantiated.
     */
    private DungeonProfit() {
    }

    /** Registers every dungeon-profit module. */
    public static void init() {
        DungeonChestCalculator.init();
        // Drop the cached Croesus values when a reroll is recorded so the next view recomputes.
        DungeonChestCalculator.onRerollRecorded(CroesusProfit::markDirty);
        // Re-render the profit overlay whenever a reroll is recorded.
        DungeonChestCalculator.onRerollRecorded(DungeonProfitOverlay::markDirty);
        RewardChestProfit.init();
        CroesusProfit.init();
        DungeonProfitOverlay.init();

        // Start indexing the Hypixel item-name->id map.
        HypixelItemNames.request();

        // Prices changed, so the cached Croesus values are stale.
        PriceService.onUpdate(CroesusProfit::markDirty);
    }
}
