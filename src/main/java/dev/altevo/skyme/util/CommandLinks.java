/*
 * Turns a command string into either a chat click action or an immediate action. The choice
 * between sending and pre-filling the chat box comes from the config, which is read on every call,
 * so a changed option applies to the next link built or run.
 */
package dev.altevo.skyme.util;

import dev.altevo.skyme.config.SkyMeConfigManager;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ClickEvent;

/**
 * Commands the mod offers as links and buttons. With the General option "send command links
 * directly" they are sent at once; without it they are typed into the chat box for the player to
 * check and send.
 */
public final class CommandLinks {
    private CommandLinks() {
    }

    /** Whether links send their command (true) or only type it (false). */
    public static boolean direct() {
        return SkyMeConfigManager.get().general.sendCommandLinksDirectly;
    }

    /** The click action for a chat link to the command (with or without its leading slash). */
    public static ClickEvent click(String command) {
        String withSlash = withSlash(command);
        // The choice is fixed when the ClickEvent is built, so a link already in chat keeps its
        // mode after the option changes.
        return direct() ? new ClickEvent.RunCommand(withSlash) : new ClickEvent.SuggestCommand(withSlash);
    }

    /** Sends the command, or types it into the chat box, as {@link #direct()} says. */
    public static void run(String command) {
        if (direct()) {
            // withSlash guarantees a leading '/', which substring(1) then drops, so
            // Scheduler.sendCommand gets the bare command: both " warp hub" and "/warp hub" become
            // "warp hub".
            Scheduler.sendCommand(withSlash(command).substring(1));
        } else {
            typeInChat(withSlash(command));
        }
    }

    /** Opens the chat box with the text typed in, not sent. */
    public static void typeInChat(String text) {
        // Queued through Scheduler rather than opened at once.
        Scheduler.queueOpenScreen(new ChatScreen(text, false));
    }

    private static String withSlash(String command) {
        // strip removes the surrounding whitespace first, so a leading space does not end up in
        // front of the added slash.
        String trimmed = command.strip();
        return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
    }
}
