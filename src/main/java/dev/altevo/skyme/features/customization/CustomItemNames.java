/*
 * Adds the client command /skyme custom renameItem, which gives a custom name to the item in the
 * player's main hand. With no argument it opens a customization screen. With a text component or
 * plain text it stores that name through the config manager, keyed by the item's uuid. Both paths
 * first require Skyblock features to be active and a non-empty uuid, and report failures as red
 * translated errors after the mod prefix.
 */
package dev.altevo.skyme.features.customization;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.customization.screen.CustomizeScreen;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.arguments.ComponentArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

public final class CustomItemNames {

    private CustomItemNames() {
    }

    /**
     * Only registers a listener, so the command exists once Fabric fires the client command
     * registration callback.
     */
    static void init() {
        ClientCommandRegistrationCallback.EVENT.register(CustomItemNames::registerCommands);
    }

    private static void registerCommands(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            CommandBuildContext commandBuildContext
    ) {
        // Builds the tree skyme → custom → renameItem, with two argument children under
        // renameItem, and registers it as a single root.
        LiteralArgumentBuilder<FabricClientCommandSource> skymeCommand = ClientCommands.literal("skyme");
        LiteralArgumentBuilder<FabricClientCommandSource> custom = ClientCommands.literal("custom");
        LiteralArgumentBuilder<FabricClientCommandSource> renameItem = ClientCommands.literal("renameItem");
        renameItem.executes(commandContext -> openScreen(commandContext.getSource()));
        // Parsed with the build context passed to the callback, so this argument yields a styled
        // Component rather than a plain string.
        ArgumentCommandNode<FabricClientCommandSource, Component> textComponentNode = ClientCommands.argument(
                "textComponent",
                ComponentArgument.textComponent(commandBuildContext)
        ).executes(commandContext -> renameItem(
                commandContext.getSource(),
                commandContext.getArgument("textComponent", Component.class)
        )).build();
        renameItem.then(textComponentNode);
        // greedyString takes the rest of the input, spaces included, and nullToEmpty wraps it as
        // an unstyled literal component.
        ArgumentCommandNode<FabricClientCommandSource, String> basicTextNode = ClientCommands.argument(
                "basicText",
                StringArgumentType.greedyString()
        ).executes(commandContext -> renameItem(
                commandContext.getSource(),
                Component.nullToEmpty(commandContext.getArgument("basicText", String.class))
        )).build();
        renameItem.then(basicTextNode);
        custom.then(renameItem);
        skymeCommand.then(custom);
        dispatcher.register(skymeCommand);
    }

    /**
     * message is a translation key, not literal text, so it is resolved client-side and coloured
     * red after the prefix.
     */
    private static void error(FabricClientCommandSource source, String message) {
        source.sendError(SkyMe.prefix().append(Component.translatable(message).withStyle(ChatFormatting.RED)));
    }

    /**
     * Returns 0 at the first failed check (Skyblock inactive, then empty hand, then missing uuid)
     * and 1 once the screen is queued.
     */
    private static int openScreen(FabricClientCommandSource source) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            error(source, "skyme.custom.renameItem.notOnSkyblock");
            return 0;
        }

        ItemStack heldItem = source.getPlayer().getMainHandItem();
        if (heldItem.isEmpty()) {
            error(source, "skyme.custom.renameItem.noItem");
            return 0;
        }

        String uuid = ArmorCustomization.uuid(heldItem);
        if (uuid.isEmpty()) {
            error(source, "skyme.custom.noItemUuid");
            return 0;
        }

        // Hands the screen to the Scheduler instead of setting it directly.
        Scheduler.queueOpenScreen(new CustomizeScreen(null, true));

        return 1;
    }

    private static int renameItem(FabricClientCommandSource source, Component itemName) {
        if (SkyblockState.skyblockFeaturesActive()) {
            ItemStack heldItem = source.getPlayer().getMainHandItem();
            String uuid = ArmorCustomization.uuid(heldItem);
            if (!uuid.isEmpty()) {
                // The name is written inside the config update callback, so the stored value goes
                // through the config manager.
                SkyMeConfigManager.update(config -> {
                    Style style = itemName.getStyle();
                    // Pin italic to an explicit value so an unset style isn't rendered italic as an item name
                    ((MutableComponent) itemName).setStyle(style.withItalic(style.isItalic()));
                    ArmorCustomization.setItemName(uuid, itemName);
                });
                // Feedback is sent straight after the update call, whatever the update itself
                // does.
                source.sendFeedback(SkyMe.prefix().append(Component.translatable("skyme.custom.renameItem.added")));
            } else {
                error(source, "skyme.custom.noItemUuid");
            }
        } else {
            error(source, "skyme.custom.renameItem.notOnSkyblock");
        }

        return Command.SINGLE_SUCCESS;
    }

}
