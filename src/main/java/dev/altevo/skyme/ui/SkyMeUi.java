package dev.altevo.skyme.ui;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Shared palette and drawing helpers: panels, wells, controls and accent rules in the light or
 * dark SkyMe palette.
 *
 * <p>A full-size panel is a notched silhouette, a body, a light top-left edge and a shaded
 * bottom-right edge.
 */
public final class SkyMeUi {
    /**
     * Entries follow the order in the comment and the indices in applyPalette. Both arrays need
     * all 20 values in that same order.
     */
    private static final int[] LIGHT = {
        // PANEL, PANEL_RAISED, PANEL_BORDER, HIGHLIGHT, OUTLINE, SLOT, SLOT_SHADOW, INSET, HOVER, SHADOW,
        // ACCENT, ACCENT_DIM, ACCENT_WARM, TEXT, TEXT_MUTED, TEXT_ON_DARK, GOOD, WARN, BAD, CONTROL_EDGE
        0xFFC4C7CC, 0xFFD2D5DA, 0xFF53565B, 0xFFFDFFFF, 0xFF000000, 0xFF898C91, 0xFF35383D,
        0xFF1C1F25, 0xFFDCE5F0, 0x40000000, 0xFF1B66A0, 0xFF6F8DAE, 0xFFB0405F, 0xFF3C3F45,
        0xFF5F636B, 0xFFF2F5FA, 0xFF1C7A36, 0xFF946000, 0xFFB3262F, 0xFF9A9DA4
    };
    /**
     * DARK[0] doubles as the marker for the dark palette in pick and drawDark, so it must differ
     * from LIGHT[0].
     */
    private static final int[] DARK = {
        0xFF1E232B, 0xFF272D37, 0xFF0A0C10, 0xFF3D4552, 0xFF000000, 0xFF14181E, 0xFF07090C,
        0xFF0F1217, 0xFF323B49, 0x60000000, 0xFF55CDFC, 0xFF2F7FA6, 0xFFF7A8B8, 0xFFE6EAF0,
        0xFFA3ACB9, 0xFFF2F5FA, 0xFF5BE38A, 0xFFFFC857, 0xFFFF6B78, 0xFF12161C
    };

    /** Fixed HUD colours, independent of the light/dark palette. */
    public static final int HUD_PANEL = 0x80091519, HUD_RAISED = 0x2896B4D2, HUD_BORDER = 0x6055CDFC,
        HUD_ACCENT = 0xFF55CDFC, HUD_ACCENT_DIM = 0xFF2A7FA3,
        HUD_ACCENT_WARM = 0xFFF7A8B8, HUD_TEXT = 0xFFF0F4FA, HUD_TEXT_MUTED = 0xFFA6AFBC,
        HUD_GOOD = 0xFF5BE38A, HUD_WARN = 0xFFFFC857, HUD_BAD = 0xFFFF5C6C;

    /** Active palette, copied from {@link #DARK} or {@link #LIGHT}. */
    public static int PANEL, PANEL_RAISED, PANEL_BORDER, HIGHLIGHT, OUTLINE, SLOT, SLOT_SHADOW, INSET,
        HOVER, SHADOW, ACCENT, ACCENT_DIM, ACCENT_WARM, TEXT, TEXT_MUTED, TEXT_ON_DARK,
        GOOD, WARN, BAD;
    public static int CONTROL_EDGE;

    static { applyPalette(DARK); }

    /**
     * With no config loaded, dark mode is assumed, matching the static default.
     */
    public static boolean dark() { SkyMeConfig cfg = SkyMeConfigManager.get(); return cfg == null || cfg.general.darkMode; }
    public static void refreshPalette() { applyPalette(dark() ? DARK : LIGHT); SkyMeUiPack.followDarkMode(); }
    /**
     * The result depends on the palette currently applied, so inside drawDark this always returns
     * dark.
     */
    public static int pick(int light, int dark) { return PANEL == DARK[0] ? dark : light; }

    /** Runs the drawing with the dark palette, switching back to the light one afterwards if needed. */
    public static void drawDark(Runnable draw) {
        // If dark is already applied, the drawing runs directly, and a nested call skips the swap.
        // Otherwise light is restored even when the drawing throws.
        if (PANEL == DARK[0]) { draw.run(); return; }
        applyPalette(DARK);
        try { draw.run(); } finally { applyPalette(LIGHT); }
    }

    private static void applyPalette(int[] palette) {
        PANEL = palette[0]; PANEL_RAISED = palette[1]; PANEL_BORDER = palette[2]; HIGHLIGHT = palette[3];
        OUTLINE = palette[4]; SLOT = palette[5]; SLOT_SHADOW = palette[6]; INSET = palette[7];
        HOVER = palette[8]; SHADOW = palette[9]; ACCENT = palette[10]; ACCENT_DIM = palette[11];
        ACCENT_WARM = palette[12]; TEXT = palette[13]; TEXT_MUTED = palette[14]; TEXT_ON_DARK = palette[15];
        GOOD = palette[16]; WARN = palette[17]; BAD = palette[18]; CONTROL_EDGE = palette[19];
    }

