/*
 * Posts a green chat confirmation after a waypoint is added, naming its label, coordinates and
 * route. It can optionally add clickable buttons that send the coordinates to party or all chat.
 * The message passes through WaypointerChatFeedback.suppress before it is added to the local chat.
 */
package dev.altevo.skyme.features.waypointer.input;

import dev.altevo.skyme.features.waypointer.chat.WaypointerChatFeedback;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** What follows adding a waypoint: a chat confirmation, with buttons to share its coordinates. */
public final class WaypointAddFlow {
    /** Confirms the waypoint at {@code index} of {@code route} in chat. */
    public void afterWaypointAdded(WaypointGroup route, int index, boolean shareButtons) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is posted without a player, without a route, or when the index is outside the
        // route.
        if (client.player == null || route == null || index < 0 || index >= route.size()) return;
        Waypoint waypoint = route.get(index);
        String coordinates = waypoint.x() + ", " + waypoint.y() + ", " + waypoint.z();
        MutableComponent message = Component.translatableWithFallback("waypointer.command.waypoint.added",
                "Added %s at %s to %s", route.displayIndexLabel(index), coordinates, route.name())
                .withStyle(ChatFormatting.GREEN);
        if (shareButtons) {
            // The shared text reads like "x: 10, y: 64, z: -3", with the waypoint's name appended
            // after a space when it has one.
            String shared = "x: " + waypoint.x() + ", y: " + waypoint.y() + ", z: " + waypoint.z()
                    + (waypoint.hasName() ? " " + waypoint.name() : "");
            // Clicking a button runs the chat command with the shared text, and hovering shows
            // that exact command.
            message.append(button("waypointer.command.waypoint.share_party", "[Party]", "/pc " + shared));
            message.append(button("waypointer.command.waypoint.share_all", "[All]", "/ac " + shared));
        }
        client.gui.hud.getChat().addMessage(WaypointerChatFeedback.suppress(message));
    }

    private static Component button(String key, String fallback, String command) {
        // A leading literal space separates each button from the text before it.
        return Component.literal(" ").append(Component.translatableWithFallback(key, fallback)
                .withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent.RunCommand(command))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(command)))));
    }
}
