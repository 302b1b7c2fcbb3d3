/*
 * Builds the YACL category for event settings: one Winter group holding one boolean option. The
 * option is bound to the live config, and its reset value is read from a separate default
 * instance.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class ShEventsCategory {

    private ShEventsCategory() {}

    private static final String KEY = "skyme.events.config.";

    /**
     * Values from defaultConfig become the option's reset default. Edits go straight into
     * config.shEvents through lambdas that capture w. Both configs must have a non-null
     * shEvents.winter when this runs.
     */
    public static ConfigCategory create(SkyMeConfig defaultConfig, SkyMeConfig config) {
        ShEventsConfig def = defaultConfig.shEvents;
        ShEventsConfig w = config.shEvents;

        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.events.config"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "winter"))
                        .option(bool("winter.newYearCakeReminder", def.winter.newYearCakeReminder,
                                () -> w.winter.newYearCakeReminder,
                                v -> w.winter.newYearCakeReminder = v))
                        .build())
                .build();
    }

    /**
     * key is relative to KEY. "winter.newYearCakeReminder" becomes the name key
     * "skyme.events.config.winter.newYearCakeReminder" and the tooltip key with ".@Tooltip" added.
     * The description is built without RiskMarker, so no risk prefix or warning is added here.
     */
    private static Option<Boolean> bool(String key, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

}
