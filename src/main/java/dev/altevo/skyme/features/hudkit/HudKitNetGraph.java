/*
 * Draws a rolling graph of up to three series (FPS, ping, TPS), read from HudKitStats' 300-slot
 * ring buffers or, in preview, from synthetic sine waves. body reorders each enabled buffer
 * oldest-first and picks a vertical maximum for each series. It also builds a coloured legend of
 * each series' newest value. The returned Body draws the legend above the plot and maps the newest
 * samples to the right-hand pixel columns, one sample per column.
 */
package dev.altevo.skyme.features.hudkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Net Graph: a small live history of FPS, ping and/or server TPS drawn as one tiny line per
 * series over the same window. Each series is normalised to its own range (its default max
 * floats up), so the graph shows shape.
 */
final class HudKitNetGraph extends HudKitElement {

    HudKitNetGraph() {
        // Slot 146 pushes the default position down, so with the SECOND anchor the graph starts at
        // y = 2 + 146 = 148.
        super("netGraph", "net_graph", Anchor.SECOND, 146);
    }

    @Override
    public HudKitConfig.Element config() {
        return HudKit.config().netGraph;
    }

    private static HudKitConfig.NetGraph graph() {
        return HudKit.config().netGraph;
    }

    /** One normalised series, ready to draw. */
    private record Series(float[] samples, float max, int color, String label) {
    }

    /** Samples oldest-first. */
    private static float[] ordered(float[] buf, boolean preview, int series) {
        int n = preview ? 300 : HudKitStats.graphCount;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            if (preview) {
                double t = i / 7.0 + series;
                out[i] = switch (series) {
                    case 0 -> (float) (120 + 25 * Math.sin(t)); // FPS
                    case 1 -> (float) (45 + 15 * Math.sin(t) + (i % 37 == 0 ? 60 : 0)); // ping, spiky
                    default -> (float) (19.6 + 0.3 * Math.sin(t)); // TPS — full and steady
                };
            } else {
                // Walks back n slots from graphHead with wraparound, so the last read is slot
                // graphHead - 1. For example, head 5 and n 3 read slots 2, 3, 4, and head 1 reads
                // 298, 299, 0.
                out[i] = buf[Math.floorMod(HudKitStats.graphHead - n + i, 300)];
            }
        }
        return out;
    }

    /** The largest sample, but at least {@code floor}. */
    private static float max(float[] samples, float floor) {
        // The floor keeps a quiet series from filling the whole height: FPS steady at 30 is
        // plotted against 60, so it sits at half height.
        float m = floor;
        for (float s : samples) m = Math.max(m, s);
        return m;
    }

    @Override
    protected Body body(boolean preview) {
        HudKitConfig.NetGraph g = graph();
        HudKitStyle style = style();
        List<Series> series = new ArrayList<>(3);
        List<HudKitRender.Segment> legend = new ArrayList<>();
        if (g.showFps) {
            float[] s = ordered(HudKitStats.graphFps, preview, 0);
            series.add(new Series(s, max(s, 60f), g.fpsColor, "FPS"));
        }
        if (g.showPing) {
            float[] s = ordered(HudKitStats.graphPing, preview, 1);
            series.add(new Series(s, max(s, 100f), g.pingColor, "Ping"));
        }
        if (g.showTps) {
            // TPS is scaled against a fixed 20, so a full-speed server draws a line near the top.
            series.add(new Series(ordered(HudKitStats.graphTps, preview, 2), 20f, g.tpsColor, "TPS"));
        }
        for (Series s : series) {
            // An empty history shows 0 in the legend.
            float latest = s.samples.length == 0 ? 0f : s.samples[s.samples.length - 1];
            String value = s.label.equals("TPS") ? String.format(Locale.ROOT, "%.1f", latest)
                    : String.valueOf(Math.round(latest));
            // Entries after the first get a two-space spacer in the label colour.
            if (!legend.isEmpty()) legend.add(new HudKitRender.Segment("  ", style.labelColor, false));
            legend.add(new HudKitRender.Segment(s.label + " " + value, s.color, false));
        }
        int graphW = Math.clamp(g.width, 40, 300);
        int graphH = Math.clamp(g.height, 10, 120);
        int legendW = HudKitRender.width(style, legend);
        int bodyW = Math.max(graphW, legendW);
        // The legend takes an 11-pixel row above the plot, and the draw step adds the same 11 to
        // top.
        int bodyH = (legend.isEmpty() ? 0 : 11) + graphH;
        return new Body() {
            @Override
            public int width() {
                return bodyW;
            }

            @Override
            public int height() {
                return bodyH;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, HudKitStyle s, int x, int y, int availableWidth) {
                int top = y;
                if (!legend.isEmpty()) {
                    HudKitRender.draw(g, s, legend, x + HudKitRender.align(s, availableWidth, legendW), y);
                    top += 11;
                }
                int left = x + HudKitRender.align(s, availableWidth, graphW);
                int bottom = top + graphH;
                g.fill(left, bottom - 1, left + graphW, bottom, 0x60FFFFFF); // baseline as the zero line
                for (Series series : series) {
                    float[] samples = series.samples;
                    int n = samples.length;
                    if (n == 0) continue;
                    int previousY = -1;
                    for (int column = 0; column < graphW; column++) {
                        // Right-aligns the history so the last column is the newest sample. With
                        // graphW 100 and n 300, column 0 shows sample 200; with n 40, the first 60
                        // columns are skipped.
                        int i = n - graphW + column;
                        if (i < 0) continue; // columns older than the history stay empty
                        float v = Math.clamp(samples[i] / series.max, 0f, 1f);
                        // Scales by graphH - 1 so the maximum lands on the top row and zero on the
                        // baseline row. With graphH 40 and v 0.5, the offset is round(19.5) = 20.
                        int py = bottom - 1 - Math.round(v * (graphH - 1));
                        // Bridge vertical cliffs so spikes read as lines, not scattered pixels.
                        g.fill(left + column, previousY < 0 ? py : Math.min(previousY, py),
                                left + column + 1, (previousY < 0 ? py : Math.max(previousY, py)) + 1, series.color);
                        // previousY starts again at -1 for each series, so separate series are
                        // never bridged to each other.
                        previousY = py;
                    }
                }
            }
        };
    }
}
