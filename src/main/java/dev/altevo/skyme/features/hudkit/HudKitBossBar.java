/*
 * Draws the active boss bars as a stack of entries, each an optional name/percent label above a
 * bar. `events` copies the live bars from the vanilla boss overlay through a mixin accessor,
 * capped at five, or returns a cached demo bar while editing. `body` builds the labels and sizes
 * the stack. `draw` fills flat bars itself or hands vanilla-style bars back to the overlay's own
 * bar drawing. `replacesVanilla` decides whether vanilla bars are hidden and `visible` decides
 * whether this element shows; both give way to the Slayer boss bar.
 */
package dev.altevo.skyme.features.hudkit;

import dev.altevo.skyme.features.slayer.hud.SlayerBossBar;
import dev.altevo.skyme.mixin.hudkit.HudKitBossOverlayAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import org.jspecify.annotations.Nullable;

/**
 * The boss-bar replacement: while enabled the active bars render here in a compact flat style or as vanilla bars,
 * with name/percentage text above. The editor preview shows a demo bar. Hidden while the Slayer boss bar owns the
 * space, with a hide-all override.
 */
public final class HudKitBossBar extends HudKitElement {
    /** Vanilla bar width and height in pixels. */
    private static final int VANILLA_WIDTH = 182;
    /**
     * Height of a flat bar and the bar share of each entry's height.
     */
    private static final int BAR_HEIGHT = 5;
    /** At most this many bars are shown. */
    private static final int MAX_BARS = 5;

    /**
     * Static, so the demo bar is built once and shared.
     */
    private static @Nullable List<LerpingBossEvent> preview;

    HudKitBossBar() {
        super("bossBar", "boss_bar", Anchor.TOP_CENTER, 0);
    }

    @Override
    public HudKitConfig.Element config() {
        return HudKit.config().bossBar;
    }

    private static HudKitConfig.BossBar bossBar() {
        return HudKit.config().bossBar;
    }

    /** Whether the Slayer boss bar currently owns the top-center space (it supersedes this element). */
    private static boolean slayerBarShowing() {
        // Any exception from the Slayer check counts as "not showing", so this element takes the
        // space.
        try {
            return SlayerBossBar.isEnabled() && SlayerBossBar.hasBoss();
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the vanilla bars should be hidden in favor of this element. */
    public static boolean replacesVanilla() {
        // This ignores `hideAll`: with `enabled` and `hideAll` both on, vanilla bars are hidden
        // while `visible` is false, so no bars show at all.
        return bossBar().enabled && HudKit.active() && !slayerBarShowing();
    }

    private static List<LerpingBossEvent> events(boolean editing) {
        if (editing) {
            if (preview == null) {
                preview = List.of(new LerpingBossEvent(UUID.randomUUID(), Component.literal("Ender Dragon"),
                        0.75f, BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS, false, false, false));
            }
            return preview;
        }
        // Copies the overlay's map values into a new list in the map's iteration order; only the
        // first five are kept.
        List<LerpingBossEvent> live = new ArrayList<>(((HudKitBossOverlayAccessor) Minecraft.getInstance().gui.hud.getBossOverlay()).skyme$events().values());
        return live.size() > MAX_BARS ? live.subList(0, MAX_BARS) : live;
    }

    @Override
    protected boolean visible() {
        return !bossBar().hideAll && !slayerBarShowing() && !events(false).isEmpty();
    }

    /** A flat ARGB color for a boss bar color. */
    static int flatColor(BossEvent.BossBarColor color) {
        // The switch covers every `BossBarColor` constant, so it needs no default branch.
        return switch (color) {
            case PINK -> 0xFFFF77D2;
            case BLUE -> 0xFF2DB9FF;
            case RED -> 0xFFFF3B3B;
            case GREEN -> 0xFF43E06A;
            case YELLOW -> 0xFFFFE23B;
            case PURPLE -> 0xFFB25BFF;
            case WHITE -> 0xFFF0F0F0;
        };
    }

    @Override
    protected Body body(boolean editing) {
        HudKitConfig.BossBar cfg = bossBar();
        HudKitStyle style = style();
        List<LerpingBossEvent> events = events(editing);
        boolean flat = cfg.barStyle == HudKitConfig.BarStyle.FLAT;
        // Flat width is clamped to 40–400 pixels (500 becomes 400); the vanilla style keeps 182.
        int barWidth = flat ? Math.clamp(cfg.barWidth, 40, 400) : VANILLA_WIDTH;
        int gap = 4;
        List<Component> labels = new ArrayList<>(events.size());
        int width = barWidth;
        for (LerpingBossEvent event : events) {
            Component label = Component.empty();
            if (cfg.showName) {
                label = event.getName();
            }
            if (cfg.showPercent) {
                // Progress 0.75 rounds to "75%"; with the name also shown the label reads "Ender
                // Dragon 75%".
                String percent = Math.round(event.getProgress() * 100f) + "%";
                label = cfg.showName ? Component.empty().append(label).append(" " + percent) : Component.literal(percent);
            }
            labels.add(label);
            // Element width is the widest of the bar and all labels.
            width = Math.max(width, HudKitRender.componentWidth(style, label));
        }
        boolean hasLabel = cfg.showName || cfg.showPercent;
        // A 10-pixel label row is reserved only when a label is configured. Three labeled entries
        // give 3·(15+4) − 4 = 53 pixels; no entries give 0.
        int entryHeight = (hasLabel ? 10 : 0) + BAR_HEIGHT;
        int height = Math.max(0, events.size() * (entryHeight + gap) - gap);
        final int capturedWidth = width;
        return new Body() {
            @Override
            public int width() {
                return capturedWidth;
            }

            @Override
            public int height() {
                return height;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, HudKitStyle dst, int bx, int by, int iw) {
                boolean centered = cfg.centered;
                // Fetched on each draw, so vanilla-style bars are drawn by the live overlay.
                HudKitBossOverlayAccessor bossOverlay = (HudKitBossOverlayAccessor) Minecraft.getInstance().gui.hud.getBossOverlay();
                for (int idx = 0; idx < events.size(); idx++) {
                    LerpingBossEvent event = events.get(idx);
                    int y = by + idx * (entryHeight + gap);
                    if (hasLabel) {
                        Component label = labels.get(idx);
                        int labelWidth = HudKitRender.componentWidth(dst, label);
                        // `centered` replaces the style alignment with plain centering; the
                        // integer division can leave the label one pixel left of exact center.
                        HudKitRender.component(g, dst, label, bx + (centered ? (iw - labelWidth) / 2 : HudKitRender.align(dst, iw, labelWidth)), y, dst.valueColor);
                        y += 10;
                    }
                    int barX = bx + (centered ? (iw - barWidth) / 2 : HudKitRender.align(dst, iw, barWidth));
                    if (flat) {
                        g.fill(barX, y, barX + barWidth, y + BAR_HEIGHT, 0xA0101010);
                        // Progress is clamped to 0–1 before scaling; a 182-pixel bar at 0.75 fills
                        // round(136.5) = 137 pixels.
                        int fill = Math.round(barWidth * Math.clamp(event.getProgress(), 0f, 1f));
                        int color = flatColor(event.getColor());
                        g.fill(barX, y, barX + fill, y + BAR_HEIGHT, color);
                        // A one-pixel top line blends the bar color 35% toward white as a
                        // highlight.
                        g.fill(barX, y, barX + fill, y + 1, HudKitRender.lerp(color, 0xFFFFFFFF, 0.35f));
                    } else {
                        bossOverlay.skyme$extractBar(g, barX, y, event);
                    }
                }
            }
        };
    }
}
