package dev.altevo.skyme.features.misc.hudqol;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.TpsCounter;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.debugchart.LocalSampleLogger;

import org.jspecify.annotations.Nullable;

/**
 * The Performance HUD: an FPS/TPS/ping HUD element, plus a lag meter that flashes the
 * HUD red on a long server tick gap or a ping spike.
 */
public final class PerformanceHud {

    /** Number of most recent ping samples averaged. */
    private static final int PING_SAMPLES = 20;
    /** A server tick gap at least this long counts as a lag spike. */
    private static final long LAG_TICK_GAP_MS = 500;
    /**
     * How long a flash lasts; its intensity fades linearly to zero over this time.
     */
    private static final long FLASH_MS = 1500;

    static final Element ELEMENT = new Element();

    /** One sample of the HUD's stats. */
    record Stats(@Nullable Double tps, int fps, int ping, long lastPing, long msSinceServerTick) {}

    /** Stats injected via {@link #setStatsForTesting}; null = sample live. */
    private static @Nullable Stats testStats = null;

    /**
     * Wall-clock time in ms when the current flash ends; 0 until one is triggered.
     */
    private static long flashUntil = 0;
    /**
     * Ping logger size seen on the previous check. It starts at -1, so the first check with any
     * samples counts as new. Checks made with test stats also record -1.
     */
    private static int lastPingSize = -1;
    /** Newest ping sample seen on the previous check; -1 until one is seen. */
    private static long lastPingValue = -1;

    private PerformanceHud() {
    }

    static void init() {
        HudManager.register(ELEMENT);
        // Lag is checked once per client tick against the wall clock.
        ClientTickEvents.END_CLIENT_TICK.register(client -> checkLag(System.currentTimeMillis()));
    }

    static HudQolConfig.PerformanceHud config() {
        return SkyMeConfigManager.get().misc.hudQol.performanceHud;
    }

    static boolean inLagMeterArea() {
        if (!SkyblockState.isOnSkyblock()) return false;
        String mode = SkyblockState.mode();
        return mode.equals("dungeon") || mode.equals("kuudra");
    }

    static boolean shown() {
        HudQolConfig.PerformanceHud cfg = config();
        // With every metric off, the element is hidden even when enabled.
        if (!cfg.showFps && !cfg.showTps && !cfg.showPing) return false;
        if (!SkyblockState.skyblockFeaturesActive()) return false;
        // The lag meter alone also shows the HUD, but only in dungeon or kuudra mode.
        return cfg.enabled || (cfg.lagMeter && inLagMeterArea());
    }

    public static boolean wantsPing() {
        return config().showPing && shown();
    }

    /**
     * Current FPS, TPS and ping; ping is the average of the last {@link #PING_SAMPLES}
     * samples of the debug overlay's ping logger, -1 while there are none.
     */
    static Stats stats() {
        if (testStats != null) return testStats;
        Minecraft mc = Minecraft.getInstance();
        LocalSampleLogger log = mc.getDebugOverlay().getPingLogger();
        int size = log.size();
        int ping = -1;
        long last = -1;
        if (size > 0) {
            // Only the newest samples are averaged: with 7 samples the window is 7, with 50 it is
            // the last 20. Integer division truncates, so 40 and 41 average to 40.
            int window = Math.min(size, PING_SAMPLES);
            long sum = 0;
            for (int i = size - window; i < size; i++) sum += log.get(i);
            ping = (int) (sum / window);
            last = log.get(size - 1);
        }
        return new Stats(TpsCounter.tps(), mc.getFps(), ping, last,
            TpsCounter.msSinceLastServerTick());
    }

    /** Flash triggers: a long server tick gap, or a new ping sample well above the average. */
    static void checkLag(long nowMs) {
        if (!config().lagFlash || !shown()) return;
        Stats s = stats();
        // Gaps from 500 ms up to, but not including, 30 s count. Longer gaps never flash.
        boolean gap = s.msSinceServerTick >= LAG_TICK_GAP_MS
            && s.msSinceServerTick < 30000L;
        int realSize = testStats != null ? -1
            : Minecraft.getInstance().getDebugOverlay().getPingLogger().size();
        // A sample counts as new only when the logger size or newest sample changed since the last
        // check, so one spike flashes once, not on every tick it stays newest.
        boolean newSample = realSize != lastPingSize || s.lastPing != lastPingValue;
        lastPingSize = realSize;
        lastPingValue = s.lastPing;
        // A spike needs a positive average and a newest sample of at least max(300, 2 × average).
        // An average of 100 needs 300; an average of 250 needs 500. With test stats, every check
        // counts as new.
        boolean ping = (newSample || testStats != null) && s.ping > 0
            && s.lastPing >= Math.max(300, 2L * s.ping);
        // A new trigger restarts the flash at full strength.
        if (gap || ping) flashUntil = nowMs + FLASH_MS;
    }

