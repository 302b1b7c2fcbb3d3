// Stand-in for the game's glyph metrics (game not available here): a glyph's advance and bold and shadow offsets.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float getAdvance();

    default float getBoldOffset() {
        return 1.0F;
    }

    default float getShadowOffset() {
        return 1.0F;
    }

    static GlyphInfo simple(float advance) {
        return () -> advance;
    }
}
