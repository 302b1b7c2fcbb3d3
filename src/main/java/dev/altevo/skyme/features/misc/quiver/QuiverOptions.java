/*
 * Builds the config screen groups for the quiver display and the arrow warnings. Every option
 * reads and writes through the given supplier on each access, so changes land on whichever config
 * object it returns at that moment. The defaults are read once, when the group is built. Boolean
 * options share the bool helper, which derives the name and tooltip keys from one translation key.
 * The icon option and the show-when option also rebuild the display cache when set.
 */
package dev.altevo.skyme.features.misc.quiver;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class QuiverOptions {

    private QuiverOptions() {
    }

    /**
     * Returns a one-element list holding the quiver group with four options: display on, shortcut
     * on, icon, and when to show.
     */
    public static List<OptionGroup> groups(QuiverConfig defaults, Supplier<QuiverConfig> source) {
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.quiver"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.quiver.@Tooltip")))
                        .option(bool("skyme.misc.quiver.quiverDisplay.enabled", defaults.quiverDisplay.enabled,
                                () -> source.get().quiverDisplay.enabled, (v) -> source.get().quiverDisplay.enabled = v))
                        .option(bool("skyme.misc.quiver.quiverShortcut", defaults.quiverShortcut,
                                () -> source.get().quiverShortcut, (v) -> source.get().quiverShortcut = v))
                        .option(bool("skyme.misc.quiver.quiverDisplay.showIcon", defaults.quiverDisplay.showIcon,
                                () -> source.get().quiverDisplay.showIcon, (v) -> {
                                    source.get().quiverDisplay.showIcon = v;
                                    // The cached HUD parts include the icon, so they are rebuilt
                                    // at once instead of waiting for the next arrow update.
                                    QuiverDisplay.updateDisplay();
                                }))
                        .option(Option.<QuiverConfig.ShowWhen>createBuilder()
                                .name(Component.translatable("skyme.misc.quiver.quiverDisplay.whenToShow"))
                                .description(OptionDescription.of(Component.translatable("skyme.misc.quiver.quiverDisplay.whenToShow.@Tooltip")))
                                .binding(defaults.quiverDisplay.whenToShow, () -> source.get().quiverDisplay.whenToShow, (v) -> {
                                    source.get().quiverDisplay.whenToShow = v;
                                    // Rebuilds the cached parts right after the mode is stored, as
                                    // the icon option does.
                                    QuiverDisplay.updateDisplay();
                                })
                                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(QuiverConfig.ShowWhen.class))
                                .build())
                        .build()
        );
    }

    /**
     * Returns a single group of arrow-warning options whose keys all share the prefix p, so each
     * option's name key is p plus the field name. The low-arrows amount uses a slider from 50 to
     * 500 in steps of 50. The sound volume option comes from SkyMeSoundOptions, not from this
     * config.
     */
    public static OptionGroup arrowWarnings(ArrowWarningsConfig defaults, Supplier<ArrowWarningsConfig> source) {
        String p = "skyme.misc.arrowWarnings.";
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.misc.arrowWarnings"))
                .description(OptionDescription.of(Component.translatable("skyme.misc.arrowWarnings.@Tooltip")))
                .option(bool(p + "enabled", defaults.enabled, () -> source.get().enabled, (v) -> source.get().enabled = v))
                .option(bool(p + "lowArrows", defaults.lowArrows, () -> source.get().lowArrows, (v) -> source.get().lowArrows = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(p + "lowArrowsAmount"))
                        .description(OptionDescription.of(Component.translatable(p + "lowArrowsAmount.@Tooltip")))
                        .binding(defaults.lowArrowsAmount, () -> source.get().lowArrowsAmount, (v) -> source.get().lowArrowsAmount = v)
                        .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(50, 500).step(50))
                        .build())
                .option(bool(p + "outOfArrows", defaults.outOfArrows, () -> source.get().outOfArrows, (v) -> source.get().outOfArrows = v))
                .option(bool(p + "countInventory", defaults.countInventory, () -> source.get().countInventory, (v) -> source.get().countInventory = v))
                .option(bool(p + "inDungeons", defaults.inDungeons, () -> source.get().inDungeons, (v) -> source.get().inDungeons = v))
                .option(bool(p + "afterRunReminder", defaults.afterRunReminder, () -> source.get().afterRunReminder, (v) -> source.get().afterRunReminder = v))
                .option(bool(p + "title", defaults.title, () -> source.get().title, (v) -> source.get().title = v))
                .option(bool(p + "chatMessage", defaults.chatMessage, () -> source.get().chatMessage, (v) -> source.get().chatMessage = v))
                .option(bool(p + "sound", defaults.sound, () -> source.get().sound, (v) -> source.get().sound = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.ARROW_WARNING))
                .option(bool(p + "hideHypixelLines", defaults.hideHypixelLines,
                        () -> source.get().hideHypixelLines, (v) -> source.get().hideHypixelLines = v))
                .build();
    }

    /**
     * Builds a boolean option whose tooltip key is the name key plus .@Tooltip, for example
     * skyme.misc.quiver.quiverShortcut.@Tooltip. It is shown with a coloured on/off controller.
     */
    private static Option<Boolean> bool(String key, boolean defaultValue,
            Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(key))
                .description(OptionDescription.of(Component.translatable(key + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }
}