    /** [0,1] intensity of the fading flash, 0 when inactive. */
    static float flash(long nowMs) {
        if (!config().lagFlash || nowMs >= flashUntil) return 0;
        // Example: 750 ms left gives 0.5.
        return (flashUntil - nowMs) / (float) FLASH_MS;
    }

    /** The enabled metrics as {label, value} pairs. */
    static List<String[]> metrics(Stats s) {
        HudQolConfig.PerformanceHud cfg = config();
        List<String[]> rows = new ArrayList<>();
        if (cfg.showTps) {
            String value = s.tps == null ? "..." : String.format("%.1f", s.tps);
            // The trailing space separates rows in the horizontal layout; stateForTesting trims
            // the last one.
            rows.add(new String[]{"TPS: ", value + " "});
        }
        if (cfg.showFps) rows.add(new String[]{"FPS: ", s.fps + " "});
        if (cfg.showPing) {
            String value = s.ping < 0 ? "..." : s.ping + "ms";
            rows.add(new String[]{"Ping: ", value + " "});
        }
        return rows;
    }

    private static List<String[]> previewMetrics() {
        // Fixed numbers, so the editor preview never depends on live data.
        return metrics(new Stats(19.8, 144, 45, 45, 50));
    }

    /** The HUD element drawing the metrics. */
    static final class Element extends HudElement {
        Element() {
            super("misc_performance_hud", Component.translatable("skyme.misc.hudQol.performanceHud"));
        }

        @Override
        public boolean isEnabled() {
            HudQolConfig.PerformanceHud cfg = config();
            // Enabled whenever either mode could show it; shouldRender makes the per-frame
            // decision.
            return cfg.enabled || cfg.lagMeter;
        }

        @Override
        public boolean shouldRender() {
            return shown();
        }

        private static List<String[]> current(boolean preview) {
            return preview ? previewMetrics() : metrics(stats());
        }

        @Override
        public int width(boolean preview) {
            Font font = Minecraft.getInstance().font;
            int rowWidth = 0;
            int maxRow = 0;
            for (String[] metric : current(preview)) {
                int rw = font.width(metric[0]) + font.width(metric[1]);
                rowWidth += rw;
                maxRow = Math.max(maxRow, rw);
            }
            // The 2 adds a one-pixel margin on each side. Rows sit side by side, or stack when
            // vertical.
            return (config().vertical ? maxRow : rowWidth) + 2;
        }

        @Override
        public int height(boolean preview) {
            Font font = Minecraft.getInstance().font;
            // At least one line, so the element keeps a height even with no metrics.
            int lines = config().vertical ? Math.max(1, current(preview).size()) : 1;
            return lines * font.lineHeight + 2;
        }

        @Override
        public void render(GuiGraphicsExtractor gfx, boolean preview, float tickDelta) {
            Font font = Minecraft.getInstance().font;
            HudQolConfig.PerformanceHud cfg = config();
            // Previews never flash.
            float flash = preview ? 0 : flash(System.currentTimeMillis());

            if (flash > 0) {
                // Red background fading out with the flash (alpha 48-160).
                int alpha = (int) (0x30 + 0x70 * flash);
                gfx.fill(0, 0, width(false), height(false),
                    (alpha << 24) | 0xFF2020);
            }

            int x = 1;
            int y = 1;
            for (String[] metric : current(preview)) {
                int nameWidth = font.width(metric[0]);
                // During a flash the label turns pale red. Configured colours always get an opaque
                // alpha.
                int nameColor = flash > 0 ? 0xFFFFE0E0 : (0xFF000000 | cfg.nameColor);
                gfx.text(font, metric[0], cfg.vertical ? 1 : x, y, nameColor, true);
                gfx.text(font, metric[1], (cfg.vertical ? 1 : x) + nameWidth, y,
                    0xFF000000 | cfg.valueColor, true);
                int rowWidth = nameWidth + font.width(metric[1]);
                if (cfg.vertical) {
                    y += font.lineHeight;
                } else {
                    x += rowWidth;
                }
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
            return 2;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
            return 2;
        }
    }

    // ---- Test access ----

    public static void setStatsForTesting(@Nullable Double tps, int fps, int ping,
                                          long lastPing, long msSinceServerTick, boolean clear) {
        testStats = clear ? null : new Stats(tps, fps, ping, lastPing, msSinceServerTick);
        // Clearing also ends any flash, so the next test starts calm.
        if (clear) flashUntil = 0;
    }

    public static void checkLagForTesting() {
        checkLag(System.currentTimeMillis());
    }

    /** "visibility|metrics|flash" — the element's render decisions, for behavioral tests. */
    public static String stateForTesting() {
        StringBuilder metrics = new StringBuilder();
        for (String[] metric : metrics(stats())) {
            metrics.append(metric[0]).append(metric[1]);
        }
        String visibility = ELEMENT.isEnabled() && ELEMENT.shouldRender() ? "shown" : "hidden";
        String flashState = flash(System.currentTimeMillis()) > 0 ? "flash" : "calm";
        return visibility + "|" + metrics.toString().trim() + "|" + flashState;
    }
}
