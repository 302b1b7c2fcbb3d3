// Stand-in for the game's tooltip text line (game not available here): one line of tooltip text; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class ClientTextTooltip implements ClientTooltipComponent, dev.altevo.skyme.mixin.items.TooltipScrollTextAccessor {
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) {
        this.text = text;
    }

    @Override
    public int getWidth(Font font) {
        return font.width(text);
    }

    @Override
    public int getHeight(Font font) {
        return 10;
    }

    @Override
    public void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        graphics.text(font, text, x, y, -1, true);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public FormattedCharSequence getText() {
        return text;
    }
}