    private SkyMeUi() {}

    /** Draw the custom panel chrome? True when the SkyMe UI style is chosen or no config is loaded. */
    public static boolean custom() {
        SkyMeConfig cfg = SkyMeConfigManager.get();
        return cfg == null || cfg.general.uiStyle == SkyMeConfig.UiStyle.SKYME;
    }

    /** Bevelled panel; notched silhouette from 10x10 up, a simpler rounded plate below that. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, PANEL, OUTLINE);
    }

    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int outline) {
        // The notched path needs at least 10x10. Smaller sizes fall through to the rounded plate.
        if (w >= 10 && h >= 10) {
            int r = x + w, b = y + h;
            g.fill(x + 2, y + 2, r - 2, b - 2, fill);
            g.fill(x + 2, y + 1, r - 3, y + 2, HIGHLIGHT); g.fill(x + 1, y + 2, r - 3, y + 3, HIGHLIGHT);
            g.fill(x + 1, y + 3, x + 3, b - 3, HIGHLIGHT); g.fill(x + 3, y + 3, x + 4, y + 4, HIGHLIGHT);
            g.fill(r - 3, y + 3, r - 1, b - 3, PANEL_BORDER); g.fill(r - 4, b - 4, r - 3, b - 3, PANEL_BORDER);
            g.fill(x + 3, b - 3, r - 1, b - 2, PANEL_BORDER); g.fill(x + 3, b - 2, r - 2, b - 1, PANEL_BORDER);
            // Each outline corner steps in by one pixel, which gives the notched silhouette. The
            // body fill stays 2px inside the outline.
            g.fill(x + 2, y, r - 3, y + 1, outline);
            g.fill(x + 1, y + 1, x + 2, y + 2, outline); g.fill(r - 3, y + 1, r - 2, y + 2, outline);
            g.fill(r - 2, y + 2, r - 1, y + 3, outline); g.fill(x, y + 2, x + 1, b - 3, outline);
            g.fill(r - 1, y + 3, r, b - 2, outline);
            g.fill(x + 1, b - 3, x + 2, b - 2, outline); g.fill(x + 2, b - 2, x + 3, b - 1, outline);
            g.fill(r - 2, b - 2, r - 1, b - 1, outline); g.fill(x + 3, b - 1, r - 2, b, outline);
            return;
        }
        roundedFill(g, x, y, w, h, outline);
        // A plate of 2px or less in either direction gets only the outline.
        if (w > 2 && h > 2) {
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
            g.fill(x + 1, y + 1, x + w - 2, y + 2, HIGHLIGHT); g.fill(x + 1, y + 2, x + 2, y + h - 2, HIGHLIGHT);
            g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, PANEL_BORDER);
            g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, PANEL_BORDER);
        }
    }

    /** Titled panel with a centered title and hairline; returns the first y below the title bar. */
    public static int titledPanel(GuiGraphicsExtractor g, Font font, Component title, int x, int y, int w, int h) {
        panel(g, x, y, w, h);
        // With a 9px line height the bar is 17px tall: the title sits at y+5, the hairline at
        // y+17, and content starts at y+21.
        int barH = font.lineHeight + 8;
        accentLine(g, x + 3, y + barH, w - 6);
        g.text(font, title, x + (w - font.width(title)) / 2, y + 5, TEXT, false);
        return y + barH + 4;
    }

    /** A one-pixel accent rule that fades out at both ends. */
    public static void accentLine(GuiGraphicsExtractor g, int x, int y, int width) {
        accentLine(g, x, y, width, ACCENT);
    }

    public static void accentLine(GuiGraphicsExtractor g, int x, int y, int width, int glyphColor) {
        // Each end fades over a quarter of the width. For width 40 at full alpha, fade is 10 and
        // the end pixels step from 255*1/11 = 23 up to 255*10/11 = 231, never reaching full. The
        // solid middle runs from x+10 to x+30.
        int fade = Math.max(1, width / 4);
        // The unsigned shift keeps alpha in 0..255 even for colours with the top bit set.
        int alpha = glyphColor >>> 24;
        for (int i = 0; i < fade; i++) {
            int color = withAlpha(glyphColor, alpha * (i + 1) / (fade + 1));
            g.fill(x + i, y, x + i + 1, y + 1, color);
            g.fill(x + width - 1 - i, y, x + width - i, y + 1, color);
        }
        g.fill(x + fade, y, x + width - fade, y + 1, glyphColor);
    }

