/*
 * Registers the SkyMe client commands and the key that opens the SkyMe hub. `init` adds an
 * end-of-tick handler for the menu key and two command-registration callbacks. The first callback
 * builds the whole `/skyme` tree, where each leaf either opens a screen through
 * `Scheduler.openScreenCommand` or calls a feature or update action. The second callback looks up
 * nodes that are already registered: `skyme`, `skymenav`, `smnavigate`, `smnav` and `hud`. From
 * them it builds `/sm`, `/nav`, `/custom`, `/chatrules` and `/hud`, and it skips any alias whose
 * target node is absent. Feedback reaches chat through `SkyMe.message`, and the asynchronous
 * API-key test hands its result back to the client thread before it prints.
 */
package dev.altevo.skyme.command;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.api.HypixelApi;
import dev.altevo.skyme.features.capes.Capes;
import dev.altevo.skyme.features.chat.rules.ChatRulesScreen;
import dev.altevo.skyme.features.fancybars.FancyStatusBars;
import dev.altevo.skyme.features.fancybars.StatusBarsConfigScreen;
import dev.altevo.skyme.features.fonts.FontsScreen;
import dev.altevo.skyme.features.misc.hudqol.ScoreboardEditorScreen;
import dev.altevo.skyme.features.misc.hudqol.SettingsBackupScreen;
import dev.altevo.skyme.features.sounds.ui.SoundManagerScreen;
import dev.altevo.skyme.features.superanimations.DropLedger;
import dev.altevo.skyme.features.superanimations.Simulate;
import dev.altevo.skyme.features.superanimations.SuperAnimations;
import dev.altevo.skyme.features.tools.ToolsFeatures;
import dev.altevo.skyme.hud.HudEditorScreen;
import dev.altevo.skyme.ui.home.SkyMeHomeScreen;
import dev.altevo.skyme.ui.patchnotes.PatchNotesScreen;
import dev.altevo.skyme.update.SelfUpdater;
import dev.altevo.skyme.update.UpstreamWatcher;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Registers the SkyMe client commands and the menu keybinding.
 * {@code /skyme} / {@code /sm} open the SkyMe hub; subcommands open the individual
 * screens or run update and diagnostic actions.
 */
public final class SkyMeCommand {
    /**
     * The constructor is private because all members are static, so instances are never needed.
     */
    private SkyMeCommand() {
    }

