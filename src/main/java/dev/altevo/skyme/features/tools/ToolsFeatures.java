/*
 * Starts alert handling and builds a client command tree. Its bare form and subcommands open the
 * tools screen, the key screen or a single tab, prefill the item tab, or run an auction check.
 * Each screen opening goes through Scheduler.openScreenCommand, and the tab argument suggests ids
 * taken from ToolsTabs.TABS.
 */
package dev.altevo.skyme.features.tools;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.altevo.skyme.util.Scheduler;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Starts the tools' background features and builds the tools command tree.
 */
public final class ToolsFeatures {

    private ToolsFeatures() {}

    public static void init() {
        ToolsAlerts.init();
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> command(String name) {
        // Brigadier prefers a matching literal over the generic tab argument, so connect, item and
        // whysnipe are not read as tab ids.
        return ClientCommands.literal(name)
                // Bare command opens the tools screen.
                .executes(Scheduler.openScreenCommand(() -> new ToolsScreen(null, null)))
                // The key screen, returning to the tools screen.
                .then(ClientCommands.literal("connect")
                        .executes(Scheduler.openScreenCommand(() -> new ToolsConnectScreen(new ToolsScreen(null, null)))))
                // /tools item [name] — opens the item tab, pre-filled when a name is given.
                .then(ClientCommands.literal("item")
                        .executes(Scheduler.openScreenCommand(() -> new ToolsScreen(null, "item")))
                        .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // The greedy string takes the rest of the input, spaces
                                    // included; the name is stored before the screen is built, so
                                    // the item tab opens with it.
                                    ToolsTabsItemFlips.setItem(StringArgumentType.getString(ctx, "name"));
                                    // Uses the same opener as the bare item branch, so both behave
                                    // alike once the name is set.
                                    return Scheduler.openScreenCommand(() ->
                                            new ToolsScreen(null, "item")).run(ctx);
                                })))
                // /tools whysnipe <auction> — checks one auction.
                .then(ClientCommands.literal("whysnipe")
                        .then(ClientCommands.argument("auction", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // Runs the check directly without opening a screen; 1 is
                                    // returned as the success count.
                                    ToolsWhySnipe.check(StringArgumentType.getString(ctx, "auction"));
                                    return 1;
                                })))
                // /tools <tab> — open straight onto a tab.
                .then(ClientCommands.argument("tab", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(tabIds(), b))
                        .executes(ctx -> Scheduler.openScreenCommand(
                                () -> new ToolsScreen(null, StringArgumentType.getString(ctx, "tab")))
                                .run(ctx)));
    }

    /**
     * Gives the tab ids in ToolsTabs.TABS order for suggestions only; the word argument still
     * accepts any word and passes it to ToolsScreen.
     */
    static List<String> tabIds() {
        return ToolsTabs.TABS.stream().map(ToolsTabs.Tab::id).toList();
    }
}
