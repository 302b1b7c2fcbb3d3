/*
 * Groups auction house, bazaar, sack, market-guard and tool settings into nested option classes
 * whose field initializers act as the defaults. fillNulls repairs a loaded instance. Missing
 * sections and missing enum choices come from a fresh default instance. Search histories are
 * recreated if absent and stripped of null elements. Several numeric settings are clamped into
 * fixed ranges. It returns the same object it was given, or new defaults for null, so callers
 * should use its return value.
 */
package dev.altevo.skyme.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AuctionBazaarConfig {
        /**
         * Every section starts as a new object, so a freshly built config has no null sections;
         * fillNulls restores that state after deserialization.
         */
        public FancyAuctionHouse fancyAuctionHouse = new FancyAuctionHouse();
        public DealHighlights dealHighlights = new DealHighlights();
        public SearchOverlay searchOverlay = new SearchOverlay();
        public Bazaar bazaar = new Bazaar();
        public BazaarQuickQuantities bazaarQuickQuantities = new BazaarQuickQuantities();
        public boolean copyUnderbidPrice = true;
        public boolean lowestBinWatch = true;
        public SackDisplay sackDisplay = new SackDisplay();
        public MarketGuard marketGuard = new MarketGuard();
        public TradeGuard tradeGuard = new TradeGuard();
        public Tools tools = new Tools();
        public FlipTracker flipTracker = new FlipTracker();

        /**
         * Holds only primitive booleans, so fillNulls needs to check just the section reference.
         */
        public static class FlipTracker {
            public boolean enabled = true;
            public boolean flippingMode = false;
            public boolean panel = true;
            public boolean stats = true;
            public boolean doneMessages = false;
            public boolean investments = true;
            public boolean bids = true;
            public boolean steps = true;
            public boolean stepMessages = false;
        }
        public Materials materials = new Materials();


        public static class FancyAuctionHouse {
            public boolean enabled = true;
            public boolean highlightCheapBIN = true;
            public boolean highlightSortUntilLowest = true;
        }

        public static class DealHighlights {
            public boolean bestPrice = true;
            public boolean rainbowDeals = true;
            public int dealThresholdPercent = 50;
            public long minMarketValue = 1_000_000L;
            public int opacityPercent = 20;
        }

        public static class SearchOverlay {
            public boolean enableBazaar = true;
            public boolean enableAuctionHouse = true;
            public boolean enableMuseum = true;
            public boolean keepPreviousSearches = true;
            /**
             * fillNulls clamps both of these to 0..5. For example, 8 becomes 5 and -1 becomes 0.
             */
            public int maxSuggestions = 3;
            public int historyLength = 3;

            public boolean enableCommands = true;
            public boolean commandAutocomplete = true;

            /**
             * fillNulls replaces a null list with an empty one and removes null elements. It does
             * not trim a list to historyLength.
             */
            public List<String> bazaarHistory = new ArrayList<>();
            public List<String> auctionHistory = new ArrayList<>();
            public List<String> museumHistory = new ArrayList<>();
        }


        public static class Bazaar {
            public boolean orderHelper = true;
            public boolean orderTotals = true;
            public boolean claimAlerts = true;
            public boolean outbidAlerts = true;
            public boolean cancelDetails = true;
        }

        public static class BazaarQuickQuantities {
            public boolean enabled = false;
            public boolean closeSignOnUse = false;
            public boolean craftSuggestions = true;
            public boolean shardSuggestions = true;
            /**
             * fillNulls does not check or clamp these quantities.
             */
            public int slot1Quantity = 28;
            public int slot2Quantity = 2240;
            public int slot3Quantity = 256;
        }

        public static class Tools {
            /**
             * fillNulls does not clamp any numeric field in Tools; only a null snipeButton is
             * reset.
             */
            public int bazaarFlipper = 0;
            public long capital = 0;
            public int quickForge = 0;

            public long snipeMinProfit = 1_000_000;
            public boolean snipeAlerts = false;
            public SnipeButton snipeButton = SnipeButton.SEARCH;
            public boolean snipeGlow = true;
            public boolean priceAlertChat = false;

            public long minionBudget = 50_000_000;
            public int minionSlots = 10;

            public enum SnipeButton { SEARCH, SELLER, AUCTION }
        }

        public static class Materials {
            public boolean recipePanel = true;
            public boolean pinnedList = true;
            public boolean bazaarAmountCopy = false;
            public boolean recentBazaar = true;
            public boolean bookRecipeFinder = true;
            public boolean bookRecipeChat = false;
            public boolean instaFillWarning = true;
            public boolean manageAuctionsTint = true;
        }


        public static class SackDisplay {
            public boolean enabled = true;
            public boolean highlightFull = true;
            public NumberFormat numberFormat = NumberFormat.FORMATTED;
            public SortingType sortingType = SortingType.DESC_STORED;
            /**
             * fillNulls clamps this to 1..200. For example, 0 becomes 1 and 500 becomes 200.
             */
            public int itemToShow = 15;
            public boolean showEmpty = true;
            public boolean showPrice = true;
            public PriceFormat priceFormat = PriceFormat.FORMATTED;
            /**
             * Uses the PriceSource enum declared in CombatConfig rather than one of its own.
             */
            public CombatConfig.PriceSource priceSource = CombatConfig.PriceSource.BAZAAR_INSTANT_BUY;
            public enum NumberFormat { DEFAULT, FORMATTED, UNFORMATTED }
            public enum SortingType { DESC_STORED, ASC_STORED, DESC_PRICE, ASC_PRICE }
            public enum PriceFormat { FORMATTED, UNFORMATTED }
        }


        public static class MarketGuard {
            public boolean enabled = true;
            /**
             * fillNulls clamps overbiddingThreshold to 100..200 and underbiddingThreshold to
             * 0..100. For example, 90 becomes 100 and 250 becomes 200. After loading, the
             * overbidding value is therefore never below the underbidding value.
             */
            public int overbiddingThreshold = 120;
            public int underbiddingThreshold = 80;
            public long absoluteThreshold = 10_000L;
            public PriceBasis marketPriceBasis = PriceBasis.LOWEST_BIN;
            public boolean priceHud = true;
            public boolean blockLowSales = false;
            public enum PriceBasis { LOWEST_BIN, MEDIAN, FAVOURABLE }
        }


        public static class TradeGuard {
            public boolean enabled = true;
        }



        /**
         * A null argument returns new defaults. Otherwise the argument is mutated in place and
         * returned. Sections copied from the local defaults instance are not shared with anything
         * else, because that instance is discarded.
         */
        public static AuctionBazaarConfig fillNulls(AuctionBazaarConfig config) {
            AuctionBazaarConfig defaults = new AuctionBazaarConfig();
            if (config == null) {
                return defaults;
            }

            if (config.fancyAuctionHouse == null) {
                config.fancyAuctionHouse = defaults.fancyAuctionHouse;
            }

            if (config.dealHighlights == null) {
                config.dealHighlights = defaults.dealHighlights;
            }

            if (config.searchOverlay == null) {
                config.searchOverlay = defaults.searchOverlay;
            }

            // These checks read config.searchOverlay, so they must run after the section null
            // check above; otherwise a missing section would throw a NullPointerException here.
            if (config.searchOverlay.bazaarHistory == null) {
                config.searchOverlay.bazaarHistory = new ArrayList<>();
            }

            if (config.searchOverlay.auctionHistory == null) {
                config.searchOverlay.auctionHistory = new ArrayList<>();
            }

            if (config.searchOverlay.museumHistory == null) {
                config.searchOverlay.museumHistory = new ArrayList<>();
            }

            // Removing nulls ensures that code iterating a history never sees a null entry.
            config.searchOverlay.bazaarHistory.removeIf(Objects::isNull);
            config.searchOverlay.auctionHistory.removeIf(Objects::isNull);
            config.searchOverlay.museumHistory.removeIf(Objects::isNull);
            // Math.clamp keeps values in the given range; an out-of-range saved value is
            // overwritten rather than rejected.
            config.searchOverlay.maxSuggestions = Math.clamp(config.searchOverlay.maxSuggestions, 0, 5);
            config.searchOverlay.historyLength = Math.clamp(config.searchOverlay.historyLength, 0, 5);

            // Bazaar, BazaarQuickQuantities, TradeGuard, FlipTracker and Materials contain only
            // primitive fields, so replacing a null section is the only repair they need.
            if (config.bazaar == null) {
                config.bazaar = defaults.bazaar;
            }
            if (config.bazaarQuickQuantities == null) {
                config.bazaarQuickQuantities = defaults.bazaarQuickQuantities;
            }
            if (config.sackDisplay == null) {
                config.sackDisplay = defaults.sackDisplay;
            }
            // These enum checks must follow the section check above. A section just taken from
            // defaults already has its enums set, so the checks only change sections that came
            // from loaded data.
            if (config.sackDisplay.numberFormat == null) {
                config.sackDisplay.numberFormat = defaults.sackDisplay.numberFormat;
            }
            if (config.sackDisplay.sortingType == null) {
                config.sackDisplay.sortingType = defaults.sackDisplay.sortingType;
            }
            if (config.sackDisplay.priceFormat == null) {
                config.sackDisplay.priceFormat = defaults.sackDisplay.priceFormat;
            }
            if (config.sackDisplay.priceSource == null) {
                config.sackDisplay.priceSource = defaults.sackDisplay.priceSource;
            }
            config.sackDisplay.itemToShow = Math.clamp(config.sackDisplay.itemToShow, 1, 200);
            if (config.marketGuard == null) {
                config.marketGuard = defaults.marketGuard;
            }
            // A null price basis falls back to LOWEST_BIN, the default instance's value.
            if (config.marketGuard.marketPriceBasis == null) {
                config.marketGuard.marketPriceBasis = defaults.marketGuard.marketPriceBasis;
            }
            config.marketGuard.overbiddingThreshold = Math.clamp(config.marketGuard.overbiddingThreshold, 100, 200);
            config.marketGuard.underbiddingThreshold = Math.clamp(config.marketGuard.underbiddingThreshold, 0, 100);
            if (config.tradeGuard == null) {
                config.tradeGuard = defaults.tradeGuard;
            }
            if (config.tools == null) {
                config.tools = defaults.tools;
            }
            // A null snipeButton falls back to SEARCH, taken from the default Tools instance.
            if (config.tools.snipeButton == null) {
                config.tools.snipeButton = defaults.tools.snipeButton;
            }
            if (config.flipTracker == null) {
                config.flipTracker = defaults.flipTracker;
            }
            // This is the last section check. Every section field of config is non-null when the
            // method returns.
            if (config.materials == null) {
                config.materials = defaults.materials;
            }
            return config;
        }
    }
