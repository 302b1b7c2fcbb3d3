/*
 * Builds the config-screen option group for the media controller. The initial config supplies each
 * option's default, while getters and setters go through the live supplier on every call, so edits
 * land in whatever config object it returns at that moment. Two boolean toggles, a label, a text
 * field and two buttons are added; the buttons call the controller directly instead of holding a
 * binding.
 */
package dev.altevo.skyme.features.misc.spotify;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * The controller's config group: the panel and song pop-up toggles, and the
 * Web API account (client id, connect and disconnect).
 */
public final class SpotifyOptions {
    /**
     * Prefix shared by every translation key here; tooltip keys add ".@Tooltip" to the option's
     * key, e.g. "skyme.misc.spotify.panel.@Tooltip".
     */
    private static final String KEY = "skyme.misc.spotify.";

    private SpotifyOptions() {
    }

    public static OptionGroup group(SpotifyConfig initial, Supplier<SpotifyConfig> live) {
        OptionGroup.Builder builder = OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "group"))
                .description(OptionDescription.of(Component.translatable(KEY + "group.@Tooltip")));

        builder.option(Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "panel"))
                .description(OptionDescription.of(Component.translatable(KEY + "panel.@Tooltip")))
                .binding(initial.panel, () -> live.get().panel, value -> live.get().panel = value)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build());

        builder.option(Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + "songPopup"))
                .description(OptionDescription.of(Component.translatable(KEY + "songPopup.@Tooltip")))
                .binding(initial.songPopup, () -> live.get().songPopup, value -> live.get().songPopup = value)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build());

        // Account explanation, showing the redirect address to register.
        builder.option(LabelOption.create(Component.translatable(KEY + "account.label",
                "http://127.0.0.1:43117/callback")));

        // The setter stores null as "" and strips surrounding whitespace, so a pasted " abc " is
        // saved as "abc"; the tooltip gets the same redirect address as a format argument as the
        // label above.
        builder.option(Option.<String>createBuilder()
                .name(Component.translatable(KEY + "clientId"))
                .description(OptionDescription.of(Component.translatable(KEY + "clientId.@Tooltip",
                        "http://127.0.0.1:43117/callback")))
                .binding(initial.clientId, () -> live.get().clientId,
                        value -> live.get().clientId = value == null ? "" : value.strip())
                .controller(StringControllerBuilder::create)
                .build());

        // Connect reads the client id from the config manager's current config at click time, not
        // from this field's pending value.
        builder.option(ButtonOption.createBuilder()
                .name(Component.translatable(KEY + "connect"))
                .description(OptionDescription.of(Component.translatable(KEY + "connect.@Tooltip")))
                .action(screen -> SpotifyController.connectAccount())
                .build());

        // Disconnect also clears the controller's remembered audible level and held volume, so
        // volume memory does not carry over.
        builder.option(ButtonOption.createBuilder()
                .name(Component.translatable(KEY + "disconnect"))
                .description(OptionDescription.of(Component.translatable(KEY + "disconnect.@Tooltip")))
                .action(screen -> SpotifyController.disconnectAccount())
                .build());

        return builder.build();
    }
}
