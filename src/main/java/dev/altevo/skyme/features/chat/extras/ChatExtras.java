/*
 * Builds the chat-extras section of the YACL config screen and starts the peek key binding and the
 * scam screener. groups takes binding defaults from one config and sends every getter and setter
 * through a supplier onto target.chatExtras, which is read at call time, so the screen edits the
 * target instance. The setters for centered text, smooth separators and chat tabs also call
 * rescale so the chat rebuilds its lines after the change. Every translation key is KEY plus an
 * option id, and descriptions add TOOLTIP_SUFFIX.
 */
package dev.altevo.skyme.features.chat.extras;

import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.config.RiskMarker;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ChatExtras {

    /**
     * Option ids are appended to this prefix. For example, "chatTabs.enabled" gives
     * skyme.config.chatExtras.chatTabs.enabled, and its description key ends in .@Tooltip.
     */
    private static final String KEY = "skyme.config.chatExtras.";
    private static final String TOOLTIP_SUFFIX = ".@Tooltip";

    private ChatExtras() {
    }

    /**
     * Registers the peek key mapping first. Until this runs, ChatPeek.peek returns false unless a
     * test forces it on.
     */
    public static void init() {
        ChatPeek.init();
        ScamScreener.init();
    }

    /**
     * Returns three groups: the main chat options, the scam screener options, and the whitelist as
     * a collapsed list option whose new entries start as empty strings. The channel-switch option
     * is built by hand so RiskMarker supplies its name and description. It does not rescale,
     * because it only decides whether ChatTabs.select sends a command. Whitelist edits are stored
     * as a new ArrayList, not as the list YACL passes in.
     */
    public static List<OptionGroup> groups(SkyMeConfig config, SkyMeConfig target) {
        ChatExtrasConfig c = config.chatExtras;
        // Resolved on every get or set, so if target.chatExtras is later replaced, the options
        // follow the new object.
        Supplier<ChatExtrasConfig> s = () -> target.chatExtras;
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "group"))
                        .option(bool("betterHypixelChat.centeredText", c.betterHypixelChat.centeredText,
                                () -> s.get().betterHypixelChat.centeredText, b -> {
                                    s.get().betterHypixelChat.centeredText = b;
                                    // Centering changes how lines are laid out, so the chat is
                                    // told to rescale and rebuild them.
                                    rescale();
                                }))
                        .option(bool("betterHypixelChat.smoothSeparators", c.betterHypixelChat.smoothSeparators,
                                () -> s.get().betterHypixelChat.smoothSeparators, b -> {
                                    s.get().betterHypixelChat.smoothSeparators = b;
                                    rescale();
                                }))
                        .option(bool("chatTabs.enabled", c.chatTabs.enabled,
                                () -> s.get().chatTabs.enabled, b -> {
                                    s.get().chatTabs.enabled = b;
                                    // Tabs change which lines are visible, so the chat is rescaled
                                    // here as well.
                                    rescale();
                                }))
                        .option(Option.<Boolean>createBuilder()
                                .name(RiskMarker.name(KEY + "chatTabs.switchChannel"))
                                .description(RiskMarker.description(KEY + "chatTabs.switchChannel"))
                                .binding(c.chatTabs.switchChannel,
                                        () -> s.get().chatTabs.switchChannel,
                                        b -> s.get().chatTabs.switchChannel = b)
                                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                                .build())
                        .option(bool("chatPeek.enabled", c.chatPeek.enabled,
                                () -> s.get().chatPeek.enabled, b -> s.get().chatPeek.enabled = b))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable(KEY + "scamScreener"))
                        .description(OptionDescription.of(
                                Component.translatable(KEY + "scamScreener" + TOOLTIP_SUFFIX)))
                        .option(bool("scamScreener.enabled", c.scamScreener.enabled,
                                () -> s.get().scamScreener.enabled, b -> s.get().scamScreener.enabled = b))
                        .option(Option.<ChatExtrasConfig.ScamScreener.RiskLevel>createBuilder()
                                .name(Component.translatable(KEY + "scamScreener.minimumRiskLevel"))
                                .description(OptionDescription.of(Component.translatable(KEY + "scamScreener.minimumRiskLevel" + TOOLTIP_SUFFIX)))
                                .binding(c.scamScreener.minimumRiskLevel,
                                        () -> s.get().scamScreener.minimumRiskLevel,
                                        v -> s.get().scamScreener.minimumRiskLevel = v)
                                .controller(option -> EnumControllerBuilder.create(option)
                                        .enumClass(ChatExtrasConfig.ScamScreener.RiskLevel.class))
                                .build())
                        .option(bool("scamScreener.playSound", c.scamScreener.playSound,
                                () -> s.get().scamScreener.playSound, b -> s.get().scamScreener.playSound = b))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.SCAM_WARNING))
                        .build(),
                ListOption.<String>createBuilder()
                        .name(Component.translatable(KEY + "scamScreener.whitelist"))
                        .description(OptionDescription.of(Component.translatable(KEY + "scamScreener.whitelist" + TOOLTIP_SUFFIX)))
                        .binding(c.scamScreener.whitelist,
                                () -> s.get().scamScreener.whitelist,
                                l -> s.get().scamScreener.whitelist = new ArrayList<>(l))
                        .controller(StringControllerBuilder::create)
                        .initial("")
                        .collapsed(true)
                        .build()
        );
    }

    /**
     * Asks the chat component to rebuild its lines. It does nothing when gui or its hud is still
     * null, so setters can run without a HUD in place.
     */
    private static void rescale() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui != null && mc.gui.hud != null) {
            mc.gui.hud.getChat().rescaleChat();
        }
    }

    /**
     * Shared builder for plain on/off options. The name and description come from KEY + id, and
     * the controller colours the true/false value.
     */
    private static Option<Boolean> bool(String id, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + id))
                .description(OptionDescription.of(Component.translatable(KEY + id + TOOLTIP_SUFFIX)))
                .binding(def, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }
}
