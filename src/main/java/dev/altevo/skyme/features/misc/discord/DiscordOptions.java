/*
 * Builds one settings group for the Discord presence: an on/off toggle, three enum pickers for the
 * details line, the state line and the automatic mode, and three text fields for custom details,
 * custom state and the application id. Defaults come from the CONFIG given once, while each getter
 * and setter resolves the current config through GET_CONFIG. Some setters rewrite a value before
 * storing it, so what is saved can differ from what was typed.
 */
package dev.altevo.skyme.features.misc.discord;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class DiscordOptions {

    private static final String KEY = "skyme.misc.discord.";

    private DiscordOptions() {}


    /**
     * Because text wraps the applicationId setter, the value is first cut to 100 characters and
     * then trimmed, so the stored id has no surrounding spaces when
     * DiscordAssets.parseApplicationId later reads it.
     */
    public static List<OptionGroup> groups(DiscordConfig CONFIG, Supplier<DiscordConfig> GET_CONFIG) {
        return List.of(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "group"))
                .description(OptionDescription.of(Component.translatable(KEY + "group.@Tooltip")))

                .option(Option.<Boolean>createBuilder()
                        .name(Component.translatable(KEY + "enabled"))
                        .description(OptionDescription.of(Component.translatable(KEY + "enabled.@Tooltip")))
                        .binding(CONFIG.enabled, () -> GET_CONFIG.get().enabled, b -> GET_CONFIG.get().enabled = b)
                        .controller(BooleanControllerBuilder::create)
                        .build())

                .option(status("details",  CONFIG.details,  () -> GET_CONFIG.get().details,  s -> GET_CONFIG.get().details  = s))
                .option(status("state",    CONFIG.state,    () -> GET_CONFIG.get().state,    s -> GET_CONFIG.get().state    = s))
                // autoMode cannot point at AUTO_STATUS itself; it falls back to NONE
                .option(status("autoMode", CONFIG.autoMode, () -> GET_CONFIG.get().autoMode, s -> GET_CONFIG.get().autoMode = (s == DiscordStatus.AUTO_STATUS) ? DiscordStatus.NONE : s))

                .option(text("customDetails", CONFIG.customDetails, () -> GET_CONFIG.get().customDetails, s -> GET_CONFIG.get().customDetails = s))
                .option(text("customState",   CONFIG.customState,   () -> GET_CONFIG.get().customState,   s -> GET_CONFIG.get().customState   = s))
                .option(text("applicationId", CONFIG.applicationId, () -> GET_CONFIG.get().applicationId, s -> GET_CONFIG.get().applicationId = s.trim()))

                .build());
    }

    /**
     * The enum controller offers every DiscordStatus constant, so AUTO_STATUS appears in all three
     * pickers; only the autoMode setter rewrites it.
     */
    private static Option<DiscordStatus> status(String KEY_SUFFIX, DiscordStatus DEFAULT, Supplier<DiscordStatus> GET, java.util.function.Consumer<DiscordStatus> SET) {
        return Option.<DiscordStatus>createBuilder()
                .name(Component.translatable(KEY + KEY_SUFFIX))
                .description(OptionDescription.of(Component.translatable(KEY + KEY_SUFFIX + ".@Tooltip")))
                .binding(DEFAULT, GET, SET)
                .controller(o -> EnumControllerBuilder.create(o).enumClass(DiscordStatus.class))
                .build();
    }

    // Text values are cut to at most 100 characters before being stored.
    private static Option<String> text(String KEY_SUFFIX, String DEFAULT, Supplier<String> GET, java.util.function.Consumer<String> SET) {
        // For example, a 150-character entry is stored as its first 100 characters, while a
        // 100-character entry passes through unchanged because the check is strictly greater than
        // 100.
        return Option.<String>createBuilder()
                .name(Component.translatable(KEY + KEY_SUFFIX))
                .description(OptionDescription.of(Component.translatable(KEY + KEY_SUFFIX + ".@Tooltip")))
                .binding(DEFAULT, GET, value -> SET.accept(value.length() > 100 ? value.substring(0, 100) : value))
                .controller(StringControllerBuilder::create)
                .build();
    }
}