    /** Tests the configured API keys and reports each result in chat. */
    public static void testApiKeys() {
        // The "testing" notice is printed straight away, because the key check finishes later and
        // chat would otherwise stay silent until then.
        SkyMe.message(Component.translatable("skyme.api.testing").withStyle(ChatFormatting.GRAY));
        // `whenComplete` may run on whatever thread finished the future, so the reporting is moved
        // onto the client thread with `execute` before it touches chat.
        HypixelApi.testKeys().whenComplete((lines, error) -> Minecraft.getInstance().execute(() -> {
            // On failure a single red line is printed and the result list is never read, because
            // it is not usable when `error` is set.
            if (error != null) {
                SkyMe.message(Component.translatable("skyme.api.testFailed").withStyle(ChatFormatting.RED));
                return;
            }
            for (String line : lines) {
                // A line is colored green when its text ends with "valid" or ": online" and yellow
                // otherwise; for example "Key 1: valid" is green and "Status: offline" is yellow.
                SkyMe.message(Component.literal(line).withStyle(line.endsWith("valid") || line.endsWith(": online")
                        ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            }
        }));
    }

    /** Keybinding for {@code key.skyme.openMenu}; key code 344 (right shift) by default. */
    private static final KeyMapping OPEN_MENU = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.skyme.openMenu", InputConstants.Type.KEYSYM, 344, SkyMe.KEYBINDING_CATEGORY));

    /**
     * Registers the client-command callbacks and the menu keybinding.
     */
    public static void init() {
        // Keybinding: open the hub when no screen is open.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // `consumeClick` reports one buffered press per call, so the loop drains every press
            // from this tick. Once the first press opens the hub, later presses find a screen open
            // and open nothing more.
            while (OPEN_MENU.consumeClick()) {
                // The hub opens only when no screen is shown, so the key never replaces an open
                // GUI; the null argument gives it no parent screen.
                if (minecraft.gui.screen() == null) minecraft.gui.setScreen(SkyMeHomeScreen.create(null));
            }
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> {
            // The bare `/skyme` and `/skyme config` both open the home screen; each child below
            // adds one subcommand under the same root.
            dispatcher.register(ClientCommands.literal("skyme")
                    .executes(Scheduler.openScreenCommand(() -> SkyMeHomeScreen.create(null)))
                    .then(ClientCommands.literal("config")
                            .executes(Scheduler.openScreenCommand(() -> SkyMeHomeScreen.create(null))))
                    // Toggles the UI style and reports the switch.
                    .then(ClientCommands.literal("ui").executes(ctx -> {
                        // `toggleUiStyle` returns the new style, and that value is passed into
                        // `switchedMessage`, so the chat text names the style that is now active.
                        SkyMe.message(SkyMeHomeScreen.switchedMessage(SkyMeHomeScreen.toggleUiStyle()));
                        // Returning 1 tells Brigadier the command succeeded once; every handler in
                        // this tree follows the same pattern.
                        return 1;
                    }))
                    .then(ClientCommands.literal("patchnotes")
                            .executes(Scheduler.openScreenCommand(() -> new PatchNotesScreen(null))))
                    .then(ClientCommands.literal("gui")
                            .executes(Scheduler.openScreenCommand(() -> new HudEditorScreen(null))))
                    .then(ClientCommands.literal("hud")
                            .executes(Scheduler.openScreenCommand(() -> new HudEditorScreen(null))))
                    .then(ClientCommands.literal("scoreboard")
                            .executes(Scheduler.openScreenCommand(() -> new ScoreboardEditorScreen(null))))
                    .then(ClientCommands.literal("backups")
                            .executes(Scheduler.openScreenCommand(() -> new SettingsBackupScreen(null))))
                    // The Tools subcommands.
                    .then(ToolsFeatures.command("tools"))
                    // Capes subcommands under both /skyme cape and /skyme capes.
                    .then(Capes.command("cape"))
                    .then(Capes.command("capes"))
                    .then(ClientCommands.literal("fonts")
                            .executes(Scheduler.openScreenCommand(() -> new FontsScreen(null))))
                    .then(ClientCommands.literal("sounds")
                            .executes(Scheduler.openScreenCommand(() -> SoundManagerScreen.create(null))))
                    .then(ClientCommands.literal("chatrules")
                            .executes(Scheduler.openScreenCommand(() -> new ChatRulesScreen(null))))
                    .then(ClientCommands.literal("bars")
                            .executes(Scheduler.openScreenCommand(() -> new StatusBarsConfigScreen(FancyStatusBars.INSTANCE))))
                    .then(ClientCommands.literal("upstream")
                            .executes(ctx -> {
                                // A bare `/skyme upstream` runs the check, while `/skyme upstream
                                // ack` runs the acknowledge action instead.
                                UpstreamWatcher.check(true);
                                return 1;
                            })
                            .then(ClientCommands.literal("ack").executes(ctx -> {
                                UpstreamWatcher.acknowledge();
                                return 1;
                            })))
                    .then(ClientCommands.literal("update")
                            .executes(ctx -> {
                                // A bare `/skyme update` only checks; the `now`, `restart`,
                                // `remind` and `skip` children each run a single `SelfUpdater`
                                // action.
                                SelfUpdater.checkNow();
                                return 1;
                            })
                            .then(ClientCommands.literal("now").executes(ctx -> {
                                SelfUpdater.updateNow();
                                return 1;
                            }))
                            .then(ClientCommands.literal("restart").executes(ctx -> {
                                SelfUpdater.restartNow();
                                return 1;
                            }))
                            .then(ClientCommands.literal("remind").executes(ctx -> {
                                SelfUpdater.remindNextLaunch();
                                return 1;
                            }))
                            .then(ClientCommands.literal("skip").executes(ctx -> {
                                SelfUpdater.skipVersion();
                                return 1;
                            })))
                    .then(ClientCommands.literal("apikey")
                            .then(ClientCommands.literal("test").executes(ctx -> {
                                // `apikey` has no handler of its own, so only `/skyme apikey test`
                                // runs; a bare `/skyme apikey` does not parse as a complete
                                // command.
                                testApiKeys();
                                return 1;
                            })))
                    // Preview the buttons or a named cutscene: /skyme simulate [cutscene]
                    .then(ClientCommands.literal("simulate")
                            .executes(ctx -> {
                                // Without an argument, `simulate` prints clickable buttons instead
                                // of playing anything.
                                simulateButtons();
                                return 1;
                            })
                            .then(ClientCommands.argument("cutscene", StringArgumentType.word())
                                    .suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(Simulate.IDS, suggestions))
                                    .executes(ctx -> {
                                        // `word()` takes one token with no spaces. `Simulate.run`
                                        // returns false when the name is unknown, and then every
                                        // known ID is listed, joined by ", ".
                                        if (!Simulate.run(StringArgumentType.getString(ctx, "cutscene"))) {
                                            SkyMe.message(Component.translatable("skyme.superAnimations.simulate.unknown",
                                                    String.join(", ", Simulate.IDS)).withStyle(ChatFormatting.RED));
                                        }
                                        return 1;
                                    })))
                    // Drop-ledger grid: /skyme ledger
                    .then(ClientCommands.literal("ledger").executes(ctx -> {
                        // The drop-ledger grid produced by `DropLedger.open` is handed to
                        // `SuperAnimations.play` together with the flag `true`.
                        SuperAnimations.play(DropLedger.open(), true);
                        return 1;
                    }))
                    // Quick status dump: /skyme status (version + current Hypixel/SkyBlock state).
                    .then(ClientCommands.literal("status").executes(ctx -> {
                        // Builds one gray line, for example "v<version> | Hypixel: true |
                        // SkyBlock: false | mode: … | SkyBlock features active: false".
                        SkyMe.message(Component.literal("v" + SkyMe.VERSION + " | Hypixel: " + SkyblockState.isOnHypixel()
                                + " | SkyBlock: " + SkyblockState.isOnSkyblock() + " | mode: " + SkyblockState.mode()
                                + " | SkyBlock features active: " + SkyblockState.skyblockFeaturesActive())
                                .withStyle(ChatFormatting.GRAY));
                        return 1;
                    }))
            );
        });

        // This callback reads nodes from the dispatcher, so it only finds `skyme` if the first
        // callback has already registered it in the same pass.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> {
            // /sm is a shortcut for /skyme.
            CommandNode<FabricClientCommandSource> skymeNode = dispatcher.getRoot().getChild("skyme");
            // If `skyme` is missing, the `/sm` alias is left out rather than redirecting to
            // nothing.
            if (skymeNode != null) {
                // The redirect sends any further arguments to the `skyme` node, so `/sm ui`
                // behaves like `/skyme ui`. `executes` is still needed so that a bare `/sm` opens
                // the hub.
                dispatcher.register(ClientCommands.literal("sm")
                        .executes(Scheduler.openScreenCommand(() -> SkyMeHomeScreen.create(null)))
                        .redirect(skymeNode));
            }

            // Shortcut chat commands: /nav, /custom, /chatrules and /hud.
            registerShortcuts(dispatcher);
        });
    }

    /** Registers the {@code /nav}, {@code /custom}, {@code /chatrules} and {@code /hud} shortcuts. */
    private static void registerShortcuts(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Each shortcut below is built from nodes found under this root, and each one is skipped
        // when its target is absent.
        RootCommandNode<FabricClientCommandSource> root = dispatcher.getRoot();
        CommandNode<FabricClientCommandSource> skymeCommand = root.getChild("skyme");
        // `/nav` redirects into `/skymenav` and runs `/smnav`'s command when used bare.
        CommandNode<FabricClientCommandSource> navCommand = root.getChild("skymenav");
        CommandNode<FabricClientCommandSource> skymeNavigate = root.getChild("smnavigate");
        CommandNode<FabricClientCommandSource> skymeNav = root.getChild("smnav");
        // All three navigation nodes must exist; if any one is missing, `/nav` is not registered
        // at all.
        if (navCommand != null && skymeNavigate != null && skymeNav != null) {
            // Copy over `/smnavigate`'s subcommands that `/skymenav` doesn't have yet.
            for (CommandNode<FabricClientCommandSource> child : skymeNavigate.getChildren()) {
                // Only names that `skymenav` lacks are added, so its own subcommands keep priority
                // and the `smnavigate` children only fill the gaps.
                if (navCommand.getChild(child.getName()) == null) navCommand.addChild(child);
            }
            // A bare `/nav` runs the command of `smnav`, while `/nav` with arguments is redirected
            // into `skymenav`, which now also holds the copied children.
            dispatcher.register(ClientCommands.literal("nav")
                    .executes(skymeNav.getCommand())
                    .redirect(navCommand));
        }
        // `/hud` opens the HUD editor only if no `/hud` command is registered yet.
        CommandNode<FabricClientCommandSource> hudCommand = root.getChild("hud");
        // If some other client command already owns `/hud`, it is left alone and the HUD editor
        // stays reachable through `/skyme hud`.
        boolean hudTaken = hudCommand != null;

        // `/custom` depends on a `custom` child under `skyme`; the null check on `skymeCommand`
        // keeps this lookup from failing when the root is absent.
        CommandNode<FabricClientCommandSource> customCommand =
                skymeCommand == null ? null : skymeCommand.getChild("custom");
        if (customCommand != null) {
            // The alias both reuses the `custom` node's own handler for bare use and redirects, so
            // any subcommands of `custom` also work through `/custom`.
            dispatcher.register(ClientCommands.literal("custom")
                    .executes(customCommand.getCommand())
                    .redirect(customCommand));
        }

        CommandNode<FabricClientCommandSource> chatRulesCommand =
                skymeCommand == null ? null : skymeCommand.getChild("chatrules");
        if (chatRulesCommand != null) {
            // `/chatrules` copies only the handler, with no redirect, because the `chatrules` node
            // in the tree above has no children to forward to.
            dispatcher.register(ClientCommands.literal("chatrules")
                    .executes(chatRulesCommand.getCommand()));
        }

        if (!hudTaken) {
            // This registers a plain `/hud` that opens the HUD editor, the same screen as `/skyme
            // hud` and `/skyme gui`.
            dispatcher.register(ClientCommands.literal("hud")
                    .executes(Scheduler.openScreenCommand(() -> new HudEditorScreen(null))));
        }
    }

    /** Prints a clickable [cutscene name] button for every preview. */
    private static void simulateButtons() {
        // All the buttons are added to this one component, so they appear on a single chat line
        // after the gray prompt.
        MutableComponent line = Component.translatable("skyme.superAnimations.simulate.pick").withStyle(ChatFormatting.GRAY);
        for (String id : Simulate.IDS) {
            // Each button shows the translated name of its cutscene in brackets, and clicking it
            // runs `/skyme simulate <id>`, which takes the argument branch above.
            line.append(" ").append(Component.literal("[")
                            .append(Component.translatable("skyme.superAnimations.simulate." + id)).append("]")
                    .withStyle(style -> style.withColor(ChatFormatting.LIGHT_PURPLE)
                            .withClickEvent(new ClickEvent.RunCommand("/skyme simulate " + id))));
        }
        // The line is sent once after the loop; if there are no IDs, only the prompt is shown.
        SkyMe.message(line);
    }
}
