// Stand-in for the game's baked glyph (game not available here): a glyph's metrics and the drawable piece it makes for a styled character.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Style;
import org.jspecify.annotations.Nullable;

public interface BakedGlyph {
    GlyphInfo info();

    TextRenderable.@Nullable Styled createGlyph(float x, float y, int color, int shadowColor, Style style, float boldOffset, float shadowOffset);
}
