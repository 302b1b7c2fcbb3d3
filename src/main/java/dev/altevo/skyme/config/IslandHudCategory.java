/*
 * Builds the YACL config category for the island HUD settings. Each option reads and writes the
 * islandHud section of the edited config and takes its reset value from the matching field of the
 * second config. create adds one group per HUD through widget, which supplies the shared look
 * toggles and a separate island list. Between these it adds feature groups built from bool
 * toggles. Screen order follows the order of calls in create, so moving a call moves its group.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.features.fishing.FishingHudLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class IslandHudCategory {
    /**
     * Prefix for option names and tooltips. Widget group names instead use "skyme.islandHud." plus
     * the label, and only their tooltips use this prefix.
     */
    private static final String KEY = "skyme.islandHud.config.";

    private IslandHudCategory() {
    }

    // default_ supplies the default values, config is the one being edited
    public static ConfigCategory create(SkyMeConfig default_, SkyMeConfig config) {
        // The nested objects are captured once here. Bindings write into the objects present when
        // create runs, so swapping config.islandHud or its farming object afterwards is not seen
        // by this screen.
        IslandHudConfig defaultConfig = default_.islandHud;
        IslandHudConfig islandHub = config.islandHud;
        IslandHudConfig.FarmingHud defaultFarming = defaultConfig.farming;
        IslandHudConfig.FarmingHud farming = islandHub.farming;

        ConfigCategory.Builder category = ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.islandHud.config"));

        // Only commissions and powders pass true, so only those two groups show the hideIfMissing
        // toggle.
        widget(category, "commissions", defaultConfig.commissions, () -> islandHub.commissions, true);
        widget(category, "powders", defaultConfig.powders, () -> islandHub.powders, true);
        widget(category, "powderTracker", defaultConfig.powderMiningTracker, () -> islandHub.powderMiningTracker, false);
        category.group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.islandHud.config.powderTrackerOptions"))
                        .option(bool("showPowderTotals", defaultConfig.showPowderTotals, () -> islandHub.showPowderTotals, value -> islandHub.showPowderTotals = value))
                        .option(bool("countNaturalChestsInTracker", defaultConfig.countNaturalChestsInTracker, () -> islandHub.countNaturalChestsInTracker, value -> islandHub.countNaturalChestsInTracker = value))
                        .build());
        // New rows start as "Gold Essence" and the list opens collapsed. The setter copies the
        // edited values into a fresh ArrayList, so the config gets a mutable list of its own.
        category.group(ListOption.createBuilder(String.class)
                        .name(Component.translatable("skyme.islandHud.config.powderTrackerFilter"))
                        .description(OptionDescription.of(Component.translatable("skyme.islandHud.config.powderTrackerFilter.@Tooltip")))
                        .binding(defaultConfig.powderTrackerFilter, () -> islandHub.powderTrackerFilter, value -> islandHub.powderTrackerFilter = new ArrayList<>(value))
                        .controller(StringControllerBuilder::create)
                        .initial("Gold Essence")
                        .collapsed(true)
                        .build());
        widget(category, "farming", defaultConfig.farmingHud, () -> islandHub.farmingHud, false);
        // Farming toggles bind to the captured FarmingHud object. The price type uses an enum
        // cycling controller over the three PriceType values.
        category.group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.islandHud.config.farmingOptions"))
                        .option(bool("farming.counter", defaultFarming.showCounter, () -> farming.showCounter, value -> farming.showCounter = value))
                        .option(bool("farming.coins", defaultFarming.showCoins, () -> farming.showCoins, value -> farming.showCoins = value))
                        .option(bool("farming.blocks", defaultFarming.showBlocks, () -> farming.showBlocks, value -> farming.showBlocks = value))
                        .option(bool("farming.experience", defaultFarming.showExperience, () -> farming.showExperience, value -> farming.showExperience = value))
                        .option(bool("farming.angle", defaultFarming.showAngle, () -> farming.showAngle, value -> farming.showAngle = value))
                        .option(bool("farming.includeSeedsPrice", defaultFarming.includeSeedsPrice, () -> farming.includeSeedsPrice, value -> farming.includeSeedsPrice = value))
                        .option(Option.createBuilder(IslandHudConfig.PriceType.class)
                                .name(Component.translatable("skyme.islandHud.config.farming.priceType"))
                                .description(OptionDescription.of(Component.translatable("skyme.islandHud.config.farming.priceType.@Tooltip")))
                                .binding(defaultFarming.priceType, () -> farming.priceType, value -> farming.priceType = value)
                                .controller(option -> EnumControllerBuilder.create(option).enumClass(IslandHudConfig.PriceType.class))
                                .build())
                        .build());
        widget(category, "lasso", defaultConfig.lassoHud, () -> islandHub.lassoHud, false);
        widget(category, "treeProgress", defaultConfig.treeProgress, () -> islandHub.treeProgress, false);
        widget(category, "sweepDetails", defaultConfig.sweepDetails, () -> islandHub.sweepDetails, false);
        widget(category, "end", defaultConfig.endHud, () -> islandHub.endHud, false);
        // Unlike the farming group, these lambdas read islandHub.end on every call, so they follow
        // a replaced EndHud object.
        category.group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.islandHud.config.endOptions"))
                        .option(bool("end.zealotKills", defaultConfig.end.showZealotKills, () -> islandHub.end.showZealotKills, value -> islandHub.end.showZealotKills = value))
                        .option(bool("end.protectorLocation", defaultConfig.end.showProtectorLocation, () -> islandHub.end.showProtectorLocation, value -> islandHub.end.showProtectorLocation = value))
                        .build());
        widget(category, "pickobulus", defaultConfig.pickobulus, () -> islandHub.pickobulus, false);
        return category.build();
    }

    /**
     * Adds two groups for one HUD: its appearance options, then its island list. The supplier is
     * called on every get and set, so the option follows whichever Widget object the config field
     * holds at that moment. The label picks the translation keys for both groups.
     */
    private static void widget(ConfigCategory.Builder category, String label, IslandHudConfig.Widget defaults, Supplier<IslandHudConfig.Widget> widget, boolean hideIfMissingVisible) {
        OptionGroup.Builder group = OptionGroup.createBuilder()
                .name(Component.translatable("skyme.islandHud." + label))
                .description(OptionDescription.of(Component.translatable(KEY + label + ".@Tooltip")))
                .option(bool("enabled", defaults.enabled, () -> widget.get().enabled, value -> widget.get().enabled = value))
                .option(bool("drawBorder", defaults.drawBorder, () -> widget.get().drawBorder, value -> widget.get().drawBorder = value))
                .option(bool("drawTitle", defaults.drawTitle, () -> widget.get().drawTitle, value -> widget.get().drawTitle = value))
                .option(bool("roundedCorners", defaults.roundedCorners, () -> widget.get().roundedCorners, value -> widget.get().roundedCorners = value))
                .option(Option.createBuilder(Float.class)
                        .name(Component.translatable("skyme.islandHud.config.backgroundOpacity"))
                        .binding(defaults.backgroundOpacity, () -> widget.get().backgroundOpacity, value -> widget.get().backgroundOpacity = value)
                        .controller(option -> FloatSliderControllerBuilder.create(option).range(0f, 1f).step(0.05f))
                        .build());

        // When enabled, hideIfMissing is appended after the opacity slider, at the end of the
        // group.
        if (hideIfMissingVisible) {
            group.option(bool("hideIfMissing", defaults.hideIfMissing, () -> widget.get().hideIfMissing, value -> widget.get().hideIfMissing = value));
        }

        // The appearance group is added before the island list, so each HUD's list shows directly
        // under its options.
        category.group(group.build());

        // The list's name passes the HUD's own translated label as an argument. The reset value is
        // an immutable copy taken now. Each edit stores a fresh ArrayList. New rows start at the
        // first default island, or HUB if the defaults are empty. For commissions, that is
        // DWARVEN_MINES.
        category.group(ListOption.createBuilder(FishingHudLocation.class)
                .name(Component.translatable("skyme.islandHud.config.islands", Component.translatable("skyme.islandHud." + label)))
                .description(OptionDescription.of(Component.translatable("skyme.islandHud.config.islands.@Tooltip")))
                .binding(List.copyOf(defaults.islands), () -> widget.get().islands, value -> widget.get().islands = new ArrayList<>(value))
                .controller(option -> EnumControllerBuilder.create(option).enumClass(FishingHudLocation.class))
                .initial(defaults.islands.isEmpty() ? FishingHudLocation.HUB : defaults.islands.getFirst())
                .collapsed(true)
                .build());
    }

    /**
     * The label is appended to KEY for both name and tooltip. For example, "enabled" gives
     * "skyme.islandHud.config.enabled", which every widget group shares. The coloured controller
     * tints the true and false text.
     */
    private static Option<Boolean> bool(String label, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.createBuilder(Boolean.class)
                .name(Component.translatable(KEY + label))
                .description(OptionDescription.of(Component.translatable(KEY + label + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
