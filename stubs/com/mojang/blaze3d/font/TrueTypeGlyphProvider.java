// Stand-in for the game's TrueType glyph provider (game not available here): holds the FreeType face it is given; rasterizes nothing, so no glyph is offered.
package com.mojang.blaze3d.font;

import java.nio.ByteBuffer;
import org.jspecify.annotations.Nullable;
import org.lwjgl.util.freetype.FT_Face;

public class TrueTypeGlyphProvider implements AutoCloseable {
    private @Nullable ByteBuffer fontMemory;
    private @Nullable FT_Face face;

    public TrueTypeGlyphProvider(ByteBuffer fontMemory, FT_Face face, float size, float oversample, float shiftX, float shiftY, String skip) {
        this.fontMemory = fontMemory;
        this.face = face;
    }

    /**
     * Always null here, so every code point looks absent; the game's provider loads the glyph
     * through FreeType.
     */
    public @Nullable UnbakedGlyph getGlyph(int codePoint) {
        return null;
    }

    @Override
    public void close() {
        face = null;
        fontMemory = null;
    }
}
