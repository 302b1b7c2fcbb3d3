/*
 * Builds the settings-screen option groups for the command features: one group of four wiki
 * toggles and one last-storage group with a toggle and a free-text command. Each option binds to a
 * config field through three parts: a default read once from the CONFIG passed in, and a getter
 * and setter that call GET_CONFIG on every use. The private bool helper derives both translation
 * keys from a single key suffix, so every toggle is built the same way.
 */
package dev.altevo.skyme.features.misc.commands;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CommandsOptions {


    private CommandsOptions() {}


    /**
     * CONFIG only supplies defaults at build time, while reads and writes go through GET_CONFIG
     * each time, so a config object swapped in after the screen is built still receives the edits.
     * The returned list is immutable and keeps the wiki group first.
     */
    public static List<OptionGroup> groups(CommandsConfig CONFIG, Supplier<CommandsConfig> GET_CONFIG) {
        // The fallback command is built inline rather than through bool because it is a String
        // option edited with a plain text field; its keys repeat the skyme.misc.lastStorage prefix
        // by hand.
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.betterWiki"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.betterWiki.@Tooltip")))
                        .option(bool(
                                "betterWiki.enabled",
                                CONFIG.betterWiki.enabled,
                                () -> GET_CONFIG.get().betterWiki.enabled,
                                b -> GET_CONFIG.get().betterWiki.enabled = b))
                        .option(bool(
                                "betterWiki.skyblockGuide",
                                CONFIG.betterWiki.skyblockGuide,
                                () -> GET_CONFIG.get().betterWiki.skyblockGuide,
                                b -> GET_CONFIG.get().betterWiki.skyblockGuide = b))
                        .option(bool(
                                "betterWiki.autoOpenWiki",
                                CONFIG.betterWiki.autoOpenWiki,
                                () -> GET_CONFIG.get().betterWiki.autoOpenWiki,
                                b -> GET_CONFIG.get().betterWiki.autoOpenWiki = b))
                        .option(bool(
                                "betterWiki.menuOpenWiki",
                                CONFIG.betterWiki.menuOpenWiki,
                                () -> GET_CONFIG.get().betterWiki.menuOpenWiki,
                                b -> GET_CONFIG.get().betterWiki.menuOpenWiki = b))
                        .build(),

                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.lastStorage"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.lastStorage.@Tooltip")))
                        .option(bool(
                                "lastStorage.openLastStorage",
                                CONFIG.lastStorage.openLastStorage,
                                () -> GET_CONFIG.get().lastStorage.openLastStorage,
                                b -> GET_CONFIG.get().lastStorage.openLastStorage = b))
                        .option(Option.<String>createBuilder()
                                .name(Component.translatable("skyme.misc.lastStorage.fallbackCommand"))
                                .description(OptionDescription.of(Component.translatable("skyme.misc.lastStorage.fallbackCommand.@Tooltip")))
                                .binding(
                                        CONFIG.lastStorage.fallbackCommand,
                                        () -> GET_CONFIG.get().lastStorage.fallbackCommand,
                                        s -> GET_CONFIG.get().lastStorage.fallbackCommand = s)
                                .controller(StringControllerBuilder::create)
                                .build())
                        .build()
        );
    }

    /**
     * KEY is appended to skyme.misc. for the name, and .@Tooltip is added for the description; for
     * example betterWiki.enabled yields skyme.misc.betterWiki.enabled and
     * skyme.misc.betterWiki.enabled.@Tooltip. The controller shows the boolean in colour.
     */
    private static Option<Boolean> bool(String KEY, boolean DEFAULT, Supplier<Boolean> GET, java.util.function.Consumer<Boolean> SET) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.misc." + KEY))
                .description(OptionDescription.of(Component.translatable("skyme.misc." + KEY + ".@Tooltip")))
                .binding(DEFAULT, GET, SET)
                .controller(br -> BooleanControllerBuilder.create(br).coloured(true))
                .build();
    }
}
