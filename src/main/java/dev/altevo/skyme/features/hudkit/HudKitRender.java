package dev.altevo.skyme.features.hudkit;

import dev.altevo.skyme.features.fonts.SkyMeFonts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/** Shared drawing primitives for the HUD Kit: the live Minecraft font, text styling, multi colour
 * lines, backgrounds and borders, each keyed off a {@link HudKitStyle}. */
public final class HudKitRender {
    private HudKitRender() {}

    public static final int LINE_HEIGHT = 10;
    /**
     * One cached slot per built-in font and bold flag, indexed as ordinal * 2 + bold, so the
     * length must stay twice the font count.
     */
    private static final Style[] STYLES = new Style[HudKitStyle.HudFont.values().length * 2];

    /** One coloured run of text; {@code animated} marks the parts a chroma or gradient text mode
     * recolours, while the others keep their own colour. */
    public record Segment(String text, int color, boolean animated) {}

    /** Test hook: pin "now" so time driven colours are reproducible. */
    static long fixedTimeForTesting = -1;

    public static void setFixedTimeForTesting(long ms) {
        fixedTimeForTesting = ms;
    }

    static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * A negative pinned time means the clock is not pinned, so 0 is a valid pinned time.
     */
    static long now() {
        return fixedTimeForTesting >= 0 ? fixedTimeForTesting : System.currentTimeMillis();
    }

    /** The text style for the widget's font, cached per built-in font and boldness. */
    static Style textStyle(HudKitStyle s) {
        // A custom font skips the cache and builds its style on every call.
        if (s.customFont != null && !s.customFont.isEmpty()) {
            return SkyMeFonts.style(s.customFont).withBold(s.bold);
        }
        HudKitStyle.HudFont font = s.font == null ? HudKitStyle.HudFont.VANILLA : s.font;
        // For example, UNIFORM in bold gives 1 * 2 + 1 = 3.
        int key = font.ordinal() * 2 + (s.bold ? 1 : 0);
        Style style = STYLES[key];
        if (style == null) {
            style = Style.EMPTY
                    .withFont(new FontDescription.Resource(Identifier.withDefaultNamespace(font.path)))
                    .withBold(s.bold);
            STYLES[key] = style;
        }
        return style;
    }

    /**
     * A null font counts as vanilla, as in textStyle, so the plain path never needs a Component.
     */
    private static boolean plain(HudKitStyle s) {
        return (s.font == null || s.font == HudKitStyle.HudFont.VANILLA)
                && !s.bold
                && (s.customFont == null || s.customFont.isEmpty());
    }

    public static int width(HudKitStyle s, String text) {
        if (text.isEmpty()) {
            return 0;
        }
        return plain(s) ? font().width(text) : font().width(Component.literal(text).withStyle(textStyle(s)));
    }

    /** One run of text in the widget's font and colour. A plain style draws the string directly;
     * otherwise it is drawn as a {@link Component} carrying the widget's text style. */
    public static void text(GuiGraphicsExtractor g, HudKitStyle s, String text, int x, int y, int color) {
        if (text.isEmpty()) {
            return;
        }
        if (plain(s)) {
            g.text(font(), text, x, y, color, s.textShadow);
        } else {
            g.text(font(), Component.literal(text).withStyle(textStyle(s)), x, y, color, s.textShadow);
        }
    }

    /** A pre-built {@link Component} drawn under the widget's font, the typed counterpart of
     * {@link #text}. */
    public static void component(GuiGraphicsExtractor g, HudKitStyle s, Component line, int x, int y,
                                 int color) {
        // The line becomes a child of an empty styled parent, so its own style parts still apply
        // and unset parts inherit the widget font and boldness.
        Component styled = plain(s) ? line : Component.empty().withStyle(textStyle(s)).append(line);
        g.text(font(), styled, x, y, color, s.textShadow);
    }

    /** Width of a styled {@link Component} in the widget's font. */
    public static int componentWidth(HudKitStyle s, Component line) {
        // This wraps the line the same way as component, so the measured width matches the drawn
        // width.
        return plain(s) ? font().width(line) : font().width(Component.empty().withStyle(textStyle(s)).append(line));
    }

