/*
 * Shared helpers for the waypoint client commands. They filter tab-completion suggestions against
 * what the player has typed and send colored chat feedback, always passed through
 * WaypointerChatFeedback.suppress. The info, success, warn and error helpers differ only in color
 * and in whether sendFeedback or sendError is used. routeSuccess prefixes a message with a
 * clickable route name.
 */
package dev.altevo.skyme.features.waypointer.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.altevo.skyme.features.waypointer.chat.WaypointerChatFeedback;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class CommandHelpers {
    private CommandHelpers() {
    }

    public static void suggestText(SuggestionsBuilder builder, String text, String tooltip) {
        suggestText(builder, text, Component.literal(tooltip));
    }

    /**
     * A null or blank text is never suggested. Matching is a case-insensitive prefix test, so
     * "Mines" is offered when the player has typed "mi".
     */
    public static void suggestText(SuggestionsBuilder builder, String text, Component tooltip) {
        if (text == null || text.isBlank()) {
            return;
        }

        if (text.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
            builder.suggest(text, tooltip);
        }
    }

    static void info(FabricClientCommandSource source, Component message) {
        source.sendFeedback(WaypointerChatFeedback.suppress(message));
    }

    static void success(FabricClientCommandSource source, Component message) {
        // The style goes on a copy, so the caller's component keeps its own formatting.
        source.sendFeedback(WaypointerChatFeedback.suppress(message.copy().withStyle(ChatFormatting.GREEN)));
    }

    static void warn(FabricClientCommandSource source, Component message) {
        source.sendFeedback(WaypointerChatFeedback.suppress(message.copy().withStyle(ChatFormatting.YELLOW)));
    }

    static void error(FabricClientCommandSource source, Component message) {
        source.sendError(WaypointerChatFeedback.suppress(message.copy().withStyle(ChatFormatting.RED)));
    }

    static MutableComponent routeName(WaypointGroup group) {
        // A null group or a blank name shows as "?". A null group also gets plain aqua text with
        // no click action, since it has no id to open.
        String name = group == null || group.name().isBlank() ? "?" : group.name();
        if (group == null) {
            return Component.literal(name).withStyle(ChatFormatting.AQUA);
        }
        return Component.literal(name)
                .withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent.RunCommand("/waypoints gui " + StringArgumentType.escapeIfRequired(group.id())))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable("waypointer.command.route.open_hover"))));
    }

    static void routeSuccess(FabricClientCommandSource source, WaypointGroup group, Component message) {
        // The line renders as the route name, a gray separator, then the message in green.
        source.sendFeedback(WaypointerChatFeedback.suppress(Component.empty()
                .append(routeName(group))
                .append(Component.literal(" › ").withStyle(ChatFormatting.DARK_GRAY))
                .append(message.copy().withStyle(ChatFormatting.GREEN))));
    }
}
