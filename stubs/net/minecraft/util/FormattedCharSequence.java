// Stand-in for the game's FormattedCharSequence (game not available here): styled text ready to draw, fed code point by code point.
package net.minecraft.util;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> StringDecomposer.iterate(text, style, sink);
    }

    static FormattedCharSequence fromText(FormattedText text) {
        return sink -> text.visit((style, part) -> StringDecomposer.iterateFormatted(part, style, sink)
                ? Optional.empty() : FormattedText.STOP_ITERATION, Style.EMPTY).isEmpty();
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) {
        return composite(List.of(parts));
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