    /** "label{separator}value" as coloured segments in the order the style asks: the label either
     * before or after the value, or absent, with the brackets around the whole. The value takes
     * the fixed colour, or {@code null} gets the animating value colour. */
    public static List<Segment> line(HudKitStyle s, String label, String value, @Nullable Integer valueColor) {
        // This holds at most four segments: open bracket, label, value and close bracket.
        List<Segment> out = new ArrayList<>(5);
        HudKitStyle.Brackets br = s.brackets == null ? HudKitStyle.Brackets.NONE : s.brackets;
        int labelColor = s.labelColor;
        // A fixed value colour never animates; a null one takes the style's value colour and
        // animates.
        Segment v = valueColor != null ? new Segment(value, valueColor, false) : new Segment(value, s.valueColor, true);
        if (!br.open.isEmpty()) {
            out.add(new Segment(br.open, labelColor, true));
        }
        // An empty label drops both the label and the separator, even when showLabel is set.
        boolean withLabel = s.showLabel && !label.isEmpty();
        if (withLabel && !s.labelAfterValue) {
            // A null separator counts as empty, so "Ping" with ": " becomes "Ping: ".
            out.add(new Segment(label + (s.separator == null ? "" : s.separator), labelColor, true));
            out.add(v);
        } else if (withLabel) {
            out.add(v);
            // A label placed after the value gets one space and never the separator.
            out.add(new Segment(" " + label, labelColor, true));
        } else {
            out.add(v);
        }
        if (!br.close.isEmpty()) {
            out.add(new Segment(br.close, labelColor, true));
        }
        return out;
    }

    public static int width(HudKitStyle s, List<Segment> segments) {
        int total = 0;
        for (Segment seg : segments) {
            total += width(s, seg.text);
        }
        return total;
    }

    /** Draw {@link #line} segments from {@code x}. A gradient blends the whole line from the value
     * colour to the gradient colour, a chroma line scrolls a hue cycle across it, and a solid line
     * keeps each coloured part. Only the animated parts recolour, one code point at a time. */
    public static void draw(GuiGraphicsExtractor g, HudKitStyle s, List<Segment> segments, int x, int y) {
        HudKitStyle.TextMode mode = s.textMode == null ? HudKitStyle.TextMode.SOLID : s.textMode;
        // Only a gradient needs the full line width; other modes never read it.
        int total = mode == HudKitStyle.TextMode.GRADIENT ? width(s, segments) : 0;
        int cursor = x;
        for (Segment seg : segments) {
            if (mode != HudKitStyle.TextMode.SOLID && seg.animated) {
                // The loop steps by code point, so a surrogate pair is drawn and measured as one
                // glyph.
                for (int codePoint, i = 0, n = seg.text.length(); i < n; i += Character.charCount(codePoint)) {
                    codePoint = seg.text.codePointAt(i);
                    String ch = new String(Character.toChars(codePoint));
                    // The offset counts from the line start, including non-animated parts, so the
                    // gradient runs continuously across the whole line.
                    int color = animated(s, mode, cursor - x, total, x, y, seg.color);
                    text(g, s, ch, cursor, y, color);
                    cursor += width(s, ch);
                }
            } else {
                text(g, s, seg.text, cursor, y, seg.color);
                cursor += width(s, seg.text);
            }
        }
    }

    /** Colour of an animating part: a left to right gradient across the line, or one scrolling
     * chroma cycle, keeping the part's own alpha in chroma. */
    static int animated(HudKitStyle s, HudKitStyle.TextMode mode, int offset, int total, int x, int y,
                        int original) {
        if (mode == HudKitStyle.TextMode.GRADIENT) {
            // A width of 1 or less would divide by near zero, so it pins t to 0. An offset of 30
            // on a 120 wide line gives t = 0.25.
            float t = total <= 1 ? 0f : Math.clamp(offset / (float) total, 0f, 1f);
            // A gradient ignores the segment's own colour and alpha.
            return lerp(s.valueColor, s.gradientColor, t);
        }
        // Adding y shifts lines at different heights, so the cycle runs diagonally.
        return chroma(s, x + offset + y, original >>> 24);
    }

