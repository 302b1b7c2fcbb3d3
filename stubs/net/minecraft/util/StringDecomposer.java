// Stand-in for the game's StringDecomposer (game not available here): walks strings code point by code point, applying section-sign codes.
package net.minecraft.util;

import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    private StringDecomposer() {
    }

    public static boolean iterate(String text, Style style, FormattedCharSink sink) {
        for (int i = 0; i < text.length(); ) {
            // A lone surrogate reaches the sink as it is, while the game's iterate passes U+FFFD
            // for it.
            int codePoint = text.codePointAt(i);
            if (!sink.accept(i, style, codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Like iterate, but "\u00a7x" codes change the style instead of being passed on: a colour code
     * starts again from the reset style with that colour, a decoration code adds to the style.
     */
    public static boolean iterateFormatted(String text, Style style, FormattedCharSink sink) {
        return iterateFormatted(text, 0, style, style, sink);
    }

    public static boolean iterateFormatted(String text, int start, Style startStyle, Style resetStyle, FormattedCharSink sink) {
        Style style = startStyle;
        for (int i = start; i < text.length(); ) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= text.length()) {
                    break;
                }
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i + 1));
                if (format != null) {
                    style = format == ChatFormatting.RESET ? resetStyle
                            : format.isColor() ? resetStyle.withColor(format) : style.applyFormat(format);
                }
                i += 2;
                continue;
            }
            int codePoint = text.codePointAt(i);
            if (!sink.accept(i, style, codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }

    /** Every part of the text, with section-sign codes applied over each part's style. */
    public static boolean iterateFormatted(FormattedText text, Style style, FormattedCharSink sink) {
        return text.visit((partStyle, part) -> iterateFormatted(part, 0, partStyle, partStyle, sink)
                ? Optional.empty() : FormattedText.STOP_ITERATION, style).isEmpty();
    }

    /** The text of a FormattedText with its section-sign codes removed. */
    public static String getPlainText(FormattedText text) {
        StringBuilder builder = new StringBuilder();
        text.visit((style, part) -> {
            iterateFormatted(part, style, (position, charStyle, codePoint) -> {
                builder.appendCodePoint(codePoint);
                return true;
            });
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }
}
