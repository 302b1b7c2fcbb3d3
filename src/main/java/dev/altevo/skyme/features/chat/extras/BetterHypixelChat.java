/*
 * rewrap is the entry point. It splits a chat message at '\n' into logical lines and tries three
 * matches on each: centred text, plain separator, then centred separator. Lines that match none
 * are wrapped the normal way. Matching lines come back as sequences registered in RENDERERS with a
 * Renderer, which the chat drawing path fetches through renderer(line). The centring tests measure
 * against DEFAULT_WIDTH, while drawing uses the width passed to rewrap.
 */
package dev.altevo.skyme.features.chat.extras;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Better Hypixel chat rendering:
 * <ul>
 *   <li>lines padded with leading spaces to look centred are re-centred on the chat width via a
 *       horizontal pose translation at render time;</li>
 *   <li>chat separator lines ({@code -----} / {@code ▬▬▬▬▬}) are drawn as a solid bar with a
 *       darker shadow, taking its colour from the line's first coloured node.</li>
 * </ul>
 * Active only on Hypixel (or when forced for testing).
 */
public final class BetterHypixelChat {
    /** Chat width the centring is measured against. */
    static final int DEFAULT_WIDTH = 320;

    /** Allowed distance, in pixels, from the centre for a line to count as centred. */
    private static final int TOLERANCE = 6;

    /** Custom renderers keyed by the produced line sequence. */
    private static final Map<FormattedCharSequence, Renderer> RENDERERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Draws one produced line; returns the text drawer's result, or {@code false} when no text is drawn. */
    public interface Renderer {
        boolean render(ChatComponent.ChatGraphicsAccess access, int x, float opacity, TextDrawer drawer);
    }

    @FunctionalInterface
    public interface TextDrawer {
        /**
         * Callback that draws the given sequence; its boolean is passed straight back as the
         * Renderer's result.
         */
        boolean draw(FormattedCharSequence line);
    }

    /**
     * One run of a logical line with a single style; the concatenated texts form the string whose
     * indices plain and component share.
     */
    record Segment(Style style, String text) {
    }

    private BetterHypixelChat() {
    }

    static ChatExtrasConfig.BetterHypixelChat config() {
        return SkyMeConfigManager.get().chatExtras.betterHypixelChat;
    }

    /**
     * Needs at least one of the two features on, and either Hypixel or forceForTesting. Config is
     * read on each call, so toggles apply to the next rewrapped message.
     */
    static boolean active() {
        ChatExtrasConfig.BetterHypixelChat config = config();
        return (config.centeredText || config.smoothSeparators) && (SkyblockState.isOnHypixel() || forceForTesting);
    }

    /** Lets the module run outside Hypixel, for testing. */
    static boolean forceForTesting = false;

    public static @Nullable Renderer renderer(final FormattedCharSequence line) {
        // Lookup goes through the map's key equality, so callers must pass back the sequence
        // objects that rewrap returned; the isEmpty check answers null at once when nothing is
        // registered.
        return RENDERERS.isEmpty() ? null : RENDERERS.get(line);
    }

    /** Rewraps each logical line, centring and drawing separators; returns the given lines when nothing matched. */
    public static List<FormattedCharSequence> rewrap(
            final Component component,
            final List<FormattedCharSequence> lines,
            final int width
    ) {
        // When inactive, the caller's already wrapped lines are returned untouched.
        if (!active()) {
            return lines;
        }

        Font font = Minecraft.getInstance().font;
        List<List<Segment>> logicalLines = splitLines(component);
        List<FormattedCharSequence> result = new ArrayList<>();
        boolean modified = false;
        for (List<Segment> segments : logicalLines) {
            String plain = plain(segments);
            String trimmed = plain.strip();
            MutableComponent lineComponent = component(segments, 0, plain.length());
            List<FormattedCharSequence> lineResult = null;
            // Order matters: centred text is tried first, so a space-padded line is never treated
            // as a separator, and the plain separator wins over the framed one.
            if (config().centeredText) {
                lineResult = centered(font, segments, plain, trimmed, width);
            }
            if (lineResult == null && config().smoothSeparators) {
                lineResult = separator(lineComponent, trimmed, width);
            }
            if (lineResult == null && config().smoothSeparators) {
                lineResult = centeredSeparator(font, segments, lineComponent, plain, trimmed, width);
            }

            if (lineResult != null) {
                modified = true;
                result.addAll(lineResult);
            } else {
                // Unmatched lines are re-wrapped per logical line with the full styling, so they
                // sit correctly next to the registered ones.
                result.addAll(ComponentRenderUtils.wrapComponents(lineComponent, width, font));
            }
        }

        // If no logical line matched, the original list is kept, so ordinary messages are never
        // rebuilt.
        return modified ? result : lines;
    }

