/*
 * Builds the YACL settings category for the inventory features. create reads each option's default
 * value from config and binds the option's getter and setter to the edited copy, so the screen
 * shows and changes edited while config only supplies what a reset returns to. Most boolean and
 * color options go through the bool and formatting helpers, which derive both the label and
 * tooltip translation keys from one short key. The slot-text toggles are generated from the adders
 * listed by SlotTextManager, and the shared-inventory groups come from ShInvOptions.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.altevo.skyme.features.inventory.slottext.SlotTextAdder;
import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.shinventory.ShInvOptions;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class InventoryCategory {

    /**
     * Private constructor, because the class only offers static builders.
     */
    private InventoryCategory() {
    }

    /**
     * The sections of both configs are dereferenced while building, so their inventory sections
     * and the nested objects inside them must be non-null, which InventoryConfig.fillNulls
     * provides. The default values are read once, here, so later changes to config do not move the
     * reset targets of an already built category.
     */
    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig edited) {
        InventoryConfig inv = config.inventory;
        // Captured once: every inventory getter and setter below acts on this object, so if
        // edited.inventory is later replaced these options still read and write the old one. The
        // customization options instead read edited.armorCustomization afresh on each call.
        InventoryConfig ei = edited.inventory;

        // Collapsed by default, so the generated list of per-adder switches stays folded until the
        // user opens it.
        OptionGroup.Builder slotTextAdders = OptionGroup.createBuilder()
                .name(Component.translatable("skyme.config.inventory.slotTextAdders"))
                .description(OptionDescription.of(Component.translatable("skyme.config.inventory.slotTextAdders.@Tooltip")))
                .collapsed(true);

        // Holds the ids that already have a switch. HashSet.add returns false for a repeat, so
        // when two adders report the same id only the first gets an option, and both then share
        // the one map entry.
        Set<String> seen = new HashSet<>();
        for (SlotTextAdder adder : SlotTextManager.adders()) {
            var info = adder.getConfigInformation();
            // An adder with no config information gets no switch.
            if (info == null) continue;
            if (!seen.add(info.id())) continue;
            // The reset default is fixed at true rather than read from config. The getter uses
            // getOrDefault(id, true), so an id missing from textEnabled reads as enabled, and the
            // map gains an entry only when the setter stores a value. The label key is
            // info.name(), and the tooltip key is that name plus ".@Tooltip".
            slotTextAdders.option(Option.<Boolean>createBuilder()
                    .name(Component.translatable(info.name()))
                    .description(OptionDescription.of(Component.translatable(info.name() + ".@Tooltip")))
                    .binding(true, () -> ei.slotText.textEnabled.getOrDefault(info.id(), true), b -> ei.slotText.textEnabled.put(info.id(), b))
                    .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                    .build());
        }

        // Options are spelled out in full where they need a non-boolean controller or a label
        // outside the skyme.config.inventory.<key> scheme. The loadout switch, for example, takes
        // its name and description from RiskMarker, and the two customization switches bind to
        // armorCustomization of the root configs rather than the inventory section. The opacity
        // slider runs from 0 to 1 in steps of 0.05, which gives 21 positions. ShInvOptions
        // receives the default shInventory section and a supplier that looks up edited.shInventory
        // when it is called.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.config.inventory"))

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.slotText"))
                        .option(Option.<InventoryConfig.SlotTextMode>createBuilder()
                                .name(Component.translatable("skyme.config.inventory.slotText.mode"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.inventory.slotText.mode.@Tooltip")))
                                .binding(inv.slotText.mode, () -> ei.slotText.mode, v -> ei.slotText.mode = v)
                                .controller(o -> EnumControllerBuilder.create(o).enumClass(InventoryConfig.SlotTextMode.class))
                                .build())
                        .build())
                .group(slotTextAdders.build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.loadouts"))
                        .option(Option.<Boolean>createBuilder()
                                .name(RiskMarker.name("skyme.config.inventory.loadoutKeybinds"))
                                .description(RiskMarker.description("skyme.config.inventory.loadoutKeybinds"))
                                .binding(inv.loadoutKeybinds, () -> ei.loadoutKeybinds, b -> ei.loadoutKeybinds = b)
                                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                                .build())
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.itemBackgrounds"))
                        .option(Option.<InventoryConfig.BackgroundStyle>createBuilder()
                                .name(Component.translatable("skyme.config.inventory.itemBackgrounds.style"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.inventory.itemBackgrounds.style.@Tooltip")))
                                .binding(inv.itemBackgrounds.style, () -> ei.itemBackgrounds.style, v -> ei.itemBackgrounds.style = v)
                                .controller(o -> EnumControllerBuilder.create(o).enumClass(InventoryConfig.BackgroundStyle.class))
                                .build())
                        .option(Option.<Float>createBuilder()
                                .name(Component.translatable("skyme.config.inventory.itemBackgrounds.opacity"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.inventory.itemBackgrounds.opacity.@Tooltip")))
                                .binding(inv.itemBackgrounds.opacity, () -> ei.itemBackgrounds.opacity, v -> ei.itemBackgrounds.opacity = v)
                                .controller(o -> FloatSliderControllerBuilder.create(o).range(0f, 1f).step(0.05f))
                                .build())
                        .option(bool("itemBackgrounds.rarityBackgrounds", inv.itemBackgrounds.rarityBackgrounds, () -> ei.itemBackgrounds.rarityBackgrounds, b -> ei.itemBackgrounds.rarityBackgrounds = b))
                        .option(bool("itemBackgrounds.rarityLegacyColors", inv.itemBackgrounds.rarityLegacyColors, () -> ei.itemBackgrounds.rarityLegacyColors, b -> ei.itemBackgrounds.rarityLegacyColors = b))
                        .option(bool("itemBackgrounds.jacobMedalBackgrounds", inv.itemBackgrounds.jacobMedalBackgrounds, () -> ei.itemBackgrounds.jacobMedalBackgrounds, b -> ei.itemBackgrounds.jacobMedalBackgrounds = b))
                        .option(bool("itemBackgrounds.legacyAttributeBackgrounds", inv.itemBackgrounds.legacyAttributeBackgrounds, () -> ei.itemBackgrounds.legacyAttributeBackgrounds, b -> ei.itemBackgrounds.legacyAttributeBackgrounds = b))
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.search"))
                        .option(Option.<InventoryConfig.SearchState>createBuilder()
                                .name(Component.translatable("skyme.config.inventory.search.enabled"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.inventory.search.enabled.@Tooltip")))
                                .binding(inv.search.enabled, () -> ei.search.enabled, v -> ei.search.enabled = v)
                                .controller(o -> EnumControllerBuilder.create(o).enumClass(InventoryConfig.SearchState.class))
                                .build())
                        .option(bool("search.ctrlK", inv.search.ctrlK, () -> ei.search.ctrlK, b -> ei.search.ctrlK = b))
                        .option(bool("search.clickableText", inv.search.clickableText, () -> ei.search.clickableText, b -> ei.search.clickableText = b))
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.chestValue"))
                        .option(bool("chestValue.enabled", inv.chestValue.enabled, () -> ei.chestValue.enabled, b -> ei.chestValue.enabled = b))
                        .option(bool("chestValue.useNpcPriceOnly", inv.chestValue.useNpcPriceOnly, () -> ei.chestValue.useNpcPriceOnly, b -> ei.chestValue.useNpcPriceOnly = b))
                        .option(formatting("chestValue.color", inv.chestValue.color, () -> ei.chestValue.color, c -> ei.chestValue.color = c))
                        .option(formatting("chestValue.incompleteColor", inv.chestValue.incompleteColor, () -> ei.chestValue.incompleteColor, c -> ei.chestValue.incompleteColor = c))
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.signCalculator"))
                        .option(bool("signCalculator.enabled", inv.signCalculator.enabled, () -> ei.signCalculator.enabled, b -> ei.signCalculator.enabled = b))
                        .option(bool("signCalculator.requiresEquals", inv.signCalculator.requiresEquals, () -> ei.signCalculator.requiresEquals, b -> ei.signCalculator.requiresEquals = b))
                        .option(bool("signCalculator.closeSignsWithEnter", inv.signCalculator.closeSignsWithEnter, () -> ei.signCalculator.closeSignsWithEnter, b -> ei.signCalculator.closeSignsWithEnter = b))
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.menus"))
                        .option(bool("trueQuiverCount", inv.trueQuiverCount, () -> ei.trueQuiverCount, b -> ei.trueQuiverCount = b))
                        .option(bool("hideRecipeBook", inv.hideRecipeBook, () -> ei.hideRecipeBook, b -> ei.hideRecipeBook = b))
                        .option(bool("hideEmptyTooltips", inv.hideEmptyTooltips, () -> ei.hideEmptyTooltips, b -> ei.hideEmptyTooltips = b))
                        .option(bool("cancelComponentUpdateAnimation", inv.cancelComponentUpdateAnimation, () -> ei.cancelComponentUpdateAnimation, b -> ei.cancelComponentUpdateAnimation = b))
                        .option(bool("dontStripSkinAlphaValues", inv.dontStripSkinAlphaValues, () -> ei.dontStripSkinAlphaValues, b -> ei.dontStripSkinAlphaValues = b))
                        .option(bool("sellableItemsHighlighter", inv.sellableItemsHighlighter, () -> ei.sellableItemsHighlighter, b -> ei.sellableItemsHighlighter = b))
                        .option(bool("newYearCakesHelper", inv.newYearCakesHelper, () -> ei.newYearCakesHelper, b -> ei.newYearCakesHelper = b))
                        .option(bool("raffleTaskHighlight", inv.raffleTaskHighlight, () -> ei.raffleTaskHighlight, b -> ei.raffleTaskHighlight = b))
                        .option(bool("raffleRewardHighlight", inv.raffleRewardHighlight, () -> ei.raffleRewardHighlight, b -> ei.raffleRewardHighlight = b))
                        .option(bool("accessoriesHelperWidget", inv.accessoriesHelperWidget, () -> ei.accessoriesHelperWidget, b -> ei.accessoriesHelperWidget = b))
                        .option(bool("accessoryBagCheck", inv.accessoryBagCheck, () -> ei.accessoryBagCheck, b -> ei.accessoryBagCheck = b))
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.tooltips"))
                        .option(bool("bitsHelper", inv.bitsHelper, () -> ei.bitsHelper, b -> ei.bitsHelper = b))
                        .option(bool("dateCalculator", inv.dateCalculator, () -> ei.dateCalculator, b -> ei.dateCalculator = b))
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.bazaar"))
                        .option(bool("bazaar.bazaarHelper", inv.bazaar.bazaarHelper, () -> ei.bazaar.bazaarHelper, b -> ei.bazaar.bazaarHelper = b))
                        .option(bool("bazaar.reorderHelper", inv.bazaar.reorderHelper, () -> ei.bazaar.reorderHelper, b -> ei.bazaar.reorderHelper = b))
                        .option(bool("bazaar.orderTracker", inv.bazaar.orderTracker, () -> ei.bazaar.orderTracker, b -> ei.bazaar.orderTracker = b))
                        .build())

                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.config.inventory.customization"))
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("skyme.config.inventory.showCustomizeButton"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.inventory.showCustomizeButton.@Tooltip")))
                                .binding(config.armorCustomization.showCustomizeButton, () -> edited.armorCustomization.showCustomizeButton, b -> edited.armorCustomization.showCustomizeButton = b)
                                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("skyme.config.inventory.larperMode"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.inventory.larperMode.@Tooltip")))
                                .binding(config.armorCustomization.larperMode, () -> edited.armorCustomization.larperMode, b -> edited.armorCustomization.larperMode = b)
                                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                                .build())
                        .build())

                .groups(ShInvOptions.groups(config.shInventory, () -> edited.shInventory))
                .build();
    }

    /**
     * Builds a ChatFormatting picker whose label key is "skyme.config.inventory." + key and whose
     * tooltip key is the same plus ".@Tooltip". Each value appears as its constant name in lower
     * case with underscores turned to spaces, styled with that same formatting, so DARK_GREEN is
     * shown as "dark green" in dark green. Locale.ENGLISH keeps the lower-casing independent of
     * the user's locale, for instance the Turkish dotted and dotless i rule.
     */
    private static Option<ChatFormatting> formatting(String key, ChatFormatting def, Supplier<ChatFormatting> get, Consumer<ChatFormatting> set) {
        return Option.<ChatFormatting>createBuilder()
                .name(Component.translatable("skyme.config.inventory." + key))
                .description(OptionDescription.of(Component.translatable("skyme.config.inventory." + key + ".@Tooltip")))
                .binding(def, get, set)
                .controller(o -> EnumControllerBuilder.create(o).enumClass(ChatFormatting.class)
                        .formatValue(v -> Component.literal(v.name().toLowerCase(Locale.ENGLISH).replace('_', ' ')).withStyle(v)))
                .build();
    }

    /**
     * Uses the same key scheme as formatting. For example, key "search.ctrlK" gives the label key
     * "skyme.config.inventory.search.ctrlK" and the tooltip key
     * "skyme.config.inventory.search.ctrlK.@Tooltip". def is the value a reset restores, while get
     * and set act on the edited config.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.config.inventory." + key))
                .description(OptionDescription.of(Component.translatable("skyme.config.inventory." + key + ".@Tooltip")))
                .binding(def, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }
}