    /** Solid rect with every corner pixel shaved off; plain rect when too small for that. */
    public static void roundedFill(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Shaving the corners needs more than 2px in each direction.
        if (w > 2 && h > 2) {
            g.fill(x + 1, y, x + w - 1, y + h, color);
            g.fill(x, y + 1, x + 1, y + h - 1, color);
            g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
        } else g.fill(x, y, x + w, y + h, color);
    }

    /** 18px item well around a 16px icon at {@code (x, y)}. */
    public static void slot(GuiGraphicsExtractor g, int x, int y) { inset(g, x - 1, y - 1, 18, 18, SLOT); }

    /** Generic beveled well for a {@code (w, h)} area at {@code (x, y)}. */
    public static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill) {
        int r = x + w, b = y + h;
        g.fill(x + 1, y + 1, r - 1, b - 1, fill);
        g.fill(x, y, r - 1, y + 1, SLOT_SHADOW); g.fill(x, y + 1, x + 1, b - 1, SLOT_SHADOW);
        g.fill(x + 1, b - 1, r, b, HIGHLIGHT); g.fill(r - 1, y + 1, r, b - 1, HIGHLIGHT);
        // The top-right and bottom-left corners take the fill colour, so shadow and highlight
        // never meet there.
        g.fill(r - 1, y, r, y + 1, fill); g.fill(x, b - 1, x + 1, b, fill);
    }

    /** Control body: outline and face, plus a bevel when enabled that turns accent while focused. */
    public static void control(GuiGraphicsExtractor g, int x, int y, int w, int h,
                               boolean focused, boolean enabled) {
        int bg = !enabled ? PANEL : focused ? HOVER : PANEL_RAISED;
        int outline = enabled && focused ? ACCENT : PANEL_BORDER;
        roundedFill(g, x, y, w, h, outline); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, bg);
        // The bevel needs more than 4px in each direction. Disabled controls always stay flat.
        if (enabled && w > 4 && h > 4) {
            g.fill(x + 1, y + 1, x + w - 2, y + 2, HIGHLIGHT); g.fill(x + 1, y + 2, x + 2, y + h - 2, HIGHLIGHT);
            int shadow = focused ? ACCENT_DIM : CONTROL_EDGE;
            g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, shadow);
            g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, shadow);
        }
    }

    /** Translucent fill with a solid outline over a square of the given size. */
    public static void slotHighlight(GuiGraphicsExtractor graphics, int x, int y, int size, int color) {
        // Whatever alpha color carries, the fill is forced to 0x55 and the outline to opaque.
        graphics.fill(x, y, x + size, y + size, (color & 0xFFFFFF) | 0x55000000);
        graphics.outline(x, y, size, size, color | 0xFF000000);
    }

    /** Rounded chip behind a line of text; returns the chip width. */
    public static int pill(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int bg, int fg) {
        // This leaves 3px of padding on each side of the text.
        int w = font.width(text) + 6;
        roundedFill(g, x, y, w, font.lineHeight + 2, bg);
        g.text(font, text, x + 3, y + 2, fg, false);
        return w;
    }

    /** Thin-bordered HUD plate in the fixed HUD colours. */
    public static void hudPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        hudPanel(g, x, y, w, h, HUD_PANEL, HUD_BORDER);
    }

    public static void hudPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        if (w > 2 && h > 2) {
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
            g.fill(x + 1, y, x + w - 1, y + 1, border); g.fill(x + 1, y + h - 1, x + w - 1, y + h, border);
            g.fill(x, y + 1, x + 1, y + h - 1, border); g.fill(x + w - 1, y + 1, x + w, y + h - 1, border);
        } else g.fill(x, y, x + w, y + h, fill);
    }

    /**
     * Alpha is expected in 0..255. Only its low 8 bits survive the shift, so 256 ends up as 0.
     */
    public static int withAlpha(int color, int alpha) { return (color & 0x00FFFFFF) | (alpha << 24); }

    /** Moves a colour's RGB 10% towards the dark accent, keeping its alpha. */
    public static int themeTint(int projectItemColor) {
        // Alpha uses an unsigned shift, and each channel is masked to 0..255.
        int a = projectItemColor >>> 24, r = projectItemColor >> 16 & 255,
            g = projectItemColor >> 8 & 255, b = projectItemColor & 255;
        // 85, 205 and 252 are the RGB values of the dark ACCENT, 0x55CDFC. Black becomes 9, 21,
        // 25, and a channel at 255 drops to 238. Each channel only moves toward its target, so it
        // stays within 0..255.
        r += Math.round((85 - r) * 0.1F); g += Math.round((205 - g) * 0.1F); b += Math.round((252 - b) * 0.1F);
        return a << 24 | r << 16 | g << 8 | b;
    }
}
