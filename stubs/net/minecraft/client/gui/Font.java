// Stand-in for the game's font (game not available here): measures and wraps text with fixed glyph widths (6 pixels, a space 4, formatting codes 0) and a 9-pixel line; draws nothing; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.font.GlyphInfo;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;
import net.minecraft.util.RandomSource;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.StringDecomposer;

public class Font implements dev.altevo.skyme.mixin.dungeons.DungeonsFontAccessor {
    public final int lineHeight = 9;

    /** The width of one glyph. */
    private static int glyphWidth(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    public int width(String text) {
        if (text == null) return 0;
        int[] width = {0};
        StringDecomposer.iterateFormatted(text, Style.EMPTY, (index, style, codePoint) -> {
            width[0] += glyphWidth(codePoint);
            return true;
        });
        return width[0];
    }

    public int width(FormattedText text) {
        return width(FormattedCharSequence.fromText(text));
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((index, style, codePoint) -> {
            width[0] += glyphWidth(codePoint);
            return true;
        });
        return width[0];
    }

    /** The longest start of the text (formatting codes kept) that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (codePoint == '\u00a7' && next < text.length()) {
                i = next + Character.charCount(text.codePointAt(next));
                continue;
            }
            width += glyphWidth(codePoint);
            if (width > maxWidth) break;
            i = next;
        }
        return text.substring(0, i);
    }

    /** The longest start of the text that fits in the width, styles kept. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<FormattedText> parts = new ArrayList<>();
        int[] left = {maxWidth};
        text.visit((style, part) -> {
            String fitted = plainSubstrByWidth(part, left[0]);
            if (!fitted.isEmpty()) parts.add(FormattedText.of(fitted, style));
            left[0] -= width(fitted);
            return fitted.length() < part.length() ? FormattedText.STOP_ITERATION : java.util.Optional.empty();
        }, Style.EMPTY);
        return FormattedText.composite(parts);
    }

    /** Word-wraps the text to the width: a line breaks at the last space that fits, or inside a word too long for a line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<int[]> codePoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        FormattedCharSink collect = (index, style, codePoint) -> {
            codePoints.add(new int[] {codePoint});
            styles.add(style);
            return true;
        };
        FormattedCharSequence.fromText(text).accept(collect);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < codePoints.size()) {
            int width = 0;
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < codePoints.size()) {
                int codePoint = codePoints.get(end)[0];
                if (codePoint == '\n') {
                    newline = true;
                    break;
                }
                int w = glyphWidth(codePoint);
                if (width + w > maxWidth && end > start) break;
                if (codePoint == ' ') lastSpace = end;
                width += w;
                end++;
            }
            int lineEnd = end;
            int nextStart = end;
            if (!newline && end < codePoints.size() && codePoints.get(end)[0] == ' ') {
                nextStart = end + 1;
            } else if (!newline && end < codePoints.size() && lastSpace > start) {
                lineEnd = lastSpace;
                nextStart = lastSpace + 1;
            } else if (newline) {
                nextStart = end + 1;
            }
            lines.add(line(codePoints, styles, start, lineEnd));
            start = nextStart;
        }
        if (lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
        return lines;
    }

    private static FormattedCharSequence line(List<int[]> codePoints, List<Style> styles, int start, int end) {
        List<int[]> points = List.copyOf(codePoints.subList(start, end));
        List<Style> lineStyles = List.copyOf(styles.subList(start, end));
        return sink -> {
            for (int i = 0; i < points.size(); i++) {
                if (!sink.accept(i, lineStyles.get(i), points.get(i)[0])) return false;
            }
            return true;
        };
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(text, maxWidth).size() * lineHeight;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return wordWrapHeight(FormattedText.of(text), maxWidth);
    }

    public GlyphSource getGlyphSource(FontDescription description) {
        // The description is ignored, so every font measures alike; the game looks up the font set
        // that the description names.
        return FIXED_WIDTH;
    }

    /** Every glyph is 6 pixels wide (a space 4) and draws nothing. */
    private static final GlyphSource FIXED_WIDTH = new GlyphSource() {
        @Override
        public BakedGlyph getGlyph(int codePoint) {
            return new BakedSheetGlyph(GlyphInfo.simple(glyphWidth(codePoint)));
        }

        @Override
        public BakedGlyph getRandomGlyph(RandomSource random, int codePoint) {
            return getGlyph(codePoint);
        }
    };

    BakedGlyph getGlyph(int codePoint, Style style) {
        return getGlyphSource(style.getFont()).getGlyph(codePoint);
    }

    public boolean isBidirectional() {
        // Always false; the game follows whether the selected language reads right to left.
        return false;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public BakedGlyph skyme$invokeGetGlyph(int codepoint, Style style) {
        return getGlyph(codepoint, style);
    }
}