    /** Shared chroma cycle, shifted along the hue by {@code phase} pixels, with the caller's alpha
     * reapplied (0 counts as opaque) since the rainbow is RGB. */
    public static int chroma(HudKitStyle s, int phase, int alpha) {
        float speed = Math.clamp(s.chromaSpeed, 0f, 10f);
        float width = Math.max(10, s.chromaWidth);
        // At speed 1 the hue completes one cycle every 3000 ms. A phase of 60 with width 120 lags
        // half a cycle.
        double hue = now() * speed / 3000.0 - phase / width;
        // Taking hue minus its floor keeps the hue in [0,1) even when it is negative. Alpha 0
        // becomes opaque so colours without an alpha byte still show.
        return (alpha == 0 ? 255 : alpha) << 24
                | (Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.7f, 1f) & 0xFFFFFF);
    }

    /**
     * t is not clamped here. Halfway from 0xFF000000 to 0xFFFFFFFF, 127.5 rounds to 128 in each
     * channel.
     */
    public static int lerp(int a, int b, float t) {
        return ARGB.color(
                Math.round(ARGB.alpha(a) + (ARGB.alpha(b) - ARGB.alpha(a)) * t),
                Math.round(ARGB.red(a) + (ARGB.red(b) - ARGB.red(a)) * t),
                Math.round(ARGB.green(a) + (ARGB.green(b) - ARGB.green(a)) * t),
                Math.round(ARGB.blue(a) + (ARGB.blue(b) - ARGB.blue(a)) * t));
    }

    /** Padding plus the border ring, as space kept clear around the drawn content. */
    public static int inset(HudKitStyle s) {
        // Padding is clamped to 0..12, and any border adds one pixel, so padding 3 with a border
        // gives 4.
        return Math.clamp(s.padding, 0, 12) + (s.border != null && s.border != HudKitStyle.Border.NONE ? 1 : 0);
    }

    /** Fill and border for a {@code w * h} block at ({@code x},{@code y}), in the style's
     * background and border colours. The rectangle is the border box; content should sit
     * {@link #inset} in from every edge. */
    public static void box(GuiGraphicsExtractor g, HudKitStyle s, int x, int y, int w, int h) {
        box(g, s, x, y, w, h, s.backgroundColor, s.backgroundColor2);
    }

    /** {@link #box}, but with the fill drawn from {@code fillA} to {@code fillB}, for callers that
     * grade the background by how full the content is. */
    public static void box(GuiGraphicsExtractor g, HudKitStyle s, int x, int y, int w, int h, int fillA,
                           int fillB) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // A box 2 pixels or smaller has no middle left after notching, so it draws square.
        boolean rounded = s.corners == HudKitStyle.Corners.ROUNDED && w > 2 && h > 2;
        HudKitStyle.Background bg = s.background == null ? HudKitStyle.Background.SOLID : s.background;
        switch (bg) {
            case NONE -> {}
            case SOLID -> fillRounded(g, x, y, w, h, fillA, rounded);
            case GRADIENT -> {
                if (s.gradientDirection == HudKitStyle.Direction.HORIZONTAL) {
                    for (int i = 0; i < w; i++) {
                        // Dividing by w - 1 makes the first column exactly fillA and the last
                        // exactly fillB. With w = 5 the steps are 0, 0.25, 0.5, 0.75 and 1.
                        int color = lerp(fillA, fillB, w <= 1 ? 0f : i / (float) (w - 1));
                        // The end columns lose their top and bottom row to notch the corners.
                        boolean corner = rounded && (i == 0 || i == w - 1);
                        g.fill(x + i, y + (corner ? 1 : 0), x + i + 1, y + h - (corner ? 1 : 0), color);
                    }
                } else if (rounded) {
                    g.fillGradient(x + 1, y, x + w - 1, y + h, fillA, fillB);
                    // left and right serve as the top and bottom colours of both side columns.
                    // They are sampled one row in, so they line up with the centre span. With h =
                    // 10 they sit at t = 0.1 and 0.9.
                    int left = lerp(fillA, fillB, 1f / h);
                    int right = lerp(fillA, fillB, (h - 1f) / h);
                    g.fillGradient(x, y + 1, x + 1, y + h - 1, left, right);
                    g.fillGradient(x + w - 1, y + 1, x + w, y + h - 1, left, right);
                } else {
                    g.fillGradient(x, y, x + w, y + h, fillA, fillB);
                }
            }
        }
        HudKitStyle.Border border = s.border == null ? HudKitStyle.Border.NONE : s.border;
        if (border == HudKitStyle.Border.NONE) {
            return;
        }
        // A chroma border uses phase 0 and keeps only the alpha of borderColor.
        int color = border == HudKitStyle.Border.CHROMA ? chroma(s, 0, s.borderColor >>> 24) : s.borderColor;
        // Top and bottom edges skip the corner pixels when rounded. The side edges always skip the
        // top and bottom rows, so no pixel is drawn twice and a translucent border stays even.
        int inset = rounded ? 1 : 0;
        g.fill(x + inset, y, x + w - inset, y + 1, color);
        g.fill(x + inset, y + h - 1, x + w - inset, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Solid fill that leaves the four one pixel notches when {@code rounded}. */
    public static void fillRounded(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean rounded) {
        if (!rounded) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        // The three fills do not overlap, so a translucent colour blends evenly.
        g.fill(x + 1, y, x + w - 1, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Horizontal offset of content that is {@code width} wide inside {@code available}, per the
     * alignment. */
    public static int align(HudKitStyle s, int available, int width) {
        HudKitStyle.Align a = s.align == null ? HudKitStyle.Align.LEFT : s.align;
        return switch (a) {
            case LEFT -> 0;
            // The offset is negative when the content is wider than the space. Available 100 with
            // width 41 gives 29.
            case CENTER -> (available - width) / 2;
            case RIGHT -> available - width;
        };
    }
}
