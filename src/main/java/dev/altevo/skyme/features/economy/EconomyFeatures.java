/*
 * Starts each economy sub-feature and tells PriceService which price sources are needed. Each
 * demand predicate re-reads Skyblock state and the config whenever it is evaluated, so toggling a
 * feature changes demand without re-registering. onBackgroundDrawn runs the sack and market guard
 * overlays inside one try block, so a runtime failure is logged instead of escaping into screen
 * rendering.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class EconomyFeatures {

    private EconomyFeatures() {
    }

    public static void init() {
        CopyUnderbidPrice.init();
        SackDisplay.init();
        MarketGuard.init();
        MarketGuardLock.init();
        TradeGuard.init();
        LowestBinWatch.init();
        // Each price source is only requested while a feature that needs it is enabled.
        PriceService.addDemand(PriceService.Source.BAZAAR, () -> active() && (config().copyUnderbidPrice || config().marketGuard.enabled || config().tradeGuard.enabled));
        // Same condition as the bazaar source: underbid copying and both guards use bazaar prices
        // and lowest BINs.
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, () -> active() && (config().copyUnderbidPrice || config().marketGuard.enabled || config().tradeGuard.enabled));
        // Only the two guards use the three-day average; underbid copying does not keep it
        // requested.
        PriceService.addDemand(PriceService.Source.THREE_DAY_AVERAGE, () -> active() && (config().marketGuard.enabled || config().tradeGuard.enabled));
        // NPC prices are requested only for the trade guard.
        PriceService.addDemand(PriceService.Source.NPC, () -> active() && config().tradeGuard.enabled);
    }

    static AuctionBazaarConfig config() {
        return SkyMeConfigManager.get().auctionBazaar;
    }

    static boolean active() {
        return SkyblockState.skyblockFeaturesActive();
    }

    public static void onBackgroundDrawn(GuiGraphicsExtractor extractor, AbstractContainerScreen<?> screen) {
        // SackDisplay runs first; if it throws, the MarketGuard overlay is skipped for that frame.
        try {
            SackDisplay.onBackgroundDrawn(extractor, screen);
            MarketGuard.onBackgroundDrawn(extractor, screen);
        } catch (RuntimeException exception) {
            SkyMe.LOGGER.error("[SkyMe] Economy slot highlight failed", exception);
        }
    }
}
