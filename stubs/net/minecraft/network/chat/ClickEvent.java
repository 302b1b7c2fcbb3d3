// Stand-in for the game's ClickEvent (game not available here): what clicking a piece of text does.
package net.minecraft.network.chat;

import java.net.URI;

/**
 * Lacks the game's other actions, such as OpenFile and ChangePage.
 */
public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
