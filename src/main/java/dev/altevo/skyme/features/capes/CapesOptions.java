/*
 * Builds the Capes category for the YACL options screen from two configs: the wrapper supplies
 * each option's default value, while the getters and setters read and write the backing config's
 * capes section through a supplier. Besides the button that opens the capes menu, it holds two
 * boolean switches built by bool and a text option for the ffmpeg path. Changing the enabled
 * switch also schedules a cape re-share.
 */
package dev.altevo.skyme.features.capes;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.config.SkyMeConfig;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The Capes category inside the YACL options screen: a button opening the capes
 * menu, the behaviour switches and the ffmpeg override.
 */
public final class CapesOptions {
    /**
     * Prefix for every translation key; bool appends the option name and then ".@Tooltip" for the
     * description.
     */
    private static final String KEY = "skyme.config.capes.";

    private CapesOptions() {
    }

    public static ConfigCategory create(SkyMeConfig wrapper, SkyMeConfig backing) {
        CapesConfig data = wrapper.capes;
        // Reads backing.capes on each call instead of capturing it, so if the capes object on the
        // backing config is replaced, the new one is still the one read and written.
        var liveConfig = (Supplier<CapesConfig>) () -> backing.capes;
        // The ffmpeg setter stores null as an empty string and strips surrounding whitespace, so "
        // ffmpeg " is saved as "ffmpeg".
        return ConfigCategory.createBuilder()
            .name(Component.translatable(KEY + "category"))
            .tooltip(Component.translatable(KEY + "category.@Tooltip"))
            .option(ButtonOption.createBuilder()
                .name(Component.translatable(KEY + "open"))
                .description(OptionDescription.of(Component.translatable(KEY + "open.@Tooltip")))
                .text(Component.translatable("skyme.config.open"))
                .action(screen -> Minecraft.getInstance().gui.setScreen(new CapesScreen(screen)))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "look"))
                .description(OptionDescription.of(Component.translatable(KEY + "look.@Tooltip")))
                .option(bool("enabled", data.enabled, () -> liveConfig.get().enabled, value -> {
                    // The old value is compared before writing, so a share is scheduled only when
                    // the value actually flips, not when an unchanged value is saved.
                    boolean changed = liveConfig.get().enabled != value;
                    liveConfig.get().enabled = value;
                    if (changed) {
                        CapeSync.scheduleShare();
                    }
                }))
                .option(bool("animate", data.animate, () -> liveConfig.get().animate, value -> liveConfig.get().animate = value))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "videos"))
                .description(OptionDescription.of(Component.translatable(KEY + "videos.@Tooltip")))
                .option(Option.<String>createBuilder()
                    .name(Component.translatable(KEY + "ffmpegPath"))
                    .description(OptionDescription.of(Component.translatable(KEY + "ffmpegPath.@Tooltip")))
                    .binding(data.ffmpegPath, () -> liveConfig.get().ffmpegPath,
                        value -> liveConfig.get().ffmpegPath = value == null ? "" : value.strip())
                    .controller(StringControllerBuilder::create)
                    .build())
                .build())
            .build();
    }

    /**
     * Shared builder for the switches: the name "animate" gives the keys
     * skyme.config.capes.animate and skyme.config.capes.animate.@Tooltip, with a coloured on/off
     * controller.
     */
    private static Option<Boolean> bool(String name, boolean def,
                                        Supplier<Boolean> getter,
                                        Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
            .name(Component.translatable(KEY + name))
            .description(OptionDescription.of(Component.translatable(KEY + name + ".@Tooltip")))
            .binding(def, getter, setter)
            .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
            .build();
    }
}
