/*
 * Builds the YACL settings category for auction house and bazaar features, turning fields of the
 * auctionBazaar config section into on-screen options grouped by feature. The one public entry
 * point, create, takes a defaults config and a current config. Values read from the defaults
 * become each option's reset value, while getter and setter lambdas read and write the current
 * config's section. Four private helpers build the repeated option shapes: toggle, toggle with an
 * extra note, enum picker and numbered quantity field. Sliders, long fields and enum pickers that
 * need tooltips are built inline, and every label and tooltip is a translation key starting with
 * skyme.config.auctionBazaar.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.LongFieldControllerBuilder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Holds no state of its own; it only groups create and its helpers. Every option it builds
 * captures the config objects passed to create rather than any field of this class.
 */
public final class AuctionBazaarCategory {
    /**
     * Prefix with a trailing dot, so KEY + "bazaar.orderHelper" yields
     * skyme.config.auctionBazaar.bazaar.orderHelper. The helpers append ".@Tooltip" to the same
     * suffix for the description key, so each toggle needs two translation entries, and enum
     * pickers also need one entry per constant. The category's own name uses the prefix without
     * the dot. The onlyForwards note spells out its full key instead of using KEY.
     */
    private static final String KEY = "skyme.config.auctionBazaar.";

    /**
     * Private so the class cannot be instantiated; everything is reached through the static create
     * method.
     */
    private AuctionBazaarCategory() {}

