/*
 * Hooks incoming game messages and client commands. Ordinary messages (not action-bar overlays)
 * that contain a coordinate triple get a green clickable suffix, which runs the individual
 * waypoint command with those numbers. The share command sends the player's block position in the
 * "x: , y: , z: " form that the pattern itself recognises.
 */
package dev.altevo.skyme.features.helpers.world;

import dev.altevo.skyme.features.helpers.world.waypoint.IndividualWaypoint;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Positions in chat ("x: 12, y: 70, z: -5" or "12 70 -5"): a "[Set Waypoint]" link is added that sets
 * the individual waypoint there; with the share command on, "/skymesharepos" sends the player's own
 * position to chat in that form.
 */
public final class ChatPositionShare {
    /**
     * Each "x:", "y:", "z:" prefix and each comma is optional. x and z take up to 7 digits and y
     * up to 3, each with an optional minus sign. Example: "x: 12, y: 70, z: -5" yields 12, 70 and
     * -5.
     */
    static final Pattern POSITION = Pattern.compile("(?:x: ?)?(?<x>-?\\d{1,7}),? (?:y: ?)?(?<y>-?\\d{1,3}),? (?:z: ?)?(?<z>-?\\d{1,7})");
    public static final String SHARE_COMMAND = "skymesharepos";

    private ChatPositionShare() {
    }

    public static void init() {
        // Overlay messages pass through unchanged.
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> overlay ? message : onMessage(message));
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(ClientCommands.literal(SHARE_COMMAND)
                .executes(context -> {
                    // Returns 0 and sends nothing while the share option is off.
                    if (!WorldHelpers.config().waypoints.sharePositionCommand) return 0;
                    share();
                    return 1;
                })));
    }

    static Component onMessage(Component message) {
        if (!WorldHelpers.config().waypoints.enableChatWaypoints || !SkyblockState.skyblockFeaturesActive()) return message;
        Matcher matcher = POSITION.matcher(message.getString());
        // Only the first match in a message gets a link; with no match, the original component is
        // returned.
        if (!matcher.find()) return message;
        String command = "/" + IndividualWaypoint.COMMAND + " " + matcher.group("x") + " " + matcher.group("y") + " " + matcher.group("z");
        // Appends to a copy, so the incoming component is not modified.
        return message.copy().append(Component.literal(" [Set Waypoint]")
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withClickEvent(CommandLinks.click(command))));
    }

    static void share() {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        // Uses block coordinates, so the three values are integers that the pattern can read back.
        String text = "x: " + player.getBlockX() + ", y: " + player.getBlockY() + ", z: " + player.getBlockZ();
        player.connection.sendChat(text);
    }
}
