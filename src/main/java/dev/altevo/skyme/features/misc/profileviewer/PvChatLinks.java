package dev.altevo.skyme.features.misc.profileviewer;

import dev.altevo.skyme.features.misc.party.HypixelChatText;
import dev.altevo.skyme.mixin.containers.ContainerScreenPositionAccessor;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * Chat-side Profile Viewer entry points:
 * <ul>
 *   <li>Appends an {@code [Open <name>'s PV]} link after party and Party Finder join lines.</li>
 *   <li>Adds an {@code SkyMe /pv} button on a player's {@code <name>'s Profile} SkyBlock menu.</li>
 * </ul>
 */
public final class PvChatLinks {
    /**
     * Party join line ("<name> joined the party.").
     */
    private static final Pattern OTHERS_JOINED_PARTY = Pattern.compile("(?<name>.*) §ejoined the party\\.");

    /**
     * Dungeon-finder join line ("Party Finder > <name> joined the dungeon group! (<class> Level N)").
     */
    private static final Pattern DUNGEON_FINDER_JOIN = Pattern.compile(
        "§dParty Finder §f> (?<name>.*?) §ejoined the dungeon group! \\(§[a-fA-F0-9].* Level \\d+§[a-fA-F0-9]\\)");

    /**
     * Kuudra-finder join line ("Party Finder > <name> joined the group! (Combat Level N)").
     */
    private static final Pattern KUUDRA_FINDER_JOIN = Pattern.compile(
        "§dParty Finder §f> (?<name>.*?) §ejoined the group! \\(§[a-fA-F0-9]+Combat Level \\d+§e\\)");

    /**
     * SkyBlock profile-menu title. Player names are 1-16 chars of [A-Za-z0-9_], with an optional
     * " [GUEST]" suffix.
     */
    private static final Pattern PROFILE_MENU =
        Pattern.compile("(?<name>[A-Za-z0-9_]{1,16})'s? Profile(?: \\[GUEST])?");

    private PvChatLinks() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are never join lines.
            if (overlay) return;
            try {
                // Any exception while reading a line is logged rather than thrown out of the chat
                // event listener.
                onChat(HypixelChatText.removeResets(HypixelChatText.trimWhiteSpace(HypixelChatText.chatMessage(message))));
            } catch (Exception e) {
                ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read a party join line", e);
            }
        });

        ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
            // The position accessor cast below is valid only for container screens.
            if (!(screen instanceof AbstractContainerScreen<?> container)) return;
            if (!ProfileViewer.config().enabled || !ProfileViewer.config().hypixelMenuButton) return;
            if (!SkyblockState.skyblockFeaturesActive()) return;

            Matcher matcher = PROFILE_MENU.matcher(screen.getTitle().getString());
            // The whole title must match, and "'s?" also accepts names shown with a bare
            // apostrophe.
            if (!matcher.matches()) return;
            String playerName = matcher.group("name");

            // Place the button just left of the container, kept on screen.
            ContainerScreenPositionAccessor accessor = (ContainerScreenPositionAccessor) container;
            int width = 80;
            // Example: leftPos 200 gives x = 200 - 4 - 80 = 116; leftPos 50 would give -34, so x
            // is clamped to 2.
            int x = Math.max(2, accessor.skyme$museum$getLeftPos() - 4 - width);
            int y = accessor.skyme$museum$getTopPos();

            Button button = Button.builder(Component.literal("SkyMe /pv"), pressed -> {
                    if (minecraft.player != null) {
                        // Close the open container before switching screens.
                        minecraft.player.closeContainer();
                    }
                    // playerName is taken from the menu title when the button is built.
                    minecraft.gui.setScreen(new ProfileViewerScreen(playerName));
                })
                .tooltip(Tooltip.create(Component.literal("Open " + playerName + "'s profile in SkyMe's Profile Viewer")))
                .bounds(x, y, width, 20)
                .build();
            Screens.getWidgets(screen).add(button);
        });
    }

    static void onChat(String text) {
        if (!ProfileViewer.config().enabled || !ProfileViewer.config().partyJoinLinks) return;
        if (!SkyblockState.isOnHypixel()) return;

        String name = null;
        Matcher matcher;
        // Each assignment replaces matcher only if the earlier patterns failed, so after the
        // condition matcher is the one that matched and its "name" group is read.
        if ((matcher = OTHERS_JOINED_PARTY.matcher(text)).matches()
            || (matcher = DUNGEON_FINDER_JOIN.matcher(text)).matches()
            || (matcher = KUUDRA_FINDER_JOIN.matcher(text)).matches()) {
            // The group holds everything before the join text, so it is cleaned here and then
            // checked against the username rule below.
            name = HypixelChatText.cleanPlayerName(matcher.group("name"));
        }
        // Only link valid Minecraft usernames.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return;

        Minecraft minecraft = Minecraft.getInstance();
        // No link is offered for the local player's own join, compared case-insensitively; with no
        // player there is nobody to show it to.
        if (minecraft.player == null || name.equalsIgnoreCase(minecraft.player.getGameProfile().name())) return;

        // The link is only shown in the local chat, never sent to the server.
        minecraft.player.sendSystemMessage(link(name));
    }

    static Component link(String name) {
        return Component.literal("[Open " + name + "'s PV]")
            .withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(CommandLinks.click("/pv " + name))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(
                    "SkyMe Profile Viewer: " + name + "'s skills, dungeons, gear and more"))));
    }
}