    /**
     * Values from defaults are read once, while the category is built, and become each option's
     * reset value; current is the object the options read from and write to. Groups appear in the
     * order they are added to the builder, and options in the order of their option calls, so
     * reordering the chain reorders the screen. Nothing in this method assigns to current; writes
     * happen only when YACL invokes an option's setter lambda.
     */
    public static ConfigCategory create(SkyMeConfig defaults, SkyMeConfig current) {
        // Each dAb field is evaluated immediately and passed as a value (booleans, numbers and
        // enum constants). A change made to the defaults object after create returns therefore
        // does not alter the reset values of options that are already built.
        AuctionBazaarConfig dAb = defaults.auctionBazaar;
        // cAb is captured by every getter and setter lambda, so each option is tied to this
        // particular section object. If current.auctionBazaar were later replaced by a new object,
        // options already built would keep reading and writing the old one; building the category
        // again picks up the new one. In the marketGuard group, three options bind to fields
        // outside cAb.marketGuard: cAb.tradeGuard.enabled, cAb.copyUnderbidPrice and
        // cAb.lowestBinWatch. Grouping on screen therefore does not follow the config nesting.
        AuctionBazaarConfig cAb = current.auctionBazaar;
        // Booleans go through bool or forwardsClicks, and numeric options are built inline.
        // Integer sliders keep to their range and step: dealThresholdPercent moves from 5 to 95 in
        // fives, so a stored 30 is shown as "30%" while the field holds the bare 30.
        // overbiddingThreshold spans 100 to 200 and underbiddingThreshold spans 0 to 100. Long
        // options use a text field with only a lower bound of 0, so minMarketValue,
        // absoluteThreshold, snipeMinProfit, capital and minionBudget have no upper limit besides
        // the range of long. The PriceBasis and SnipeButton pickers repeat enumOption's key scheme
        // inline and, unlike enumOption, carry a tooltip.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.config.auctionBazaar"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "fancyAuctionHouse"))
                        .option(forwardsClicks("fancyAuctionHouse.enabled", dAb.fancyAuctionHouse.enabled,
                                () -> cAb.fancyAuctionHouse.enabled, v -> cAb.fancyAuctionHouse.enabled = v))
                        .option(bool("fancyAuctionHouse.highlightCheapBIN", dAb.fancyAuctionHouse.highlightCheapBIN,
                                () -> cAb.fancyAuctionHouse.highlightCheapBIN, v -> cAb.fancyAuctionHouse.highlightCheapBIN = v))
                        .option(bool("fancyAuctionHouse.highlightSortUntilLowest", dAb.fancyAuctionHouse.highlightSortUntilLowest,
                                () -> cAb.fancyAuctionHouse.highlightSortUntilLowest, v -> cAb.fancyAuctionHouse.highlightSortUntilLowest = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "dealHighlights"))
                        .description(OptionDescription.of(Component.translatable(KEY + "dealHighlights.@Tooltip")))
                        .option(bool("dealHighlights.bestPrice", dAb.dealHighlights.bestPrice,
                                () -> cAb.dealHighlights.bestPrice, v -> cAb.dealHighlights.bestPrice = v))
                        .option(bool("dealHighlights.rainbowDeals", dAb.dealHighlights.rainbowDeals,
                                () -> cAb.dealHighlights.rainbowDeals, v -> cAb.dealHighlights.rainbowDeals = v))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "dealHighlights.dealThresholdPercent"))
                                .description(OptionDescription.of(Component.translatable(KEY + "dealHighlights.dealThresholdPercent.@Tooltip")))
                                .binding(dAb.dealHighlights.dealThresholdPercent, () -> cAb.dealHighlights.dealThresholdPercent,
                                        v -> cAb.dealHighlights.dealThresholdPercent = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(5, 95).step(5)
                                        .formatValue(v -> Component.literal(v + "%")))
                                .build())
                        .option(Option.<Long>createBuilder()
                                .name(Component.translatable(KEY + "dealHighlights.minMarketValue"))
                                .description(OptionDescription.of(Component.translatable(KEY + "dealHighlights.minMarketValue.@Tooltip")))
                                .binding(dAb.dealHighlights.minMarketValue, () -> cAb.dealHighlights.minMarketValue,
                                        v -> cAb.dealHighlights.minMarketValue = v)
                                .controller(opt -> LongFieldControllerBuilder.create(opt).min(0L))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "dealHighlights.opacityPercent"))
                                .description(OptionDescription.of(Component.translatable(KEY + "dealHighlights.opacityPercent.@Tooltip")))
                                .binding(dAb.dealHighlights.opacityPercent, () -> cAb.dealHighlights.opacityPercent,
                                        v -> cAb.dealHighlights.opacityPercent = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(5, 100).step(5)
                                        .formatValue(v -> Component.literal(v + "%")))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "searchOverlay"))
                        .option(bool("searchOverlay.enableAuctionHouse", dAb.searchOverlay.enableAuctionHouse,
                                () -> cAb.searchOverlay.enableAuctionHouse, v -> cAb.searchOverlay.enableAuctionHouse = v))
                        .option(bool("searchOverlay.enableBazaar", dAb.searchOverlay.enableBazaar,
                                () -> cAb.searchOverlay.enableBazaar, v -> cAb.searchOverlay.enableBazaar = v))
                        .option(bool("searchOverlay.enableMuseum", dAb.searchOverlay.enableMuseum,
                                () -> cAb.searchOverlay.enableMuseum, v -> cAb.searchOverlay.enableMuseum = v))
                        .option(bool("searchOverlay.keepPreviousSearches", dAb.searchOverlay.keepPreviousSearches,
                                () -> cAb.searchOverlay.keepPreviousSearches, v -> cAb.searchOverlay.keepPreviousSearches = v))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "searchOverlay.maxSuggestions"))
                                .description(OptionDescription.of(Component.translatable(KEY + "searchOverlay.maxSuggestions.@Tooltip")))
                                .binding(dAb.searchOverlay.maxSuggestions, () -> cAb.searchOverlay.maxSuggestions,
                                        v -> cAb.searchOverlay.maxSuggestions = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 5).step(1))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "searchOverlay.historyLength"))
                                .description(OptionDescription.of(Component.translatable(KEY + "searchOverlay.historyLength.@Tooltip")))
                                .binding(dAb.searchOverlay.historyLength, () -> cAb.searchOverlay.historyLength,
                                        v -> cAb.searchOverlay.historyLength = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 5).step(1))
                                .build())
                        .option(bool("searchOverlay.enableCommands", dAb.searchOverlay.enableCommands,
                                () -> cAb.searchOverlay.enableCommands, v -> cAb.searchOverlay.enableCommands = v))
                        .option(bool("searchOverlay.commandAutocomplete", dAb.searchOverlay.commandAutocomplete,
                                () -> cAb.searchOverlay.commandAutocomplete, v -> cAb.searchOverlay.commandAutocomplete = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "bazaar"))
                        .option(bool("bazaar.orderHelper", dAb.bazaar.orderHelper,
                                () -> cAb.bazaar.orderHelper, v -> cAb.bazaar.orderHelper = v))
                        .option(bool("bazaar.orderTotals", dAb.bazaar.orderTotals,
                                () -> cAb.bazaar.orderTotals, v -> cAb.bazaar.orderTotals = v))
                        .option(bool("bazaar.claimAlerts", dAb.bazaar.claimAlerts,
                                () -> cAb.bazaar.claimAlerts, v -> cAb.bazaar.claimAlerts = v))
                        .option(bool("bazaar.cancelDetails", dAb.bazaar.cancelDetails,
                                () -> cAb.bazaar.cancelDetails, v -> cAb.bazaar.cancelDetails = v))
                        .option(bool("bazaar.outbidAlerts", dAb.bazaar.outbidAlerts,
                                () -> cAb.bazaar.outbidAlerts, v -> cAb.bazaar.outbidAlerts = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "bazaarQuickQuantities"))
                        .option(bool("bazaarQuickQuantities.enabled", dAb.bazaarQuickQuantities.enabled,
                                () -> cAb.bazaarQuickQuantities.enabled, v -> cAb.bazaarQuickQuantities.enabled = v))
                        .option(bool("bazaarQuickQuantities.closeSignOnUse", dAb.bazaarQuickQuantities.closeSignOnUse,
                                () -> cAb.bazaarQuickQuantities.closeSignOnUse, v -> cAb.bazaarQuickQuantities.closeSignOnUse = v))
                        .option(bool("bazaarQuickQuantities.craftSuggestions", dAb.bazaarQuickQuantities.craftSuggestions,
                                () -> cAb.bazaarQuickQuantities.craftSuggestions, v -> cAb.bazaarQuickQuantities.craftSuggestions = v))
                        .option(bool("bazaarQuickQuantities.shardSuggestions", dAb.bazaarQuickQuantities.shardSuggestions,
                                () -> cAb.bazaarQuickQuantities.shardSuggestions, v -> cAb.bazaarQuickQuantities.shardSuggestions = v))
                        .option(quantity(1, dAb.bazaarQuickQuantities.slot1Quantity,
                                () -> cAb.bazaarQuickQuantities.slot1Quantity, v -> cAb.bazaarQuickQuantities.slot1Quantity = v))
                        .option(quantity(2, dAb.bazaarQuickQuantities.slot2Quantity,
                                () -> cAb.bazaarQuickQuantities.slot2Quantity, v -> cAb.bazaarQuickQuantities.slot2Quantity = v))
                        .option(quantity(3, dAb.bazaarQuickQuantities.slot3Quantity,
                                () -> cAb.bazaarQuickQuantities.slot3Quantity, v -> cAb.bazaarQuickQuantities.slot3Quantity = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "marketGuard"))
                        .description(OptionDescription.of(Component.translatable(KEY + "marketGuard.@Tooltip")))
                        .option(bool("marketGuard.enabled", dAb.marketGuard.enabled, () -> cAb.marketGuard.enabled, v -> cAb.marketGuard.enabled = v))
                        .option(bool("marketGuard.priceHud", dAb.marketGuard.priceHud, () -> cAb.marketGuard.priceHud, v -> cAb.marketGuard.priceHud = v))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "marketGuard.overbiddingThreshold"))
                                .description(OptionDescription.of(Component.translatable(KEY + "marketGuard.overbiddingThreshold.@Tooltip")))
                                .binding(dAb.marketGuard.overbiddingThreshold, () -> cAb.marketGuard.overbiddingThreshold,
                                        v -> cAb.marketGuard.overbiddingThreshold = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(100, 200).step(5)
                                        .formatValue(v -> Component.literal(v + "%")))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "marketGuard.underbiddingThreshold"))
                                .description(OptionDescription.of(Component.translatable(KEY + "marketGuard.underbiddingThreshold.@Tooltip")))
                                .binding(dAb.marketGuard.underbiddingThreshold, () -> cAb.marketGuard.underbiddingThreshold,
                                        v -> cAb.marketGuard.underbiddingThreshold = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 100).step(5)
                                        .formatValue(v -> Component.literal(v + "%")))
                                .build())
                        .option(Option.<Long>createBuilder()
                                .name(Component.translatable(KEY + "marketGuard.absoluteThreshold"))
                                .description(OptionDescription.of(Component.translatable(KEY + "marketGuard.absoluteThreshold.@Tooltip")))
                                .binding(dAb.marketGuard.absoluteThreshold, () -> cAb.marketGuard.absoluteThreshold,
                                        v -> cAb.marketGuard.absoluteThreshold = v)
                                .controller(opt -> LongFieldControllerBuilder.create(opt).min(0L))
                                .build())
                        .option(Option.<AuctionBazaarConfig.MarketGuard.PriceBasis>createBuilder()
                                .name(Component.translatable(KEY + "marketGuard.marketPriceBasis"))
                                .description(OptionDescription.of(Component.translatable(KEY + "marketGuard.marketPriceBasis.@Tooltip")))
                                .binding(dAb.marketGuard.marketPriceBasis, () -> cAb.marketGuard.marketPriceBasis,
                                        v -> cAb.marketGuard.marketPriceBasis = v)
                                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(AuctionBazaarConfig.MarketGuard.PriceBasis.class)
                                        .formatValue(v -> Component.translatable(KEY + "marketGuard.marketPriceBasis." + v.name())))
                                .build())
                        .option(bool("tradeGuard.enabled", dAb.tradeGuard.enabled, () -> cAb.tradeGuard.enabled, v -> cAb.tradeGuard.enabled = v))
                        .option(bool("copyUnderbidPrice", dAb.copyUnderbidPrice, () -> cAb.copyUnderbidPrice, v -> cAb.copyUnderbidPrice = v))
                        .option(bool("lowestBinWatch", dAb.lowestBinWatch, () -> cAb.lowestBinWatch, v -> cAb.lowestBinWatch = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "materials"))
                        .description(OptionDescription.of(Component.translatable(KEY + "materials.@Tooltip")))
                        .option(bool("materials.recipePanel", dAb.materials.recipePanel, () -> cAb.materials.recipePanel, v -> cAb.materials.recipePanel = v))
                        .option(bool("materials.pinnedList", dAb.materials.pinnedList, () -> cAb.materials.pinnedList, v -> cAb.materials.pinnedList = v))
                        .option(bool("materials.bazaarAmountCopy", dAb.materials.bazaarAmountCopy, () -> cAb.materials.bazaarAmountCopy, v -> cAb.materials.bazaarAmountCopy = v))
                        .option(bool("materials.recentBazaar", dAb.materials.recentBazaar, () -> cAb.materials.recentBazaar, v -> cAb.materials.recentBazaar = v))
                        .option(bool("materials.bookRecipeFinder", dAb.materials.bookRecipeFinder, () -> cAb.materials.bookRecipeFinder, v -> cAb.materials.bookRecipeFinder = v))
                        .option(bool("materials.bookRecipeChat", dAb.materials.bookRecipeChat, () -> cAb.materials.bookRecipeChat, v -> cAb.materials.bookRecipeChat = v))
                        .option(bool("materials.instaFillWarning", dAb.materials.instaFillWarning, () -> cAb.materials.instaFillWarning, v -> cAb.materials.instaFillWarning = v))
                        .option(bool("materials.manageAuctionsTint", dAb.materials.manageAuctionsTint, () -> cAb.materials.manageAuctionsTint, v -> cAb.materials.manageAuctionsTint = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "sackDisplay"))
                        .option(bool("sackDisplay.enabled", dAb.sackDisplay.enabled, () -> cAb.sackDisplay.enabled, v -> cAb.sackDisplay.enabled = v))
                        .option(bool("sackDisplay.highlightFull", dAb.sackDisplay.highlightFull, () -> cAb.sackDisplay.highlightFull, v -> cAb.sackDisplay.highlightFull = v))
                        .option(bool("sackDisplay.showEmpty", dAb.sackDisplay.showEmpty, () -> cAb.sackDisplay.showEmpty, v -> cAb.sackDisplay.showEmpty = v))
                        .option(bool("sackDisplay.showPrice", dAb.sackDisplay.showPrice, () -> cAb.sackDisplay.showPrice, v -> cAb.sackDisplay.showPrice = v))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "sackDisplay.itemToShow"))
                                .description(OptionDescription.of(Component.translatable(KEY + "sackDisplay.itemToShow.@Tooltip")))
                                .binding(dAb.sackDisplay.itemToShow, () -> cAb.sackDisplay.itemToShow,
                                        v -> cAb.sackDisplay.itemToShow = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(1, 100).step(1))
                                .build())
                        .option(enumOption("sackDisplay.sortingType", AuctionBazaarConfig.SackDisplay.SortingType.class, dAb.sackDisplay.sortingType,
                                () -> cAb.sackDisplay.sortingType, v -> cAb.sackDisplay.sortingType = v))
                        .option(enumOption("sackDisplay.numberFormat", AuctionBazaarConfig.SackDisplay.NumberFormat.class, dAb.sackDisplay.numberFormat,
                                () -> cAb.sackDisplay.numberFormat, v -> cAb.sackDisplay.numberFormat = v))
                        .option(enumOption("sackDisplay.priceSource", CombatConfig.PriceSource.class, dAb.sackDisplay.priceSource,
                                () -> cAb.sackDisplay.priceSource, v -> cAb.sackDisplay.priceSource = v))
                        .option(enumOption("sackDisplay.priceFormat", AuctionBazaarConfig.SackDisplay.PriceFormat.class, dAb.sackDisplay.priceFormat,
                                () -> cAb.sackDisplay.priceFormat, v -> cAb.sackDisplay.priceFormat = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "tools"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tools.@Tooltip")))
                        .option(bool("tools.snipeAlerts", dAb.tools.snipeAlerts, () -> cAb.tools.snipeAlerts, v -> cAb.tools.snipeAlerts = v))
                        .option(Option.<Long>createBuilder()
                                .name(Component.translatable(KEY + "tools.snipeMinProfit"))
                                .description(OptionDescription.of(Component.translatable(KEY + "tools.snipeMinProfit.@Tooltip")))
                                .binding(dAb.tools.snipeMinProfit, () -> cAb.tools.snipeMinProfit, v -> cAb.tools.snipeMinProfit = v)
                                .controller(opt -> LongFieldControllerBuilder.create(opt).min(0L))
                                .build())
                        .option(Option.<AuctionBazaarConfig.Tools.SnipeButton>createBuilder()
                                .name(Component.translatable(KEY + "tools.snipeButton"))
                                .description(OptionDescription.of(Component.translatable(KEY + "tools.snipeButton.@Tooltip")))
                                .binding(dAb.tools.snipeButton, () -> cAb.tools.snipeButton, v -> cAb.tools.snipeButton = v)
                                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(AuctionBazaarConfig.Tools.SnipeButton.class)
                                        .formatValue(v -> Component.translatable(KEY + "tools.snipeButton." + v.name())))
                                .build())
                        .option(bool("tools.snipeGlow", dAb.tools.snipeGlow, () -> cAb.tools.snipeGlow, v -> cAb.tools.snipeGlow = v))
                        .option(bool("tools.priceAlertChat", dAb.tools.priceAlertChat, () -> cAb.tools.priceAlertChat, v -> cAb.tools.priceAlertChat = v))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "tools.bazaarFlipper"))
                                .description(OptionDescription.of(Component.translatable(KEY + "tools.bazaarFlipper.@Tooltip")))
                                .binding(dAb.tools.bazaarFlipper, () -> cAb.tools.bazaarFlipper, v -> cAb.tools.bazaarFlipper = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 2).step(1))
                                .build())
                        .option(Option.<Long>createBuilder()
                                .name(Component.translatable(KEY + "tools.capital"))
                                .description(OptionDescription.of(Component.translatable(KEY + "tools.capital.@Tooltip")))
                                .binding(dAb.tools.capital, () -> cAb.tools.capital, v -> cAb.tools.capital = v)
                                .controller(opt -> LongFieldControllerBuilder.create(opt).min(0L))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "tools.quickForge"))
                                .description(OptionDescription.of(Component.translatable(KEY + "tools.quickForge.@Tooltip")))
                                .binding(dAb.tools.quickForge, () -> cAb.tools.quickForge, v -> cAb.tools.quickForge = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 20).step(1))
                                .build())
                        .option(Option.<Long>createBuilder()
                                .name(Component.translatable(KEY + "tools.minionBudget"))
                                .description(OptionDescription.of(Component.translatable(KEY + "tools.minionBudget.@Tooltip")))
                                .binding(dAb.tools.minionBudget, () -> cAb.tools.minionBudget, v -> cAb.tools.minionBudget = v)
                                .controller(opt -> LongFieldControllerBuilder.create(opt).min(0L))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable(KEY + "tools.minionSlots"))
                                .description(OptionDescription.of(Component.translatable(KEY + "tools.minionSlots.@Tooltip")))
                                .binding(dAb.tools.minionSlots, () -> cAb.tools.minionSlots, v -> cAb.tools.minionSlots = v)
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(1, 32).step(1))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "flipTracker"))
                        .description(OptionDescription.of(Component.translatable(KEY + "flipTracker.@Tooltip")))
                        .option(bool("flipTracker.enabled", dAb.flipTracker.enabled, () -> cAb.flipTracker.enabled, v -> cAb.flipTracker.enabled = v))
                        .option(bool("flipTracker.flippingMode", dAb.flipTracker.flippingMode, () -> cAb.flipTracker.flippingMode, v -> cAb.flipTracker.flippingMode = v))
                        .option(bool("flipTracker.panel", dAb.flipTracker.panel, () -> cAb.flipTracker.panel, v -> cAb.flipTracker.panel = v))
                        .option(bool("flipTracker.stats", dAb.flipTracker.stats, () -> cAb.flipTracker.stats, v -> cAb.flipTracker.stats = v))
                        .option(bool("flipTracker.doneMessages", dAb.flipTracker.doneMessages, () -> cAb.flipTracker.doneMessages, v -> cAb.flipTracker.doneMessages = v))
                        .option(bool("flipTracker.investments", dAb.flipTracker.investments, () -> cAb.flipTracker.investments, v -> cAb.flipTracker.investments = v))
                        .option(bool("flipTracker.bids", dAb.flipTracker.bids, () -> cAb.flipTracker.bids, v -> cAb.flipTracker.bids = v))
                        .option(bool("flipTracker.steps", dAb.flipTracker.steps, () -> cAb.flipTracker.steps, v -> cAb.flipTracker.steps = v))
                        .option(bool("flipTracker.stepMessages", dAb.flipTracker.stepMessages, () -> cAb.flipTracker.stepMessages, v -> cAb.flipTracker.stepMessages = v))
                        .build())
                .build();
    }

    /**
     * Builds one of the three quick-quantity entries; the call sites pass 1, 2 and 3 together with
     * slot1Quantity, slot2Quantity and slot3Quantity. Unlike bool, it sets no description, so no
     * .@Tooltip key is looked up for these entries. The index affects only the label, and the
     * value flows through get and set. If an index and a field were paired differently at a call
     * site, one slot's value would appear under another slot's number.
     */
    private static Option<Integer> quantity(int index, int defaultValue, Supplier<Integer> get, Consumer<Integer> set) {
        // The label is a single translation key with index as its format argument. For example,
        // quantity(2, ...) renders skyme.config.auctionBazaar.bazaarQuickQuantities.slotQuantity
        // with 2 filled in, so the three slots share one translation entry. The integer field is
        // limited to 1 to 71680, so zero and negative quantities are outside its range.
        return Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + "bazaarQuickQuantities.slotQuantity", index))
                .binding(defaultValue, get, set)
                .controller(opt -> IntegerFieldControllerBuilder.create(opt).range(1, 71680))
                .build();
    }

    /**
     * Generic enum picker shared by the four sackDisplay enum options. type supplies the constants
     * the controller offers; it has to be passed in as a Class object because Java erases E at run
     * time. The priceSource call passes CombatConfig.PriceSource, so that enum's constants,
     * including any added to it later, also appear in this picker.
     */
    private static <E extends Enum<E>> Option<E> enumOption(String suffix, Class<E> type, E defaultValue,
            Supplier<E> get, Consumer<E> set) {
        // Each constant is displayed through the key KEY + suffix + "." + name(), so a constant's
        // label depends on its Java name, and renaming a constant needs a matching new translation
        // entry. The same suffix builds the option's name key, so name and value keys share a
        // stem, for example sackDisplay.numberFormat followed by a dot and the constant's name. No
        // description is set, so these pickers show no tooltip.
        return Option.<E>createBuilder()
                .name(Component.translatable(KEY + suffix))
                .binding(defaultValue, get, set)
                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(type)
                        .formatValue(v -> Component.translatable(KEY + suffix + "." + v.name())))
                .build();
    }

    /**
     * Standard toggle used for almost every boolean in the category; only
     * fancyAuctionHouse.enabled goes through forwardsClicks instead. The suffix sets both keys:
     * bool("bazaar.claimAlerts", ...) looks up skyme.config.auctionBazaar.bazaar.claimAlerts for
     * the name and the same key plus .@Tooltip for the description.
     */
    private static Option<Boolean> bool(String suffix, boolean defaultValue, Supplier<Boolean> get, Consumer<Boolean> set) {
        // The binding autoboxes the primitive defaultValue to match Option<Boolean>. The
        // controller is a two-state toggle, and coloured(true) asks it to colour the state text.
        // Apart from the description, this builder matches forwardsClicks line for line, so a
        // change to the toggle style here has to be repeated there to keep the two looking the
        // same.
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + suffix))
                .description(OptionDescription.of(Component.translatable(KEY + suffix + ".@Tooltip")))
                .binding(defaultValue, get, set)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    /**
     * Variant of bool used only for fancyAuctionHouse.enabled. It uses the same name key, binding
     * and coloured toggle, but the tooltip carries a second, highlighted line below the option's
     * own text. That extra line comes from a fixed key, so any option built with this helper shows
     * the same note whatever its suffix.
     */
    private static Option<Boolean> forwardsClicks(String suffix, boolean defaultValue, Supplier<Boolean> get, Consumer<Boolean> set) {
        // OptionDescription.of receives two components in order: the option's .@Tooltip text, then
        // a literal newline followed by the onlyForwards text styled yellow. withStyle applies
        // only to the translated component appended after the newline, so the first part of the
        // tooltip keeps its default style. The note key is written out in full rather than as KEY
        // + "onlyForwards". The two strings are currently equal, but changing KEY would leave this
        // key unchanged.
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + suffix))
                .description(OptionDescription.of(
                        Component.translatable(KEY + suffix + ".@Tooltip"),
                        Component.literal("\n").append(Component.translatable("skyme.config.auctionBazaar.onlyForwards").withStyle(ChatFormatting.YELLOW))
                ))
                .binding(defaultValue, get, set)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }
}
