/*
 * Builds the config screen category for Crimson Isle fishing features with YACL. Each field of
 * ShFishingCrimsonConfig becomes a grouped toggle, enum picker, colour picker or integer slider.
 * create takes each option's reset value from one SkyMeConfig and binds its live getter and setter
 * to the matching field of a second, edited SkyMeConfig, so the setters write into the edited
 * copy. The private helpers bool, color and slider share one pattern: a translation key made from
 * KEY plus a field path, a tooltip key with ".@Tooltip" appended, and a controller type. Groups
 * supplied by FishingExtrasOptions are appended after the fixed groups.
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
import dev.altevo.skyme.features.fishing.extras.FishingExtrasOptions;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Holds no state, because every option is built from the arguments of create. Building the screen
 * twice therefore yields independent categories backed by the same config objects.
 */
public final class ShFishingCrimsonCategory {
    /**
     * Prefix for every translation key built in this class. The trailing dot lets a field path be
     * appended directly, e.g. KEY + "geyser.drawBox" gives
     * "skyme.shFishing.config.geyser.drawBox".
     */
    private static final String KEY = "skyme.shFishing.config.";

    /**
     * Only static helpers are used, so instances are blocked.
     */
    private ShFishingCrimsonCategory() {
    }

    /**
     * Returns a new category on each call. The first binding argument comes from config, and YACL
     * uses it as the value an option resets to; the getter and setter lambdas read and write
     * editedConfig. Both arguments need a non-null shFishingCrimson and non-null nested objects,
     * because fields such as geyser.hideParticles are dereferenced right away while building;
     * fillNulls in ShFishingCrimsonConfig can bring an instance to that state. Groups appear in
     * the order they are added here.
     */
    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig editedConfig) {
        // Reset values are read from this object once, now, and passed as primitives or enum
        // constants, so later changes to config do not move them.
        ShFishingCrimsonConfig shFishingCrimson = config.shFishingCrimson;
        // Captured by every getter and setter lambda below and read or written each time an option
        // asks, not only at build time.
        ShFishingCrimsonConfig editedShFishingCrimson = editedConfig.shFishingCrimson;
        // The category name key drops KEY's trailing dot, so "skyme.shFishing.config." becomes
        // "skyme.shFishing.config". Enum options are built inline rather than through a helper.
        // Their formatValue turns each constant into a key such as KEY +
        // "compactDoubleHookPosition.LEFT", so a renamed constant needs a matching translation
        // entry. The SkyMeSoundOptions.volume options sit right after the warning toggles they
        // follow, and they are given only a sound, not either argument of create.
        ConfigCategory.Builder builder = ConfigCategory.createBuilder()
                .name(Component.translatable(KEY.substring(0, KEY.length() - 1)))
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "chatAndRadar"))
                        .option(bool("compactDoubleHook", shFishingCrimson.compactDoubleHook,
                                () -> editedShFishingCrimson.compactDoubleHook, value -> editedShFishingCrimson.compactDoubleHook = value))
                        .option(Option.<ShFishingCrimsonConfig.DoubleHookPosition>createBuilder()
                                .name(Component.translatable(KEY + "compactDoubleHookPosition"))
                                .description(OptionDescription.of(Component.translatable(KEY + "compactDoubleHookPosition.@Tooltip")))
                                .binding(shFishingCrimson.compactDoubleHookPosition, () -> editedShFishingCrimson.compactDoubleHookPosition, value -> editedShFishingCrimson.compactDoubleHookPosition = value)
                                .controller(option -> EnumControllerBuilder.create(option).enumClass(ShFishingCrimsonConfig.DoubleHookPosition.class)
                                        .formatValue(value -> Component.translatable(KEY + "compactDoubleHookPosition." + value.name())))
                                .build())
                        .option(bool("guessHotspotRadar", shFishingCrimson.guessHotspotRadar,
                                () -> editedShFishingCrimson.guessHotspotRadar, value -> editedShFishingCrimson.guessHotspotRadar = value))
                        .option(bool("guessHotspotRadarPathFind", shFishingCrimson.guessHotspotRadarPathFind,
                                () -> editedShFishingCrimson.guessHotspotRadarPathFind, value -> editedShFishingCrimson.guessHotspotRadarPathFind = value))
                        .option(bool("lineToHotspot", shFishingCrimson.lineToHotspot,
                                () -> editedShFishingCrimson.lineToHotspot, value -> editedShFishingCrimson.lineToHotspot = value))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "trophyFishing"))
                        .option(bool("filletTooltip", shFishingCrimson.filletTooltip,
                                () -> editedShFishingCrimson.filletTooltip, value -> editedShFishingCrimson.filletTooltip = value))
                        .option(bool("totalFishCaught", shFishingCrimson.totalFishCaught,
                                () -> editedShFishingCrimson.totalFishCaught, value -> editedShFishingCrimson.totalFishCaught = value))
                        .option(bool("odgerLocation", shFishingCrimson.odgerLocation,
                                () -> editedShFishingCrimson.odgerLocation, value -> editedShFishingCrimson.odgerLocation = value))
                        .option(bool("geyser.hideParticles", shFishingCrimson.geyser.hideParticles,
                                () -> editedShFishingCrimson.geyser.hideParticles, value -> editedShFishingCrimson.geyser.hideParticles = value))
                        .option(bool("geyser.drawBox", shFishingCrimson.geyser.drawBox,
                                () -> editedShFishingCrimson.geyser.drawBox, value -> editedShFishingCrimson.geyser.drawBox = value))
                        .option(color("geyser.boxColor", shFishingCrimson.geyser.boxColor,
                                () -> editedShFishingCrimson.geyser.boxColor, value -> editedShFishingCrimson.geyser.boxColor = value))
                        .option(bool("geyser.onlyWithRod", shFishingCrimson.geyser.onlyWithRod,
                                () -> editedShFishingCrimson.geyser.onlyWithRod, value -> editedShFishingCrimson.geyser.onlyWithRod = value))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "goldenFishTimer"))
                        .option(bool("goldenFishTimer.enabled", shFishingCrimson.goldenFishTimer.enabled,
                                () -> editedShFishingCrimson.goldenFishTimer.enabled, value -> editedShFishingCrimson.goldenFishTimer.enabled = value))
                        .option(Option.<ShFishingCrimsonConfig.GoldenFishDesign>createBuilder()
                                .name(Component.translatable(KEY + "goldenFishTimer.displayDesign"))
                                .description(OptionDescription.of(Component.translatable(KEY + "goldenFishTimer.displayDesign.@Tooltip")))
                                .binding(shFishingCrimson.goldenFishTimer.displayDesign, () -> editedShFishingCrimson.goldenFishTimer.displayDesign, value -> editedShFishingCrimson.goldenFishTimer.displayDesign = value)
                                .controller(option -> EnumControllerBuilder.create(option).enumClass(ShFishingCrimsonConfig.GoldenFishDesign.class)
                                        .formatValue(value -> Component.translatable(KEY + "goldenFishTimer.displayDesign." + value.name())))
                                .build())
                        .option(bool("goldenFishTimer.nametag", shFishingCrimson.goldenFishTimer.nametag,
                                () -> editedShFishingCrimson.goldenFishTimer.nametag, value -> editedShFishingCrimson.goldenFishTimer.nametag = value))
                        .option(bool("goldenFishTimer.highlight", shFishingCrimson.goldenFishTimer.highlight,
                                () -> editedShFishingCrimson.goldenFishTimer.highlight, value -> editedShFishingCrimson.goldenFishTimer.highlight = value))
                        .option(bool("goldenFishTimer.throwRodWarning", shFishingCrimson.goldenFishTimer.throwRodWarning,
                                () -> editedShFishingCrimson.goldenFishTimer.throwRodWarning, value -> editedShFishingCrimson.goldenFishTimer.throwRodWarning = value))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.GOLDEN_FISH_ROD))
                        .option(slider("goldenFishTimer.throwRodWarningTime", shFishingCrimson.goldenFishTimer.throwRodWarningTime, 1, 60,
                                () -> editedShFishingCrimson.goldenFishTimer.throwRodWarningTime, value -> editedShFishingCrimson.goldenFishTimer.throwRodWarningTime = value))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "barnTimer"))
                        .option(bool("barnTimer.enabled", shFishingCrimson.barnTimer.enabled,
                                () -> editedShFishingCrimson.barnTimer.enabled, value -> editedShFishingCrimson.barnTimer.enabled = value))
                        .option(bool("barnTimer.showAnywhere", shFishingCrimson.barnTimer.showAnywhere,
                                () -> editedShFishingCrimson.barnTimer.showAnywhere, value -> editedShFishingCrimson.barnTimer.showAnywhere = value))
                        .option(bool("barnTimer.crystalHollows", shFishingCrimson.barnTimer.crystalHollows,
                                () -> editedShFishingCrimson.barnTimer.crystalHollows, value -> editedShFishingCrimson.barnTimer.crystalHollows = value))
                        .option(bool("barnTimer.crimsonIsle", shFishingCrimson.barnTimer.crimsonIsle,
                                () -> editedShFishingCrimson.barnTimer.crimsonIsle, value -> editedShFishingCrimson.barnTimer.crimsonIsle = value))
                        .option(bool("barnTimer.winterIsland", shFishingCrimson.barnTimer.winterIsland,
                                () -> editedShFishingCrimson.barnTimer.winterIsland, value -> editedShFishingCrimson.barnTimer.winterIsland = value))
                        .option(bool("barnTimer.forStranded", shFishingCrimson.barnTimer.forStranded,
                                () -> editedShFishingCrimson.barnTimer.forStranded, value -> editedShFishingCrimson.barnTimer.forStranded = value))
                        .option(bool("barnTimer.warnPersonalCap", shFishingCrimson.barnTimer.warnPersonalCap,
                                () -> editedShFishingCrimson.barnTimer.warnPersonalCap, value -> editedShFishingCrimson.barnTimer.warnPersonalCap = value))
                        .option(bool("barnTimer.warnGlobalCap", shFishingCrimson.barnTimer.warnGlobalCap,
                                () -> editedShFishingCrimson.barnTimer.warnGlobalCap, value -> editedShFishingCrimson.barnTimer.warnGlobalCap = value))
                        .option(bool("barnTimer.timeAlert", shFishingCrimson.barnTimer.timeAlert,
                                () -> editedShFishingCrimson.barnTimer.timeAlert, value -> editedShFishingCrimson.barnTimer.timeAlert = value))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.BARN_TIMER))
                        .option(slider("barnTimer.alertTime", shFishingCrimson.barnTimer.alertTime, 240, 360,
                                () -> editedShFishingCrimson.barnTimer.alertTime, value -> editedShFishingCrimson.barnTimer.alertTime = value))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "moreFishing"))
                        .option(bool("wormholeFinder.enabled", shFishingCrimson.wormholeFinder.enabled,
                                () -> editedShFishingCrimson.wormholeFinder.enabled, value -> editedShFishingCrimson.wormholeFinder.enabled = value))
                        .option(bool("wormholeFinder.departureAlert", shFishingCrimson.wormholeFinder.departureAlert,
                                () -> editedShFishingCrimson.wormholeFinder.departureAlert, value -> editedShFishingCrimson.wormholeFinder.departureAlert = value))
                        .option(bool("fishedItemName.enabled", shFishingCrimson.fishedItemName.enabled,
                                () -> editedShFishingCrimson.fishedItemName.enabled, value -> editedShFishingCrimson.fishedItemName.enabled = value))
                        .option(bool("fishedItemName.showBaits", shFishingCrimson.fishedItemName.showBaits,
                                () -> editedShFishingCrimson.fishedItemName.showBaits, value -> editedShFishingCrimson.fishedItemName.showBaits = value))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "crimsonNpcs"))
                        .option(bool("pabloHelper", shFishingCrimson.pabloHelper,
                                () -> editedShFishingCrimson.pabloHelper, value -> editedShFishingCrimson.pabloHelper = value))
                        .option(bool("sirihHelper", shFishingCrimson.sirihHelper,
                                () -> editedShFishingCrimson.sirihHelper, value -> editedShFishingCrimson.sirihHelper = value))
                        .option(bool("avoriusHelper", shFishingCrimson.avoriusHelper,
                                () -> editedShFishingCrimson.avoriusHelper, value -> editedShFishingCrimson.avoriusHelper = value))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "matriarch"))
                        .option(bool("matriarch.enabled", shFishingCrimson.matriarch.enabled,
                                () -> editedShFishingCrimson.matriarch.enabled, value -> editedShFishingCrimson.matriarch.enabled = value))
                        .option(bool("matriarch.highlight", shFishingCrimson.matriarch.highlight,
                                () -> editedShFishingCrimson.matriarch.highlight, value -> editedShFishingCrimson.matriarch.highlight = value))
                        .option(color("matriarch.highlightColor", shFishingCrimson.matriarch.highlightColor,
                                () -> editedShFishingCrimson.matriarch.highlightColor, value -> editedShFishingCrimson.matriarch.highlightColor = value))
                        .option(bool("matriarch.line", shFishingCrimson.matriarch.line,
                                () -> editedShFishingCrimson.matriarch.line, value -> editedShFishingCrimson.matriarch.line = value))
                        .option(bool("matriarch.simpleLine", shFishingCrimson.matriarch.simpleLine,
                                () -> editedShFishingCrimson.matriarch.simpleLine, value -> editedShFishingCrimson.matriarch.simpleLine = value))
                        .option(bool("matriarch.useShortestDistance", shFishingCrimson.matriarch.useShortestDistance,
                                () -> editedShFishingCrimson.matriarch.useShortestDistance, value -> editedShFishingCrimson.matriarch.useShortestDistance = value))
                        .option(color("matriarch.lineColor", shFishingCrimson.matriarch.lineColor,
                                () -> editedShFishingCrimson.matriarch.lineColor, value -> editedShFishingCrimson.matriarch.lineColor = value))
                        .build())
                .group(OptionGroup.createBuilder().name(Component.translatable(KEY + "vanquisher"))
                        .option(bool("vanquisher.enabled", shFishingCrimson.vanquisher.enabled,
                                () -> editedShFishingCrimson.vanquisher.enabled, value -> editedShFishingCrimson.vanquisher.enabled = value))
                        .option(bool("vanquisher.readGlobalChat", shFishingCrimson.vanquisher.readGlobalChat,
                                () -> editedShFishingCrimson.vanquisher.readGlobalChat, value -> editedShFishingCrimson.vanquisher.readGlobalChat = value))
                        .build());

        // Unlike the options above, the supplier passed here re-reads
        // editedConfig.shFishingCrimson each time it is invoked instead of using the captured
        // editedShFishingCrimson, so it follows that field even if it is replaced after the screen
        // is built.
        for (var group : FishingExtrasOptions.groups(shFishingCrimson.extras, () -> editedConfig.shFishingCrimson.extras)) {
            // Each returned group is added as is, after the vanquisher group and in the order
            // groups returns them.
            builder.group(group);
        }
        // The builder is local to this call, so two categories never share option instances.
        return builder.build();
    }

    /**
     * Boolean toggle whose label and tooltip keys are derived from key. For example,
     * "barnTimer.timeAlert" yields the name "skyme.shFishing.config.barnTimer.timeAlert" and the
     * tooltip "skyme.shFishing.config.barnTimer.timeAlert.@Tooltip". value is the reset value, and
     * source and destination are the live getter and setter, boxed so the lambdas can autobox
     * primitive boolean fields. coloured(true) makes the controller show its on and off text in
     * colour.
     */
    private static Option<Boolean> bool(String key, boolean value, Supplier<Boolean> source, Consumer<Boolean> destination) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(value, source, destination)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Colours are stored as packed ARGB ints, but YACL edits java.awt.Color, so this helper
     * converts both ways. Color(int, true) keeps the top byte as alpha, whereas with false the
     * alpha would be forced to 255. getRGB packs the chosen colour back into the same ARGB layout.
     * Example: 0x80FF0000 becomes a Color with alpha 128 and red 255, and getRGB returns the same
     * bits. allowAlpha(true) lets the picker edit that alpha byte, so the round trip keeps it.
     */
    private static Option<Color> color(String key, int value, IntSupplier source, IntConsumer destination) {
        return Option.<Color>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(new Color(value, true), () -> new Color(source.getAsInt(), true), color -> destination.accept(color.getRGB()))
                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                .build();
    }

    /**
     * Integer slider bounded to the inclusive range min to max in steps of 1. Callers pass 1 to 60
     * for throwRodWarningTime and 240 to 360 for alertTime, whose defaults of 20 and 300 lie
     * inside those ranges.
     */
    private static Option<Integer> slider(String key, int value, int min, int max, Supplier<Integer> source, Consumer<Integer> destination) {
        return Option.<Integer>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(value, source, destination)
                .controller(option -> IntegerSliderControllerBuilder.create(option).range(min, max).step(1))
                .build();
    }
}
