/*
 * Builds the Crimson and storage settings screen category from nested option groups, each wired to
 * fields of the config classes. Every option takes its default from the `config` argument and
 * reads and writes its live value on the `store` argument, so the two trees play different roles
 * even though they share a type. Boolean options go through one shared builder that derives the
 * label and tooltip translation keys from a dotted suffix. Enum, slider and color options are
 * built inline. The finished category ends with a dice group supplied by SuperAnimationsOptions.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.superanimations.SuperAnimationsOptions;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CrimsonStorageCategory {
    /**
     * Private so the class is used only through its static methods.
     */
    private CrimsonStorageCategory() {
    }

    /**
     * Returns a newly built category, and the order of the group calls is the order shown on
     * screen. The first argument's fields are read once, now, as defaults. The lambdas capture the
     * second argument's nested section objects, so later reads and writes hit those exact objects:
     * replacing store.crimsonStorage.pathfind with a new instance after this call would leave the
     * pathfind options bound to the old one.
     */
    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig store) {
        // Each default section (v, rv, pv, bv, dv) is paired with its store section (sr, sm, sp,
        // sb, sd). Mixing up a pair would bind an option's default and its storage to different
        // sections.
        CrimsonStorageConfig.ReputationHelper v = config.crimsonStorage.reputationHelper;
        CrimsonStorageConfig.ReputationHelper sr = store.crimsonStorage.reputationHelper;
        // Rescue mission settings are nested under the reputation helper, so they are reached
        // through it. Both trees need non-null sections here, for example after passing through
        // CrimsonStorageConfig.fillNulls, or these dereferences throw NullPointerException.
        CrimsonStorageConfig.RescueMission rv = v.rescueMission;
        CrimsonStorageConfig.RescueMission sm = sr.rescueMission;
        CrimsonStorageConfig.Pathfind pv = config.crimsonStorage.pathfind;
        CrimsonStorageConfig.Pathfind sp = store.crimsonStorage.pathfind;
        CrimsonStorageConfig.BackpackPreview bv = config.crimsonStorage.backpackPreview;
        CrimsonStorageConfig.BackpackPreview sb = store.crimsonStorage.backpackPreview;
        CrimsonStorageConfig.DailyBoard dv = config.crimsonStorage.dailyBoard;
        CrimsonStorageConfig.DailyBoard sd = store.crimsonStorage.dailyBoard;
        // Most enum options display each value through a translation key made of the option key
        // plus the constant's name(). For example, ShowLocation.ONLY_HOTKEY displays
        // skyme.crimson.config.reputationHelper.showLocation.ONLY_HOTKEY, so renaming a constant
        // needs a matching language entry; PathVariant shows its literal displayName instead. The
        // lookAhead slider limits values to 1–10 in steps of 1. The color option turns the stored
        // int into a Color with alpha kept (new Color(int, true)) and writes back getRGB(), so
        // solidColor's top byte is alpha. The backpack group uses storageBool and the
        // skyme.storage prefix.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.crimson.config"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.crimson.config.reputationHelper"))
                        .description(OptionDescription.of(Component.translatable("skyme.crimson.config.reputationHelper.@Tooltip")))
                        .option(bool("reputationHelper.enabled", v.enabled, () -> sr.enabled, value -> sr.enabled = value))
                        .option(bool("reputationHelper.hideComplete", v.hideComplete, () -> sr.hideComplete, value -> sr.hideComplete = value))
                        .option(bool("reputationHelper.useHotkey", v.useHotkey, () -> sr.useHotkey, value -> sr.useHotkey = value))
                        .option(Option.<CrimsonStorageConfig.ShowLocation>createBuilder()
                                .name(Component.translatable("skyme.crimson.config.reputationHelper.showLocation"))
                                .description(OptionDescription.of(Component.translatable("skyme.crimson.config.reputationHelper.showLocation.@Tooltip")))
                                .binding(v.showLocation, () -> sr.showLocation, value -> sr.showLocation = value)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(CrimsonStorageConfig.ShowLocation.class)
                                        .formatValue(value -> Component.translatable("skyme.crimson.config.reputationHelper.showLocation." + ((CrimsonStorageConfig.ShowLocation) value).name())))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.crimson.config.dailyBoard"))
                        .description(OptionDescription.of(Component.translatable("skyme.crimson.config.dailyBoard.@Tooltip")))
                        .option(bool("dailyBoard.enabled", dv.enabled, () -> sd.enabled, value -> sd.enabled = value))
                        .option(bool("dailyBoard.showKeyCosts", dv.showKeyCosts, () -> sd.showKeyCosts, value -> sd.showKeyCosts = value))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.crimson.config.rescueMission"))
                        .description(OptionDescription.of(Component.translatable("skyme.crimson.config.rescueMission.@Tooltip")))
                        .option(bool("rescueMission.agentPath", rv.agentPath, () -> sm.agentPath, value -> sm.agentPath = value))
                        .option(bool("rescueMission.hostagePath", rv.hostagePath, () -> sm.hostagePath, value -> sm.hostagePath = value))
                        .option(Option.<CrimsonStorageConfig.PathVariant>createBuilder()
                                .name(Component.translatable("skyme.crimson.config.rescueMission.variant"))
                                .description(OptionDescription.of(Component.translatable("skyme.crimson.config.rescueMission.variant.@Tooltip")))
                                .binding(rv.variant, () -> sm.variant, value -> sm.variant = value)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(CrimsonStorageConfig.PathVariant.class)
                                        .formatValue(value -> Component.literal(((CrimsonStorageConfig.PathVariant) value).displayName)))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("skyme.crimson.config.rescueMission.lookAhead"))
                                .description(OptionDescription.of(Component.translatable("skyme.crimson.config.rescueMission.lookAhead.@Tooltip")))
                                .binding(rv.lookAhead, () -> sm.lookAhead, value -> sm.lookAhead = value)
                                .controller(option -> IntegerSliderControllerBuilder.create(option).range(1, 10).step(1))
                                .build())
                        .option(bool("rescueMission.chroma", rv.chroma, () -> sm.chroma, value -> sm.chroma = value))
                        .option(Option.<Color>createBuilder()
                                .name(Component.translatable("skyme.crimson.config.rescueMission.solidColor"))
                                .description(OptionDescription.of(Component.translatable("skyme.crimson.config.rescueMission.solidColor.@Tooltip")))
                                .binding(new Color(rv.solidColor, true), () -> new Color(sm.solidColor, true), value -> sm.solidColor = value.getRGB())
                                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.crimson.config.pathfind"))
                        .description(OptionDescription.of(Component.translatable("skyme.crimson.config.pathfind.@Tooltip")))
                        .option(Option.<CrimsonStorageConfig.FeedbackMode>createBuilder()
                                .name(Component.translatable("skyme.crimson.config.pathfind.feedbackMode"))
                                .description(OptionDescription.of(Component.translatable("skyme.crimson.config.pathfind.feedbackMode.@Tooltip")))
                                .binding(pv.feedbackMode, () -> sp.feedbackMode, value -> sp.feedbackMode = value)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(CrimsonStorageConfig.FeedbackMode.class)
                                        .formatValue(value -> Component.translatable("skyme.crimson.config.pathfind.feedbackMode." + ((CrimsonStorageConfig.FeedbackMode) value).name())))
                                .build())
                        .option(Option.<CrimsonStorageConfig.UpdateInterval>createBuilder()
                                .name(Component.translatable("skyme.crimson.config.pathfind.chatUpdateInterval"))
                                .description(OptionDescription.of(Component.translatable("skyme.crimson.config.pathfind.chatUpdateInterval.@Tooltip")))
                                .binding(pv.chatUpdateInterval, () -> sp.chatUpdateInterval, value -> sp.chatUpdateInterval = value)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(CrimsonStorageConfig.UpdateInterval.class)
                                        .formatValue(value -> Component.translatable("skyme.crimson.config.pathfind.chatUpdateInterval." + ((CrimsonStorageConfig.UpdateInterval) value).name())))
                                .build())
                        .option(bool("pathfind.startFromEye", pv.startFromEye, () -> sp.startFromEye, value -> sp.startFromEye = value))
                        .option(bool("pathfind.allowInstantNavigation", pv.allowInstantNavigation, () -> sp.allowInstantNavigation, value -> sp.allowInstantNavigation = value))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.storage.config.backpackPreview"))
                        .description(OptionDescription.of(Component.translatable("skyme.storage.config.backpackPreview.@Tooltip")))
                        .option(storageBool("backpackPreview.enabled", bv.enabled, () -> sb.enabled, value -> sb.enabled = value))
                        .option(Option.<CrimsonStorageConfig.BackpackStyle>createBuilder()
                                .name(Component.translatable("skyme.storage.config.backpackPreview.backpackStyle"))
                                .description(OptionDescription.of(Component.translatable("skyme.storage.config.backpackPreview.backpackStyle.@Tooltip")))
                                .binding(bv.backpackStyle, () -> sb.backpackStyle, value -> sb.backpackStyle = value)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(CrimsonStorageConfig.BackpackStyle.class)
                                        .formatValue(value -> Component.translatable("skyme.storage.config.backpackPreview.backpackStyle." + ((CrimsonStorageConfig.BackpackStyle) value).name())))
                                .build())
                        .option(storageBool("backpackPreview.showOnlyWhenHoldingShift", bv.showOnlyWhenHoldingShift, () -> sb.showOnlyWhenHoldingShift, value -> sb.showOnlyWhenHoldingShift = value))
                        .option(storageBool("backpackPreview.shiftShowsTooltip", bv.shiftShowsTooltip, () -> sb.shiftShowsTooltip, value -> sb.shiftShowsTooltip = value))
                        .option(storageBool("backpackPreview.makeInventoryColored", bv.makeInventoryColored, () -> sb.makeInventoryColored, value -> sb.makeInventoryColored = value))
                        .option(storageBool("backpackPreview.cakeBagPreview", bv.cakeBagPreview, () -> sb.cakeBagPreview, value -> sb.cakeBagPreview = value))
                        .option(storageBool("backpackPreview.personalCompactorPreview", bv.personalCompactorPreview, () -> sb.personalCompactorPreview, value -> sb.personalCompactorPreview = value))
                        .option(storageBool("backpackPreview.buildersToolPreview", bv.buildersToolPreview, () -> sb.buildersToolPreview, value -> sb.buildersToolPreview = value))
                        .option(storageBool("backpackPreview.farmingToolsPreview", bv.farmingToolsPreview, () -> sb.farmingToolsPreview, value -> sb.farmingToolsPreview = value))
                        .build())
                .group(SuperAnimationsOptions.diceGroup())
                .build();
    }

    /**
     * Builds an on/off option whose translation keys sit under skyme.crimson.config. The boolean
     * is the option's default, and the supplier and consumer read and write the stored field.
     */
    private static Option<Boolean> bool(
            String key,
            boolean value,
            Supplier<Boolean> supplier,
            Consumer<Boolean> consumer
    ) {
        // For example, "dailyBoard.showKeyCosts" gives the label key
        // skyme.crimson.config.dailyBoard.showKeyCosts and the tooltip key
        // skyme.crimson.config.dailyBoard.showKeyCosts.@Tooltip.
        return boolOption("skyme.crimson.config." + key, value, supplier, consumer);
    }

    /**
     * Same as bool but under the skyme.storage.config prefix. Only the backpack preview group uses
     * it, so its option keys match that group's own name and tooltip keys.
     */
    private static Option<Boolean> storageBool(
            String key,
            boolean value,
            Supplier<Boolean> supplier,
            Consumer<Boolean> consumer
    ) {
        // For example, "backpackPreview.enabled" becomes
        // skyme.storage.config.backpackPreview.enabled.
        return boolOption("skyme.storage.config." + key, value, supplier, consumer);
    }

    /**
     * Shared builder for both prefixes; the key it receives is already the full translation key.
     */
    private static Option<Boolean> boolOption(
            String key,
            boolean value,
            Supplier<Boolean> supplier,
            Consumer<Boolean> consumer
    ) {
        // The tooltip key is the label key plus ".@Tooltip", the same suffix the group
        // descriptions use. coloured(true) makes the controller show its on and off states in
        // colour.
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(key))
                .description(OptionDescription.of(Component.translatable(key + ".@Tooltip")))
                .binding(value, supplier, consumer)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
