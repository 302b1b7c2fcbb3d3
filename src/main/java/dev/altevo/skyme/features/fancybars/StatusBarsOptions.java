/*
 * Builds the YACL option group for the status bar settings. Each option binds one field of a
 * StatusBarsConfig: the passed config supplies the default value, while every getter and setter
 * goes through the supplier on each call, so reads and writes reach whichever config object it
 * returns at that moment. Most entries are boolean toggles built by the private helper; one button
 * opens the bar editor screen on the FancyStatusBars instance, and one enum cycler picks the
 * intelligence display mode.
 */
package dev.altevo.skyme.features.fancybars;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class StatusBarsOptions {
    /**
     * Only static factories live here, so the constructor stays private and the class is never
     * instantiated.
     */
    private StatusBarsOptions() {}

    /**
     * The order of the option calls below is the order the entries appear in the group. Defaults
     * are read from config once, when the group is built, so later changes to that object do not
     * move the reset values.
     */
    public static OptionGroup group(StatusBarsConfig config, Supplier<StatusBarsConfig> current) {
        // The intelligence display labels come from appending the enum constant's name to its base
        // key, so renaming a constant also changes which translation key is looked up.
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.config.bars"))
                .description(OptionDescription.of(Component.translatable("skyme.config.bars.@Tooltip")))
                .option(bool("enableBars", config.enableBars, () -> current.get().enableBars, value -> current.get().enableBars = value))
                .option(bool("enableBarsRift", config.enableBarsRift, () -> current.get().enableBarsRift, value -> current.get().enableBarsRift = value))
                .option(bool("riftHealthHP", config.riftHealthHP, () -> current.get().riftHealthHP, value -> current.get().riftHealthHP = value))
                .option(bool("enableVanillaStyleManaBar", config.enableVanillaStyleManaBar,
                        () -> current.get().enableVanillaStyleManaBar, value -> current.get().enableVanillaStyleManaBar = value))
                .option(bool("enableVanillaStyleManaBarBlinking", config.enableVanillaStyleManaBarBlinking,
                        () -> current.get().enableVanillaStyleManaBarBlinking, value -> current.get().enableVanillaStyleManaBarBlinking = value))
                .option(bool("useHungerBarSprites", config.useHungerBarSprites,
                        () -> current.get().useHungerBarSprites, value -> current.get().useHungerBarSprites = value))
                .option(ButtonOption.createBuilder()
                        .name(Component.translatable("skyme.config.bars.openScreen"))
                        .description(OptionDescription.of(Component.translatable("skyme.config.bars.openScreen.@Tooltip")))
                        .text(Component.translatable("skyme.config.open"))
                        .action(screen -> Minecraft.getInstance().gui.setScreen(new StatusBarsConfigScreen(FancyStatusBars.INSTANCE)))
                        .build())
                .option(Option.createBuilder()
                        .name(Component.translatable("skyme.config.bars.intelligenceDisplay"))
                        .description(OptionDescription.of(Component.translatable("skyme.config.bars.intelligenceDisplay.@Tooltip")))
                        .binding(config.intelligenceDisplay, () -> current.get().intelligenceDisplay, value -> current.get().intelligenceDisplay = value)
                        .controller(option -> EnumControllerBuilder.create(option)
                                .enumClass(StatusBarsConfig.IntelligenceDisplay.class)
                                .formatValue(value -> Component.translatable("skyme.config.bars.intelligenceDisplay." + value.name())))
                        .build())
                .option(bool("showEstimatedTilde", config.showEstimatedTilde, () -> current.get().showEstimatedTilde, value -> current.get().showEstimatedTilde = value))
                .option(bool("hideMana", config.hideMana, () -> current.get().hideMana, value -> current.get().hideMana = value))
                .build();
    }

    /**
     * Both translation keys derive from one suffix: key "hideMana" gives the name
     * "skyme.config.bars.hideMana" and the tooltip "skyme.config.bars.hideMana.@Tooltip".
     */
    private static Option<Boolean> bool(
            String key,
            boolean value,
            Supplier<Boolean> getter,
            Consumer<Boolean> setter
    ) {
        // coloured(true) makes the boolean controller show its on and off states in colour rather
        // than plain text.
        return Option.createBuilder()
                .name(Component.translatable("skyme.config.bars." + key))
                .description(OptionDescription.of(Component.translatable("skyme.config.bars." + key + ".@Tooltip")))
                .binding(value, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
