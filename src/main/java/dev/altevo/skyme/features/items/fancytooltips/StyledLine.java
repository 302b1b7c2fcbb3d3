package dev.altevo.skyme.features.items.fancytooltips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.StringDecomposer;

import org.jspecify.annotations.Nullable;

/** An original tooltip line as styled runs, so per-character colors can be
 * read instead of guessed from stripped text. The untouched
 * {@link #component()} is kept alongside. */
final class StyledLine {

    record Run(String text, Style style) {}

    static final int WHITE = 0xFFFFFF;
    static final int GRAY = 0xAAAAAA;
    static final int DARK_GRAY = 0x555555;
    static final int GOLD = 0xFFAA00;

    private final Component original;
    private final List<Run> runs;
    private final String plain;

    private StyledLine(Component original, List<Run> runs, String plain) {
        this.original = original;
        this.runs = runs;
        this.plain = plain;
    }

    /** Builds the line model by walking {@link StringDecomposer#iterateFormatted},
     * merging consecutive characters of equal style into one run. */
    static StyledLine of(Component component) {
        List<Run> runs = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        StringBuilder current = new StringBuilder();
        // One-element array because the lambda cannot reassign a local.
        Style[] currentStyle = {null};
        StringDecomposer.iterateFormatted(component, Style.EMPTY, (index, style, codePoint) -> {
            // A run is closed only when the style changes, so equal-style neighbors merge and no
            // run is ever empty.
            if (currentStyle[0] != null && !style.equals(currentStyle[0]) && !current.isEmpty()) {
                runs.add(new Run(current.toString(), currentStyle[0]));
                current.setLength(0);
            }
            currentStyle[0] = style;
            // appendCodePoint makes all indices here UTF-16 char indices: a supplementary
            // character takes two slots in plain and in its run.
            current.appendCodePoint(codePoint);
            plain.appendCodePoint(codePoint);
            return true;
        });
        // Flushes the last run; an empty component yields no runs and an empty plain.
        if (!current.isEmpty()) runs.add(new Run(current.toString(), currentStyle[0]));
        return new StyledLine(component, List.copyOf(runs), plain.toString());
    }

    Component component() {
        return original;
    }

    List<Run> runs() {
        return runs;
    }

    String plain() {
        return plain;
    }

    String trimmed() {
        return plain.strip();
    }

    boolean isBlank() {
        return plain.isBlank();
    }

    /** The run style at {@code index}, or null when out of range (safe probe). */
    @Nullable
    Style styleAt(int index) {
        // Negative indices and indices at or past the end both give null.
        if (index < 0) return null;
        int begin = 0;
        for (Run run : runs) {
            if (index < begin + run.text().length()) return run.style();
            begin += run.text().length();
        }
        return null;
    }

    /** The style color at {@code index} as RGB — {@code WHITE} for unstyled
     * runs and any out-of-range probe. */
    int colorAt(int index) {
        // E.g. colorAt(-1) or an index past the end is WHITE.
        return rgb(styleAt(index));
    }

    /** The first non-whitespace character's color; an all-whitespace line
     * falls back to {@link #WHITE}. */
    int firstColor() {
        for (int index = 0; index < plain.length(); index++) {
            if (!Character.isWhitespace(plain.charAt(index))) return colorAt(index);
        }
        return WHITE;
    }

    /** Whether every non-blank run wears exactly {@code color}. */
    boolean allColored(int color) {
        boolean seen = false;
        for (Run run : runs) {
            if (run.text().isBlank()) continue;
            if (rgb(run.style()) != color) return false;
            seen = true;
        }
        // False when there is no non-blank run, so a blank line never counts as colored.
        return seen;
    }

    /** Whether any non-blank run is bold. */
    boolean anyBold() {
        for (Run run : runs) {
            if (!run.text().isBlank() && run.style().isBold()) return true;
        }
        return false;
    }

    /** Whether any non-blank run carries the §k obfuscated (magic) format. */
    boolean anyObfuscated() {
        for (Run run : runs) {
            if (!run.text().isBlank() && run.style().isObfuscated()) return true;
        }
        return false;
    }

    /** A copy with the obfuscated runs removed. */
    StyledLine withoutObfuscated() {
        List<Run> kept = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (Run run : runs) {
            if (run.style().isObfuscated()) continue;
            kept.add(run);
            text.append(run.text());
        }
        return new StyledLine(original, List.copyOf(kept), text.toString());
    }

    /** Copies the plain-text slice {@code [start, end)} (clamped) into a
     * fresh component keeping each overlapped run's style. */
    MutableComponent slice(int start, int end) {
        MutableComponent out = Component.empty();
        int runStart = 0;
        for (Run run : runs) {
            int runEnd = runStart + run.text().length();
            // E.g. runs "ab" and "cde": slice(1, 4) gives "b" in the first style and "cd" in the
            // second.
            int from = Math.max(start, runStart);
            int to = Math.min(end, runEnd);
            if (from < to) {
                out.append(Component.literal(run.text().substring(from - runStart, to - runStart))
                        .setStyle(run.style()));
            }
            runStart = runEnd;
        }
        return out;
    }

    /** A {@link #slice} with leading and trailing whitespace trimmed. */
    MutableComponent sliceTrimmed(int start, int end) {
        // Only end is clamped to plain's length; start is used as given.
        int to = Math.min(end, plain.length());
        while (start < to && Character.isWhitespace(plain.charAt(start))) start++;
        while (to > start && Character.isWhitespace(plain.charAt(to - 1))) to--;
        return slice(start, to);
    }

    MutableComponent sliceFrom(int start) {
        return slice(start, plain.length());
    }

    static int rgb(@Nullable Style style) {
        if (style == null) return WHITE;
        TextColor color = style.getColor();
        // Masks off the high byte so the value compares against the 24-bit constants.
        return color == null ? WHITE : color.getValue() & 0xFFFFFF;
    }
}
