// Stand-in for the game's HoverEvent (game not available here): what hovering a piece of text shows.
package net.minecraft.network.chat;

/**
 * Only ShowText exists here; the game also has item and entity hover events.
 */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
