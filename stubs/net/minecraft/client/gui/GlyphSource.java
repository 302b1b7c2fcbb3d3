// Stand-in for the game's glyph source (game not available here): gives the glyph for a code point.
package net.minecraft.client.gui;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.util.RandomSource;

public interface GlyphSource {
    BakedGlyph getGlyph(int codePoint);

    BakedGlyph getRandomGlyph(RandomSource random, int codePoint);
}
