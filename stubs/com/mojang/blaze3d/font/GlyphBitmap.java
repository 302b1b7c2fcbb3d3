// Stand-in for the game's glyph bitmap (game not available here): a glyph's pixel size; nothing is uploaded.
package com.mojang.blaze3d.font;

public interface GlyphBitmap {
    int getPixelWidth();

    int getPixelHeight();
}
