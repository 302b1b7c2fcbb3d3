// Stand-in for the game's glyph on a texture sheet (game not available here): keeps the glyph's metrics; makes nothing to draw.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Style;
import org.jspecify.annotations.Nullable;

public class BakedSheetGlyph implements BakedGlyph {
    private final GlyphInfo info;

    public BakedSheetGlyph(GlyphInfo info) {
        this.info = info;
    }

    @Override
    public GlyphInfo info() {
        return info;
    }

    @Override
    public TextRenderable.@Nullable Styled createGlyph(float x, float y, int color, int shadowColor, Style style, float boldOffset,
            float shadowOffset) {
        // Always null here; the game returns a drawable instance of the glyph.
        return null;
    }
}
