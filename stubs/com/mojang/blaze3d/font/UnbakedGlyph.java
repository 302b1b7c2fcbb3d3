// Stand-in for the game's unbaked glyph (game not available here): a glyph's metrics, baked into a drawable glyph by a stitcher.
package com.mojang.blaze3d.font;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public interface UnbakedGlyph {
    GlyphInfo info();

    BakedGlyph bake(Stitcher stitcher);

    interface Stitcher {
        BakedGlyph stitch(GlyphInfo info, GlyphBitmap bitmap);

        BakedGlyph getMissing();
    }
}
