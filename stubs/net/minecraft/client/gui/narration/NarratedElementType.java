// Stand-in for the game's NarratedElementType (game not available here): the kinds of narrated text.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE;
}
