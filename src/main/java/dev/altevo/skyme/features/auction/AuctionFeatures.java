/*
 * Starts each auction and bazaar subsystem, then registers a demand predicate with the price
 * service for each of three price sources. Each predicate is a lambda that re-reads the current
 * config through config(), so changing a setting changes which sources are wanted without
 * registering again. Small private helpers group the toggles that several predicates share.
 */
package dev.altevo.skyme.features.auction;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.searchoverlay.AuctionBazaarAutocomplete;
import dev.altevo.skyme.features.auction.searchoverlay.SearchOverManager;
import dev.altevo.skyme.features.economy.EconomyFeatures;
import dev.altevo.skyme.util.price.PriceService;

/**
 * Wires the auction-and-bazaar feature group on the client: item indexing, deal
 * highlighting, bazaar order totals and alerts, and the search overlay with
 * autocomplete.
 *
 * <p>Also registers demand for the {@link PriceService} sources the enabled
 * toggles consume.
 */
public final class AuctionFeatures {

    private AuctionFeatures() {
    }

    public static void init() {
        SkyblockItemIndex.init();
        DealHighlighter.init();
        BazaarOrderTotals.init();
        BazaarOrderAlerts.init();
        SearchOverManager.init();
        AuctionBazaarAutocomplete.init();
        EconomyFeatures.init();

        // Lowest-BIN prices are wanted only while rainbow deal highlighting is on.
        PriceService.addDemand(PriceService.Source.LOWEST_BINS,
                () -> dealsOn(config()));
        // Cheap-BIN highlighting counts only when the fancy auction house is also enabled.
        PriceService.addDemand(PriceService.Source.THREE_DAY_AVERAGE,
                () -> dealsOn(config()) || cheapBinOn(config())
                        || config().searchOverlay.enableAuctionHouse || searchCommandsOn(config()));
        // The bazaar order helper and the bazaar overlay add to the shared deal and search-command
        // triggers.
        PriceService.addDemand(PriceService.Source.BAZAAR,
                () -> dealsOn(config()) || config().bazaar.orderHelper
                        || config().searchOverlay.enableBazaar || searchCommandsOn(config()));
    }

    private static AuctionBazaarConfig config() {
        return SkyMeConfigManager.get().auctionBazaar;
    }

    private static boolean dealsOn(AuctionBazaarConfig config) {
        return config.dealHighlights.rainbowDeals;
    }

    /**
     * Either toggle alone pulls in both average and bazaar prices.
     */
    private static boolean searchCommandsOn(AuctionBazaarConfig config) {
        return config.searchOverlay.enableCommands || config.searchOverlay.commandAutocomplete;
    }

    private static boolean cheapBinOn(AuctionBazaarConfig config) {
        return config.fancyAuctionHouse.enabled && config.fancyAuctionHouse.highlightCheapBIN;
    }
}
