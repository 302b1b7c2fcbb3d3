/*
 * Turns a ShInvConfig into the twelve YACL option groups of the inventory settings. groups reads
 * its config argument only for each option's default value. Every getter and setter lambda calls
 * supplier.get() afresh, so edits land on whatever config object the supplier returns at that
 * moment rather than on the one passed in. The helpers bool, color and number each build one
 * option from a key suffix: they prefix it with KEY to form the translatable name, and append
 * ".@Tooltip" to form its description. Both the config argument and every supplier result need
 * non-null nested groups, which ShInvConfig.fillNulls provides.
 */
package dev.altevo.skyme.features.shinventory;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.DoubleFieldControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class ShInvOptions {
    /**
     * Shared prefix for every translation key built here, group names included. For example, group
     * key "reforge" becomes "skyme.config.shInventory.reforge", and its tooltip becomes
     * "skyme.config.shInventory.reforge.@Tooltip". Changing the prefix means renaming every
     * matching language entry.
     */
    private static final String KEY = "skyme.config.shInventory.";

    /**
     * Private, so the class serves only as a holder of static builders.
     */
    private ShInvOptions() {
    }

    /**
     * Builds all groups in one pass and returns them in a fixed order in an immutable List.of.
     * config supplies binding defaults only. If config and supplier.get() are different objects,
     * the options read and write the supplier's values while their defaults come from config. A
     * config whose nested groups are null throws at the first dereference, such as
     * config.auctions.highlightAuctions.
     */
    public static List<OptionGroup> groups(ShInvConfig config, Supplier<ShInvConfig> supplier) {
        // The only group built without collapsed(true), so it is left at YACL's default state. Its
        // nine toggles bind flat ShInvConfig fields.
        OptionGroup general = OptionGroup.createBuilder().name(Component.translatable(KEY + "general"))
                .description(OptionDescription.of(Component.translatable(KEY + "general.@Tooltip")))
                .option(bool("highlightWidgets", config.highlightWidgets, () -> supplier.get().highlightWidgets, v -> supplier.get().highlightWidgets = v))
                .option(bool("stonkOfStonkPrice", config.stonkOfStonkPrice, () -> supplier.get().stonkOfStonkPrice, v -> supplier.get().stonkOfStonkPrice = v))
                .option(bool("ministerInCalendar", config.ministerInCalendar, () -> supplier.get().ministerInCalendar, v -> supplier.get().ministerInCalendar = v))
                .option(bool("oringoPetInCalendar", config.oringoPetInCalendar, () -> supplier.get().oringoPetInCalendar, v -> supplier.get().oringoPetInCalendar = v))
                .option(bool("hexAsColorInLore", config.hexAsColorInLore, () -> supplier.get().hexAsColorInLore, v -> supplier.get().hexAsColorInLore = v))
                .option(bool("essenceShopHelper", config.essenceShopHelper, () -> supplier.get().essenceShopHelper, v -> supplier.get().essenceShopHelper = v))
                .option(bool("middleClickFix", config.middleClickFix, () -> supplier.get().middleClickFix, v -> supplier.get().middleClickFix = v))
                .option(bool("museumCategoryHighlight", config.museumCategoryHighlight, () -> supplier.get().museumCategoryHighlight, v -> supplier.get().museumCategoryHighlight = v))
                .option(bool("superCraftGfs", config.superCraftGfs, () -> supplier.get().superCraftGfs, v -> supplier.get().superCraftGfs = v))
                .build();

        // Alias used only to read defaults. The lambdas still go through
        // supplier.get().skyblockGuide, so they follow the current config instead of holding this
        // build-time object.
        ShInvConfig.SkyblockGuide skyblockGuide = config.skyblockGuide;
        // Eleven toggles, one per SkyblockGuide field, each keyed as "skyblockGuide.<field>" so
        // the key matches the field path.
        OptionGroup skyblockGuideGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "skyblockGuide"))
                .description(OptionDescription.of(Component.translatable(KEY + "skyblockGuide.@Tooltip")))
                .collapsed(true)
                .option(bool("skyblockGuide.menuGuide", skyblockGuide.menuGuide, () -> supplier.get().skyblockGuide.menuGuide, v -> supplier.get().skyblockGuide.menuGuide = v))
                .option(bool("skyblockGuide.missingTasks", skyblockGuide.missingTasks, () -> supplier.get().skyblockGuide.missingTasks, v -> supplier.get().skyblockGuide.missingTasks = v))
                .option(bool("skyblockGuide.powerStone", skyblockGuide.powerStone, () -> supplier.get().skyblockGuide.powerStone, v -> supplier.get().skyblockGuide.powerStone = v))
                .option(bool("skyblockGuide.collectionGuide", skyblockGuide.collectionGuide, () -> supplier.get().skyblockGuide.collectionGuide, v -> supplier.get().skyblockGuide.collectionGuide = v))
                .option(bool("skyblockGuide.abiphoneGuide", skyblockGuide.abiphoneGuide, () -> supplier.get().skyblockGuide.abiphoneGuide, v -> supplier.get().skyblockGuide.abiphoneGuide = v))
                .option(bool("skyblockGuide.minionGuide", skyblockGuide.minionGuide, () -> supplier.get().skyblockGuide.minionGuide, v -> supplier.get().skyblockGuide.minionGuide = v))
                .option(bool("skyblockGuide.essenceGuide", skyblockGuide.essenceGuide, () -> supplier.get().skyblockGuide.essenceGuide, v -> supplier.get().skyblockGuide.essenceGuide = v))
                .option(bool("skyblockGuide.consumableGuide", skyblockGuide.consumableGuide, () -> supplier.get().skyblockGuide.consumableGuide, v -> supplier.get().skyblockGuide.consumableGuide = v))
                .option(bool("skyblockGuide.jacobGuide", skyblockGuide.jacobGuide, () -> supplier.get().skyblockGuide.jacobGuide, v -> supplier.get().skyblockGuide.jacobGuide = v))
                .option(bool("skyblockGuide.storyGuide", skyblockGuide.storyGuide, () -> supplier.get().skyblockGuide.storyGuide, v -> supplier.get().skyblockGuide.storyGuide = v))
                .option(bool("skyblockGuide.oneTimeCompletion", skyblockGuide.oneTimeCompletion, () -> supplier.get().skyblockGuide.oneTimeCompletion, v -> supplier.get().skyblockGuide.oneTimeCompletion = v))
                .build();

        // One group covering two config sections: auction keys start with "auctions." and bazaar
        // keys with "bazaar.", both under the group key "auctionBazaar". The two colours go
        // through color, which converts the stored ARGB int to a java.awt.Color and back.
        OptionGroup auctionBazaar = OptionGroup.createBuilder().name(Component.translatable(KEY + "auctionBazaar"))
                .description(OptionDescription.of(Component.translatable(KEY + "auctionBazaar.@Tooltip")))
                .collapsed(true)
                .option(bool("auctions.highlightAuctions", config.auctions.highlightAuctions, () -> supplier.get().auctions.highlightAuctions, v -> supplier.get().auctions.highlightAuctions = v))
                .option(color("auctions.soldColor", config.auctions.soldColor, () -> supplier.get().auctions.soldColor, v -> supplier.get().auctions.soldColor = v))
                .option(color("auctions.expiredColor", config.auctions.expiredColor, () -> supplier.get().auctions.expiredColor, v -> supplier.get().auctions.expiredColor = v))
                .option(bool("bazaar.purchaseHelper", config.bazaar.purchaseHelper, () -> supplier.get().bazaar.purchaseHelper, v -> supplier.get().bazaar.purchaseHelper = v))
                .option(bool("bazaar.craftMaterialsFromBazaar", config.bazaar.craftMaterialsFromBazaar, () -> supplier.get().bazaar.craftMaterialsFromBazaar, v -> supplier.get().bazaar.craftMaterialsFromBazaar = v))
                .build();

        ShInvConfig.Superpairs superpairs = config.superpairs;
        // The four colour options sit between the highlight toggle and the two remaining toggles.
        // Each keeps its 0x80 alpha, because color enables alpha editing and stores getRGB, which
        // includes the alpha byte.
        OptionGroup superpairsGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "superpairs"))
                .description(OptionDescription.of(Component.translatable(KEY + "superpairs.@Tooltip")))
                .collapsed(true)
                .option(bool("superpairs.highlightPairs", superpairs.highlightPairs, () -> supplier.get().superpairs.highlightPairs, v -> supplier.get().superpairs.highlightPairs = v))
                .option(color("superpairs.collectedColor", superpairs.collectedColor, () -> supplier.get().superpairs.collectedColor, v -> supplier.get().superpairs.collectedColor = v))
                .option(color("superpairs.matchedColor", superpairs.matchedColor, () -> supplier.get().superpairs.matchedColor, v -> supplier.get().superpairs.matchedColor = v))
                .option(color("superpairs.seenColor", superpairs.seenColor, () -> supplier.get().superpairs.seenColor, v -> supplier.get().superpairs.seenColor = v))
                .option(color("superpairs.powerupColor", superpairs.powerupColor, () -> supplier.get().superpairs.powerupColor, v -> supplier.get().superpairs.powerupColor = v))
                .option(bool("superpairs.xpOverlay", superpairs.xpOverlay, () -> supplier.get().superpairs.xpOverlay, v -> supplier.get().superpairs.xpOverlay = v))
                .option(bool("superpairs.clickedItemsVisible", superpairs.clickedItemsVisible, () -> supplier.get().superpairs.clickedItemsVisible, v -> supplier.get().superpairs.clickedItemsVisible = v))
                .build();

        ShInvConfig.TiaRelay tiaRelay = config.tiaRelay;
        // Four toggles bound to TiaRelay. allWaypoints is the only one whose default is off.
        OptionGroup tiaRelayGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "tiaRelay"))
                .description(OptionDescription.of(Component.translatable(KEY + "tiaRelay.@Tooltip")))
                .collapsed(true)
                .option(bool("tiaRelay.soundHelper", tiaRelay.soundHelper, () -> supplier.get().tiaRelay.soundHelper, v -> supplier.get().tiaRelay.soundHelper = v))
                .option(bool("tiaRelay.nextWaypoint", tiaRelay.nextWaypoint, () -> supplier.get().tiaRelay.nextWaypoint, v -> supplier.get().tiaRelay.nextWaypoint = v))
                .option(bool("tiaRelay.allWaypoints", tiaRelay.allWaypoints, () -> supplier.get().tiaRelay.allWaypoints, v -> supplier.get().tiaRelay.allWaypoints = v))
                .option(bool("tiaRelay.tiaRelayMute", tiaRelay.tiaRelayMute, () -> supplier.get().tiaRelay.tiaRelayMute, v -> supplier.get().tiaRelay.tiaRelayMute = v))
                .build();

        ShInvConfig.Reforge reforge = config.reforge;
        // Besides the five Reforge toggles, this group holds a volume option from
        // SkyMeSoundOptions for SkyMeSound.REFORGE_HELPER, placed fourth after
        // blockNonBasicReforge. Its binding does not go through supplier or this config.
        OptionGroup reforgeGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "reforge"))
                .description(OptionDescription.of(Component.translatable(KEY + "reforge.@Tooltip")))
                .collapsed(true)
                .option(bool("reforge.enabled", reforge.enabled, () -> supplier.get().reforge.enabled, v -> supplier.get().reforge.enabled = v))
                .option(bool("reforge.reforgeStonesOnlyHex", reforge.reforgeStonesOnlyHex, () -> supplier.get().reforge.reforgeStonesOnlyHex, v -> supplier.get().reforge.reforgeStonesOnlyHex = v))
                .option(bool("reforge.blockNonBasicReforge", reforge.blockNonBasicReforge, () -> supplier.get().reforge.blockNonBasicReforge, v -> supplier.get().reforge.blockNonBasicReforge = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.REFORGE_HELPER))
                .option(bool("reforge.showDiff", reforge.showDiff, () -> supplier.get().reforge.showDiff, v -> supplier.get().reforge.showDiff = v))
                .option(bool("reforge.hideChat", reforge.hideChat, () -> supplier.get().reforge.hideChat, v -> supplier.get().reforge.hideChat = v))
                .build();

        // This local holds the OptionGroup, not the config section. Its toggles read
        // config.chickenHead directly for defaults.
        OptionGroup chickenHead = OptionGroup.createBuilder().name(Component.translatable(KEY + "chickenHead"))
                .description(OptionDescription.of(Component.translatable(KEY + "chickenHead.@Tooltip")))
                .collapsed(true)
                .option(bool("chickenHead.displayTimer", config.chickenHead.displayTimer, () -> supplier.get().chickenHead.displayTimer, v -> supplier.get().chickenHead.displayTimer = v))
                .option(bool("chickenHead.hideChat", config.chickenHead.hideChat, () -> supplier.get().chickenHead.hideChat, v -> supplier.get().chickenHead.hideChat = v))
                .build();

        ShInvConfig.LoadoutHighlighting loadout = config.loadoutHighlighting;
        // Two toggles and one opaque colour (alpha 0xFF) for LoadoutHighlighting.
        OptionGroup loadoutGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "loadoutHighlighting"))
                .description(OptionDescription.of(Component.translatable(KEY + "loadoutHighlighting.@Tooltip")))
                .collapsed(true)
                .option(bool("loadoutHighlighting.enabled", loadout.enabled, () -> supplier.get().loadoutHighlighting.enabled, v -> supplier.get().loadoutHighlighting.enabled = v))
                .option(bool("loadoutHighlighting.currentlyEquipped", loadout.currentlyEquipped, () -> supplier.get().loadoutHighlighting.currentlyEquipped, v -> supplier.get().loadoutHighlighting.currentlyEquipped = v))
                .option(color("loadoutHighlighting.equippedColor", loadout.equippedColor, () -> supplier.get().loadoutHighlighting.equippedColor, v -> supplier.get().loadoutHighlighting.equippedColor = v))
                .build();

        ShInvConfig.SuperCraftingWaste waste = config.superCraftingWaste;
        // The volume option for SkyMeSound.SUPER_CRAFTING_WASTE comes second, right after enabled,
        // and like the reforge one does not bind through supplier. The four thresholds use number,
        // so input is limited to at least 0 with no upper limit.
        OptionGroup wasteGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "superCraftingWaste"))
                .description(OptionDescription.of(Component.translatable(KEY + "superCraftingWaste.@Tooltip")))
                .collapsed(true)
                .option(bool("superCraftingWaste.enabled", waste.enabled, () -> supplier.get().superCraftingWaste.enabled, v -> supplier.get().superCraftingWaste.enabled = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.SUPER_CRAFTING_WASTE))
                .option(number("superCraftingWaste.threshold", waste.threshold, () -> supplier.get().superCraftingWaste.threshold, v -> supplier.get().superCraftingWaste.threshold = v))
                .option(number("superCraftingWaste.bulkThreshold", waste.bulkThreshold, () -> supplier.get().superCraftingWaste.bulkThreshold, v -> supplier.get().superCraftingWaste.bulkThreshold = v))
                .option(number("superCraftingWaste.withoutCookieThreshold", waste.withoutCookieThreshold, () -> supplier.get().superCraftingWaste.withoutCookieThreshold, v -> supplier.get().superCraftingWaste.withoutCookieThreshold = v))
                .option(number("superCraftingWaste.withoutCookieBulkThreshold", waste.withoutCookieBulkThreshold, () -> supplier.get().superCraftingWaste.withoutCookieBulkThreshold, v -> supplier.get().superCraftingWaste.withoutCookieBulkThreshold = v))
                .build();

        // Three StatsTuning toggles that read config.statsTuning directly for defaults, without a
        // local alias.
        OptionGroup statsTuning = OptionGroup.createBuilder().name(Component.translatable(KEY + "statsTuning"))
                .description(OptionDescription.of(Component.translatable(KEY + "statsTuning.@Tooltip")))
                .collapsed(true)
                .option(bool("statsTuning.selectedStats", config.statsTuning.selectedStats, () -> supplier.get().statsTuning.selectedStats, v -> supplier.get().statsTuning.selectedStats = v))
                .option(bool("statsTuning.selectedTemplate", config.statsTuning.selectedTemplate, () -> supplier.get().statsTuning.selectedTemplate, v -> supplier.get().statsTuning.selectedTemplate = v))
                .option(bool("statsTuning.templateStats", config.statsTuning.templateStats, () -> supplier.get().statsTuning.templateStats, v -> supplier.get().statsTuning.templateStats = v))
                .build();

        ShInvConfig.JacobContests jacob = config.jacobContests;
        // Four toggles, all defaulting to true.
        OptionGroup jacobGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "jacobContests"))
                .description(OptionDescription.of(Component.translatable(KEY + "jacobContests.@Tooltip")))
                .collapsed(true)
                .option(bool("jacobContests.highlightRewards", jacob.highlightRewards, () -> supplier.get().jacobContests.highlightRewards, v -> supplier.get().jacobContests.highlightRewards = v))
                .option(bool("jacobContests.realTime", jacob.realTime, () -> supplier.get().jacobContests.realTime, v -> supplier.get().jacobContests.realTime = v))
                .option(bool("jacobContests.medalIcon", jacob.medalIcon, () -> supplier.get().jacobContests.medalIcon, v -> supplier.get().jacobContests.medalIcon = v))
                .option(bool("jacobContests.finneganIcon", jacob.finneganIcon, () -> supplier.get().jacobContests.finneganIcon, v -> supplier.get().jacobContests.finneganIcon = v))
                .build();

        // replaceLore is listed before showOverlay, the reverse of the field order in
        // ShInvConfig.PocketSack.
        OptionGroup pocketSackGroup = OptionGroup.createBuilder().name(Component.translatable(KEY + "pocketSack"))
                .description(OptionDescription.of(Component.translatable(KEY + "pocketSack.@Tooltip")))
                .collapsed(true)
                .option(bool("pocketSack.replaceLore", config.pocketSack.replaceLore, () -> supplier.get().pocketSack.replaceLore, v -> supplier.get().pocketSack.replaceLore = v))
                .option(bool("pocketSack.showOverlay", config.pocketSack.showOverlay, () -> supplier.get().pocketSack.showOverlay, v -> supplier.get().pocketSack.showOverlay = v))
                .build();

        // This list sets the order callers receive. A new group must be built above and added
        // here, or it is absent from the result.
        return List.of(general, skyblockGuideGroup, auctionBazaar, superpairsGroup, tiaRelayGroup, reforgeGroup, chickenHead, loadoutGroup, wasteGroup, statsTuning, jacobGroup, pocketSackGroup);
    }

    /**
     * Builds an on/off option. value is the binding default, while getter and setter do the live
     * reads and writes. For example, bool("middleClickFix", true, ...) yields name key
     * "skyme.config.shInventory.middleClickFix" and tooltip key
     * "skyme.config.shInventory.middleClickFix.@Tooltip". coloured(true) asks the YACL boolean
     * controller to tint its on/off text.
     */
    private static Option<Boolean> bool(String key, boolean value, java.util.function.Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(value, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Stores colours as ints but presents them as java.awt.Color. The true flag makes the int read
     * as ARGB, and getRGB writes ARGB back, so alpha survives the round trip. For example,
     * 0x80FFAA00 becomes a Color with alpha 128, red 255, green 170 and blue 0, and getRGB returns
     * 0x80FFAA00 again. Without the flag the alpha byte would be ignored and read as fully opaque.
     * allowAlpha(true) lets the picker edit it.
     */
    private static Option<Color> color(String key, int value, java.util.function.Supplier<Integer> getter, Consumer<Integer> setter) {
        return Option.<Color>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(new Color(value, true), () -> new Color(getter.get(), true), color -> setter.accept(color.getRGB()))
                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                .build();
    }

    /**
     * Builds a free-entry double field with a lower bound of 0.0 and no upper bound. value, getter
     * and setter bind as in bool, with autoboxing between the double fields and Double.
     */
    private static Option<Double> number(String key, double value, java.util.function.Supplier<Double> getter, Consumer<Double> setter) {
        return Option.<Double>createBuilder().name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(value, getter, setter)
                .controller(option -> DoubleFieldControllerBuilder.create(option).min(0.0D))
                .build();
    }
}
