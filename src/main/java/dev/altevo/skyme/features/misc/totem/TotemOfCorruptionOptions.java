/*
 * Builds the config screen group for the Totem of Corruption settings. Each option takes its
 * default from the `config` argument, while its getter and setter call the supplier `c` on every
 * access, so reads and writes go to whatever config `c` returns at that moment. The colour setting
 * is stored as a chroma string and converted to and from `java.awt.Color` through
 * `TotemOfCorruption`. The sound volume option comes ready-made from `SkyMeSoundOptions`.
 */
package dev.altevo.skyme.features.misc.totem;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class TotemOfCorruptionOptions {
    /**
     * Translation key prefix. An option named "showOverlay" gets its name from
     * "skyme.misc.totem.showOverlay" and its tooltip from "skyme.misc.totem.showOverlay.@Tooltip".
     */
    private static final String KEY = "skyme.misc.totem.";

    /**
     * Only static helpers, so no instances are made.
     */
    private TotemOfCorruptionOptions() {}

    /**
     * `config` only provides default values. `c` is read again inside every getter and setter, so
     * a replaced config object is still the one edited. Returns a list holding one group, with
     * options in the order they are added here.
     */
    public static List<OptionGroup> groups(TotemOfCorruptionConfig config, Supplier<TotemOfCorruptionConfig> c) {
        return List.of(OptionGroup.createBuilder()
                .name(Component.translatable("skyme.misc.totem.group"))
                .option(bool("showOverlay", config.showOverlay, () -> c.get().showOverlay, v -> c.get().showOverlay = v))
                .option(bool("ownTotemOnly", config.ownTotemOnly, () -> c.get().ownTotemOnly, v -> c.get().ownTotemOnly = v))
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "distanceThreshold"))
                        .description(OptionDescription.of(Component.translatable(KEY + "distanceThreshold.@Tooltip")))
                        .binding(config.distanceThreshold, () -> c.get().distanceThreshold, v -> c.get().distanceThreshold = v)
                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 100).step(1))
                        .build())
                .option(bool("hideParticles", config.hideParticles, () -> c.get().hideParticles, v -> c.get().hideParticles = v))
                .option(Option.<TotemOfCorruptionConfig.OutlineType>createBuilder()
                        .name(Component.translatable(KEY + "outlineType"))
                        .description(OptionDescription.of(Component.translatable(KEY + "outlineType.@Tooltip")))
                        .binding(config.outlineType, () -> c.get().outlineType, v -> c.get().outlineType = v)
                        .controller(o -> EnumControllerBuilder.create(o).enumClass(TotemOfCorruptionConfig.OutlineType.class))
                        .build())
                .option(Option.<Color>createBuilder()
                        .name(Component.translatable(KEY + "color"))
                        .description(OptionDescription.of(Component.translatable(KEY + "color.@Tooltip")))
                        .binding(toColor(config.color), () -> toColor(c.get().color),
                                v -> c.get().color = TotemOfCorruption.toChromaColour(v.getRGB()))
                        .controller(o -> ColorControllerBuilder.create(o).allowAlpha(true))
                        .build())
                .option(Option.<String>createBuilder()
                        .name(Component.translatable(KEY + "warnTimes"))
                        .description(OptionDescription.of(Component.translatable(KEY + "warnTimes.@Tooltip")))
                        .binding(config.warnTimes, () -> c.get().warnTimes, v -> c.get().warnTimes = v)
                        .controller(StringControllerBuilder::create)
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.translatable(KEY + "warnWhenExpired"))
                        .description(OptionDescription.of(Component.translatable(KEY + "warnWhenExpired.@Tooltip")))
                        .binding(config.warnWhenExpired, () -> c.get().warnWhenExpired, v -> c.get().warnWhenExpired = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(SkyMeSoundOptions.volume(SkyMeSound.TOTEM_OF_CORRUPTION))
                .build());
    }

    /**
     * Parses the stored chroma string to an int. The `true` flag makes `Color` read the top byte
     * of that int as alpha instead of forcing it opaque.
     */
    private static Color toColor(String chroma) {
        return new Color(TotemOfCorruption.parseChromaColour(chroma), true);
    }

    /**
     * Shared builder for on/off options: it derives both translation keys from `name` and uses a
     * boolean controller whose value text is coloured.
     */
    private static Option<Boolean> bool(String name, boolean def, Supplier<Boolean> g,
                                        Consumer<Boolean> s) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + name))
                .description(OptionDescription.of(Component.translatable(KEY + name + ".@Tooltip")))
                .binding(def, g, s)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }
}
