package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Drawing helpers shared by the flip tracker screens: stat cards, fitted and right-aligned text, and
 * line charts.
 */
public final class FlipUi {
    private FlipUi() {
    }

    /** A stat card: a label, a figure, and an optional note. */
    public static void card(GuiGraphicsExtractor graphics, Font font, int x, int y, int w, int h,
                            Component label, Component value, @Nullable Component note) {
        SkyMeUi.inset(graphics, x, y, w, h, SkyMeUi.PANEL_RAISED);
        // Label, value and note sit on rows at y+4, y+15 and y+26. Each is fitted to w-8, leaving
        // a margin on both sides.
        graphics.text(font, fit(font, label, w - 8), x + 5, y + 4, SkyMeUi.TEXT_MUTED, false);
        graphics.text(font, fit(font, value, w - 8), x + 5, y + 15, SkyMeUi.TEXT, false);
        if (note != null) graphics.text(font, fit(font, note, w - 8), x + 5, y + 26, SkyMeUi.TEXT_MUTED, false);
    }

    /** Cuts a string that won't fit, so nothing can spill out of its card. */
    public static Component fit(Font font, Component component, int width) {
        if (font.width(component) <= width) return component;
        // Six pixels are held back for the ellipsis. Only the outer component's style carries over
        // to the cut text.
        String text = font.plainSubstrByWidth(component.getString(), Math.max(0, width - 6));
        return Component.literal(text + "…").withStyle(component.getStyle());
    }

    /** Right-aligned text, ending at {@code right}. */
    public static void rightText(GuiGraphicsExtractor graphics, Font font, Component text, int right, int y, int color) {
        graphics.text(font, text, right - font.width(text), y, color, false);
    }

    public record Series(double[] values, int color, String label) {}

    public record Hover(long at, double[] values) {}

    /**
     * A line chart of one or more series over shared timestamps.
     *
     * @param times  the sample timestamps, shared by every series
     * @param series the lines to draw; NaN values leave a gap
     * @return the sample under the cursor, for a tooltip, or {@code null}
     */
    public static @Nullable Hover chart(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
                                        long[] times, List<Series> series, int mouseX, int mouseY) {
        SkyMeUi.inset(graphics, x, y, width, height, SkyMeUi.INSET);
        // With fewer than two timestamps or no series, only the background is drawn.
        if (times.length < 2 || series.isEmpty()) return null;

        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Series line : series) {
            for (double value : line.values()) {
                if (Double.isNaN(value)) continue;
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        // Every value is NaN, so there is nothing to scale against.
        if (min == Double.POSITIVE_INFINITY) return null;
        // A flat line has no span to plot against; pad it so it sits mid-chart instead of on a divide by zero.
        if (max - min < 1e-9) {
            // For example, all values at 500 give a range of 475 to 525, and all values at 0 give
            // -1 to 1.
            max += Math.max(1, Math.abs(max) * 0.05);
            min -= Math.max(1, Math.abs(min) * 0.05);
        }

        int padX = 4;
        int padY = 10;
        int left = x + padX;
        int top = y + padY;
        int w = width - padX * 2;
        int h = height - padY * 2;
        long t0 = times[0];
        // At least 1, so equal first and last timestamps cannot divide by zero.
        double spanTime = Math.max(1, times[times.length - 1] - t0);

        // Zero line, whenever the range crosses it.
        if (min < 0 && max > 0) {
            // Screen y grows downward, so min maps to the bottom row (top+h-1) and max to top.
            int zy = top + h - 1 - (int) Math.round((0 - min) / (max - min) * (h - 1));
            graphics.fill(left, zy, left + w, zy + 1, SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 0x60));
        }

        for (Series line : series) {
            int prevX = Integer.MIN_VALUE;
            int prevY = 0;
            for (int i = 0; i < times.length; i++) {
                // A series shorter than times simply ends early.
                if (i >= line.values().length) break;
                double value = line.values()[i];
                if (Double.isNaN(value)) {
                    prevX = Integer.MIN_VALUE; // a gap breaks the line rather than joining across it
                    continue;
                }
                int px = left + (int) Math.round((times[i] - t0) / spanTime * (w - 1));
                int py = top + h - 1 - (int) Math.round((value - min) / (max - min) * (h - 1));
                if (prevX == Integer.MIN_VALUE) {
                    graphics.fill(px, py, px + 1, py + 1, line.color());
                } else {
                    segment(graphics, prevX, prevY, px, py, line.color());
                }
                prevX = px;
                prevY = py;
            }
        }

        graphics.text(font, Component.literal(Fmt.coins(max)), x + 4, y + 2, SkyMeUi.TEXT_MUTED, false);
        graphics.text(font, Component.literal(Fmt.coins(min)), x + 4, y + height - 10, SkyMeUi.TEXT_MUTED, false);

        // The hover area spans the full chart height but only the padded plot width.
        if (mouseX < left || mouseX >= left + w || mouseY < y || mouseY >= y + height) return null;
        // The cursor x is mapped back to a time, and the nearest sample is picked. On a tie the
        // earlier sample stays.
        long at = t0 + Math.round((double) (mouseX - left) / Math.max(1, w - 1) * spanTime);
        int best = 0;
        for (int i = 1; i < times.length; i++) {
            if (Math.abs(times[i] - at) < Math.abs(times[best] - at)) best = i;
        }
        int cx = left + (int) Math.round((times[best] - t0) / spanTime * (w - 1));
        graphics.fill(cx, top, cx + 1, top + h, SkyMeUi.withAlpha(SkyMeUi.ACCENT, 0x90));
        double[] values = new double[series.size()];
        for (int i = 0; i < series.size(); i++) {
            // NaN for series that have no value at the chosen sample.
            values[i] = best < series.get(i).values().length ? series.get(i).values()[best] : Double.NaN;
        }
        return new Hover(times[best], values);
    }

    /** Draws a line between two samples, one pixel column at a time. */
    private static void segment(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        if (x1 == x0) {
            graphics.fill(x0, Math.min(y0, y1), x0 + 1, Math.max(y0, y1) + 1, color);
            return;
        }
        /* each column is filled from the previous column's y to its own, so steep stretches stay connected */
        int step = x1 > x0 ? 1 : -1;
        int prev = y0;
        // Inclusive of x1. For example, x0=2 and x1=5 fill columns 2, 3, 4 and 5.
        for (int px = x0; px != x1 + step; px += step) {
            int py = y0 + (int) Math.round((double) (y1 - y0) * (px - x0) / (x1 - x0));
            graphics.fill(px, Math.min(prev, py), px + 1, Math.max(prev, py) + 1, color);
            prev = py;
        }
    }
}
