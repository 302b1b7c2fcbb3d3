// Stand-in for the game's drawable text piece (game not available here): something the text drawing would put on screen.
package net.minecraft.client.gui.font;

import net.minecraft.network.chat.Style;

public interface TextRenderable {
    interface Styled extends TextRenderable {
        Style style();
    }
}
