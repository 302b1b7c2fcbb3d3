// Stand-in for the game's text wrapping helper (game not available here): wraps a text to a width with the font.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class ComponentRenderUtils {
    public static List<FormattedCharSequence> wrapComponents(FormattedText text, int maxWidth, Font font) {
        // A bare font split; the game's helper also indents continuation lines and gives one empty
        // line for empty text.
        return font.split(text, maxWidth);
    }
}
