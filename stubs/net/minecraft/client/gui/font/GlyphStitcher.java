// Stand-in for the game's glyph stitcher (game not available here): would place glyph bitmaps on a texture; keeps the metrics only.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphBitmap;
import com.mojang.blaze3d.font.GlyphInfo;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class GlyphStitcher implements AutoCloseable {
    private final Identifier texturePrefix;

    public GlyphStitcher(TextureManager textureManager, Identifier texturePrefix) {
        this.texturePrefix = texturePrefix;
    }

    public @Nullable BakedSheetGlyph stitch(GlyphInfo info, GlyphBitmap bitmap) {
        // Uploads nothing; the game stitches the bitmap onto a font texture sheet.
        return new BakedSheetGlyph(info);
    }

    @Override
    public void close() {
    }
}