    /** Re-centres a line whose leading spaces place it around the middle of the chat. */
    static @Nullable List<FormattedCharSequence> centered(
            final Font font,
            final List<Segment> segments,
            final String plain,
            final String trimmed,
            final int width
    ) {
        // Only lines that start with a space and contain some non-space text qualify.
        if (!plain.startsWith(" ") || trimmed.isEmpty()) {
            return null;
        }

        int start = firstDifferent(plain, ' ');
        int end = lastDifferent(plain, ' ');
        if (start < 0 || end < 0) {
            return null;
        }

        // Test: the space prefix plus half the message must land within 6 px of 160. E.g. a prefix
        // of 100 px and a 120 px message give 100 + 60 = 160, which passes. A 100 px message gives
        // 150, which is 10 px off and rejected.
        int prefixWidth = font.width(" ".repeat(start));
        MutableComponent message = component(segments, start, end + 1);
        if (Math.abs(DEFAULT_WIDTH / 2 - (prefixWidth + font.width(message) / 2)) > TOLERANCE) {
            return null;
        }

        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedCharSequence line : ComponentRenderUtils.wrapComponents(message, width, font)) {
            // Each wrapped line is stripped of edge spaces and drawn shifted by (width -
            // visualWidth) / 2, so padding never affects its position.
            final FormattedCharSequence visual = trim(line);
            final int visualWidth = font.width(visual);
            lines.add(register(visual, centeredRenderer(visual, visualWidth, width)));
        }
        return lines;
    }

    /** Draws a line made only of dashes or ▬ as a solid bar. */
    static @Nullable List<FormattedCharSequence> separator(
            final Component component,
            final String trimmed,
            final int width
    ) {
        // Lines shorter than five characters are never bars.
        if (trimmed.length() < 5) {
            return null;
        }

        // Hyphens and em dashes may mix; a ▬ bar must be made only of ▬; any other character
        // rejects the line.
        boolean dashes = trimmed.chars().allMatch(value -> value == '-' || value == '—');
        boolean squares = !dashes && trimmed.chars().allMatch(value -> value == '▬');
        if (!dashes && !squares) {
            return null;
        }
        int rgb = firstColor(component);
        final int thickness = squares ? 3 : 1;

        return List.of(register(component.getVisualOrderText(), (access, x, opacity, drawer) -> {
            // (9 - thickness) / 2 gives an offset of 4 for 1 px and 3 for 3 px. The alpha is the
            // colour's alpha times the chat opacity.
            int y = x + (9 - thickness) / 2;
            int color = ARGB.color(ARGB.as8BitChannel(ARGB.alphaFloat(rgb) * opacity), rgb);
            int overlay = ARGB.scaleRGB(color, .25f);

            // The shadow is the colour at 25% brightness, filled one pixel right and down before
            // the bar so the bar covers it. Returning false without calling drawer means the
            // dashes themselves are never drawn.
            access.fill(2, y + 1, width, y + thickness + 1, overlay);
            access.fill(1, y, width - 1, y + thickness, color);
            return false;
        }));
    }

    /** Centres text framed by dash runs and draws bars on both sides of the middle line(s). */
    static @Nullable List<FormattedCharSequence> centeredSeparator(
            final Font font,
            final List<Segment> segments,
            final Component component,
            final String plain,
            final String trimmed,
            final int width
    ) {
        // Only dash-framed lines wider than 310 px, nearly the whole 320 px chat, qualify.
        if (!trimmed.startsWith("-") || !trimmed.endsWith("-") || font.width(component) <= 310) {
            return null;
        }

        int start = firstDifferent(plain, '-');
        int end = lastDifferent(plain, '-');
        // Both indices are -1 when the plain text is all dashes, which rejects the line.
        if (start < 0 || end < 0 || end < start) {
            return null;
        }

        // The message keeps any spaces inside the dash runs, and the prefix is measured with its
        // real styling. The ±6 px centring test is then the same as in centered.
        MutableComponent message = component(segments, start, end + 1);
        int messageWidth = font.width(message);
        int prefixWidth = font.width(component(segments, 0, start));
        if (Math.abs(DEFAULT_WIDTH / 2 - (prefixWidth + messageWidth / 2)) > TOLERANCE) {
            return null;
        }

        List<FormattedCharSequence> visualLines = new ArrayList<>();
        for (FormattedCharSequence line : ComponentRenderUtils.wrapComponents(message, width, font)) {
            visualLines.add(trim(line));
        }

        // Gap between the two side bars: the widest wrapped line.
        int pillWidth = visualLines.stream().mapToInt(font::width).max().orElse(width);
        final boolean evenLines = visualLines.size() % 2 == 0;
        // Bars go on the middle line: index size/2 for an odd count (3 lines gives index 1), and
        // indices size/2 - 1 and size/2 for an even count (4 lines gives 1 and 2).
        final int middleIndex = visualLines.size() / 2;
        final int rgb = firstColor(component);
        List<FormattedCharSequence> result = new ArrayList<>();

        for (int index = 0; index < visualLines.size(); index++) {
            final FormattedCharSequence line = visualLines.get(index);
            final int lineWidth = font.width(line);
            if (index < middleIndex - (evenLines ? 1 : 0) || index > middleIndex) {
                result.add(register(line, centeredRenderer(line, lineWidth, width)));
                continue;
            }

            // A single middle line draws its bar at x + 4. In an even pair the upper line uses +4,
            // giving x + 8, and the lower line uses -5, giving x - 1, so both reach toward the row
            // between them.
            final int lineOffset = index == middleIndex ? (evenLines ? -5 : 0) : 4;
            final Renderer text = centeredRenderer(line, lineWidth, width);
            result.add(register(line, (access, x, opacity, drawer) -> {
                boolean visualPainted = text.render(access, x, opacity, drawer);
                // E.g. width 320 with pillWidth 100 gives left 110 and right 210. Bars run from 1
                // to 109 and from 211 to 319, each with a 25% shadow offset one pixel down and
                // right.
                int left = (width - pillWidth) / 2;
                int right = left + pillWidth;
                int pillY = x + 4 + lineOffset;
                int accent = ARGB.color(ARGB.as8BitChannel(ARGB.alphaFloat(rgb) * opacity), rgb);
                int overlay = ARGB.scaleRGB(accent, .25f);

                access.fill(2, pillY + 1, left, pillY + 2, overlay);
                access.fill(1, pillY, left - 1, pillY + 1, accent);
                access.fill(right + 2, pillY + 1, width, pillY + 2, overlay);
                access.fill(right + 1, pillY, width - 1, pillY + 1, accent);
                // The result reports whether the centred text drew, not the bars.
                return visualPainted;
            }));
        }

        return result;
    }

    /**
     * Shifts the pose by half the spare width, draws, then shifts back in finally, so an exception
     * from drawer cannot leave later chat lines offset. E.g. width 320 and lineWidth 120 give
     * offset 100. Lines at least as wide as the chat are drawn unshifted.
     */
    private static boolean drawCentered(
            final ChatComponent.ChatGraphicsAccess access,
            final TextDrawer drawer,
            final FormattedCharSequence line,
            final int lineWidth,
            final int width
    ) {
        int offset = (width - lineWidth) / 2;
        if (offset <= 0) {
            return drawer.draw(line);
        }
        access.updatePose(pose -> pose.translate(offset, 0f));
        try {
            return drawer.draw(line);
        } finally {
            access.updatePose(pose -> pose.translate(-offset, 0f));
        }
    }

    private static Renderer centeredRenderer(
            final FormattedCharSequence line,
            final int lineWidth,
            final int width
    ) {
        // The renderer is stored as the map value for this same line, and a strong reference would
        // keep the weak key reachable forever. Once the line is collected the renderer draws
        // nothing and returns false.
        final WeakReference<FormattedCharSequence> ref = new WeakReference<>(line);
        return (access, x, opacity, drawer) -> {
            FormattedCharSequence target = ref.get();
            return target != null && drawCentered(access, drawer, target, lineWidth, width);
        };
    }

    private static FormattedCharSequence register(
            final FormattedCharSequence visual,
            final Renderer renderer
    ) {
        // Returns the same sequence so callers can register and collect in one expression; a later
        // put with an equal key replaces the earlier renderer.
        RENDERERS.put(visual, renderer);
        return visual;
    }

    /**
     * Always begins with one empty line and starts a new one at each '\n', dropping the newline.
     * So n newlines give n + 1 lines, and blank lines are empty lists. E.g. "a\nb" gives [[a],
     * [b]]. Empty Optionals keep visit going over every part.
     */
    static List<List<Segment>> splitLines(final Component component) {
        List<List<Segment>> result = new ArrayList<>();
        result.add(new ArrayList<>());

        component.visit((style, text) -> {
            int start = 0;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) != '\n') {
                    continue;
                }
                if (index > start) {
                    result.getLast().add(new Segment(style, text.substring(start, index)));
                }
                result.add(new ArrayList<>());
                start = index + 1;
            }
            if (start < text.length()) {
                result.getLast().add(new Segment(style, text.substring(start)));
            }
            return Optional.empty();
        }, Style.EMPTY);

        return result;
    }

    static String plain(final List<Segment> segments) {
        StringBuilder result = new StringBuilder();
        for (Segment segment : segments) {
            result.append(segment.text());
        }
        return result.toString();
    }

    /**
     * Copies the character range [start, end) of the concatenated segment texts, keeping each
     * segment's style. E.g. segments "ab" and "cde" with range 1 to 4 give "b" then "cd".
     */
    static MutableComponent component(final List<Segment> segments, final int start, final int end) {
        MutableComponent result = Component.empty();
        int index = 0;
        for (Segment segment : segments) {
            int overlapStart = Math.max(start, index);
            int overlapEnd = Math.min(end, index + segment.text().length());
            if (overlapStart < overlapEnd) {
                result.append(Component.literal(segment.text().substring(
                        overlapStart - index,
                        overlapEnd - index
                )).setStyle(segment.style()));
            }
            index += segment.text().length();
        }
        return result;
    }

    /**
     * Collects every code point with its style, then drops leading and trailing spaces. Only code
     * 32 counts, not other whitespace.
     */
    static FormattedCharSequence trim(final FormattedCharSequence sequence) {
        List<int[]> codes = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        sequence.accept((index, style, code) -> {
            codes.add(new int[]{code});
            styles.add(style);
            return true;
        });

        int start = 0;
        int end = codes.size() - 1;
        while (start <= end && codes.get(start)[0] == ' ') {
            start++;
        }
        while (end >= start && codes.get(end)[0] == ' ') {
            end--;
        }
        // Nothing to drop returns the original object. An all-space line leaves end below start
        // and replays nothing.
        if (start == 0 && end == codes.size() - 1) {
            return sequence;
        }

        final int startIndex = start;
        final int endIndex = end;
        // Replays the kept range with positions renumbered from 0, and stops as soon as the sink
        // returns false.
        return sink -> {
            for (int index = startIndex; index <= endIndex; index++) {
                if (!sink.accept(index - startIndex, styles.get(index), codes.get(index)[0])) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * Takes the first non-empty part whose style, as visit passes it, has a colour, and forces it
     * opaque. Returns -1, which is opaque white, when no part is coloured.
     */
    static int firstColor(final Component component) {
        return component.<TextColor>visit((style, text) -> {
            if (!text.isEmpty() && style.getColor() != null) {
                return Optional.of(style.getColor());
            }
            return Optional.empty();
        }, Style.EMPTY).map(color -> ARGB.opaque(color.getValue())).orElse(-1);
    }

    /**
     * Index of the first character other than ignored, or -1 when the string is empty or made only
     * of it.
     */
    private static int firstDifferent(final String value, final char ignored) {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) != ignored) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Mirror of firstDifferent scanning from the end; -1 in the same cases.
     */
    private static int lastDifferent(final String value, final char ignored) {
        for (int index = value.length() - 1; index >= 0; index--) {
            if (value.charAt(index) != ignored) {
                return index;
            }
        }
        return -1;
    }
}
