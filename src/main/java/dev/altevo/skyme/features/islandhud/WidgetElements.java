package dev.altevo.skyme.features.islandhud;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Reusable {@link Element} building blocks for {@link IslandWidget} overlays. */
public final class WidgetElements {

    static final int ICO_DIM = 16; // vanilla item-icon size

    // Standard padding (px) used by the elements below so overlays line up consistently.
    public static final int PAD_S = 2; // small — text offset within its box, line gap
    public static final int PAD_L = 2; // large — gap between an icon and its text

    private WidgetElements() {}

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    // region Base Element Class

    /** A single overlay element — fixed width/height, rendered at a top-left position. */
    public static abstract class Element {
        int width;
        int height;

        /**
         * Callers place elements from getWidth()/getHeight(), so render should stay inside that
         * box.
         */
        public abstract void render(GuiGraphicsExtractor gui, int x, int y);
        public int getWidth() { return width; }
        public int getHeight() { return height; }

        /** Draws {@code stack} 1:1 at {@code (x, y)}, anchored at its top-left corner. */
        static void renderIcon(GuiGraphicsExtractor gui, ItemStack stack, int x, int y) {
            // Push/pop keeps the translate from moving anything drawn after the icon.
            gui.pose().pushMatrix();
            gui.pose().translate(x, y);
            gui.pose().scale(1.0f);
            gui.item(stack, 0, 0);
            gui.pose().popMatrix();
        }
    }
    // endregion

    // region NoData
    private static Component noData() {
        return Component.literal("No data").withStyle(ChatFormatting.GRAY);
    }
    // endregion

    // region Text Elements
    public static final class PlainText extends Element {
        private final Component[] FIELDS;

        /** Single-line text. */
        public PlainText(@Nullable Component text) {
            FIELDS = new Component[1];
            FIELDS[0] = text == null ? noData() : text;
            // The text is drawn at x + PAD_S, so the box spans that offset plus the widest line.
            width = PAD_S + font().width(FIELDS[0]);
            height = font().lineHeight;
        }

        /** Two-line text. */
        public PlainText(@Nullable Component first, @Nullable Component second) {
            FIELDS = new Component[2];
            FIELDS[0] = first == null ? noData() : first;
            FIELDS[1] = second == null ? noData() : second;
            width = PAD_S + Math.max(
                font().width(FIELDS[0]),
                font().width(FIELDS[1])
            );
            // Matches render, which steps down by lineHeight + PAD_S per line.
            height = font().lineHeight * 2 + PAD_S;
        }

        @Override
        public void render(GuiGraphicsExtractor gui, int x, int y) {
            int colOffsY = 0;
            for (Component text : FIELDS) {
                gui.text(font(), text, x + PAD_S, y + colOffsY, 0xFFFFFFFF, false);
                colOffsY += font().lineHeight + PAD_S;
            }
        }
    }

    public static final class IconText extends Element {
        private final ItemStack ICON;
        private final Component FIELD_TEXT;

        public IconText(@Nullable ItemStack icon, @Nullable Component text) {
            // Null text replaces both parts with a barrier and "No data", even when an icon was
            // given.
            if (text != null) {
                ICON = icon == null ? new ItemStack(Items.BARRIER) : icon;
                FIELD_TEXT = text;
            } else {
                ICON = new ItemStack(Items.BARRIER);
                FIELD_TEXT = noData();
            }
            width = ICO_DIM + PAD_L + font().width(FIELD_TEXT);
            height = ICO_DIM;
        }

        @Override
        public void render(GuiGraphicsExtractor gui, int x, int y) {
            renderIcon(gui, ICON, x, y);
            // text sits slightly lowered next to the icon
            gui.text(font(), FIELD_TEXT, x + ICO_DIM + PAD_L, y + 4, 0xFFFFFFFF, false);
        }
    }
    // endregion

    // region Progress Bar
    public static final class Progress extends Element {
        private static final int BAR_WIDTH = 100;
        private static final int ICO_OFFS = 4; // extra vertical breathing room above the icon
        private static final int COL_BG_BAR = 0xF0101010; // semi-transparent dark bar background

        private final @Nullable ItemStack icon;
        private final Component desc;
        private final Component bar;
        private final float percent;
        private final int color;
        private final boolean colorIsBright;

        public Progress(@Nullable ItemStack icon, Component desc, Component bar, float percent, int color) {
            this.icon = icon == null ? new ItemStack(Items.BARRIER) : icon;
            this.desc = desc;
            this.bar = bar;
            // Clamped so the bar fill never leaves its 0..BAR_WIDTH range; the default label still
            // formats the raw value.
            this.percent = Math.clamp(percent, 0f, 100f);
            // Alpha is forced to full so the fill is opaque whatever alpha the converted value
            // has.
            this.color = 0xFF000000 | IslandWidget.fromVanilla(color);
            this.width = ICO_DIM + PAD_L + Math.max(BAR_WIDTH, font().width(this.desc));
            // Covers the desc line, a gap, and the bar (lineHeight + 3) below it.
            this.height = font().lineHeight + PAD_S + PAD_S + font().lineHeight + PAD_S;
            this.colorIsBright = isBright(this.color);
        }
        public Progress(@Nullable ItemStack icon, Component desc, float percent) {
            this(icon, desc, percent, percentToColor(percent));
        }
        public Progress(@Nullable ItemStack icon, Component desc, float percent, int color) {
            this(icon, desc, Component.literal("%.2f%%".formatted(percent)), percent, color);
        }
        public Progress(@Nullable ItemStack icon, Component desc, Component bar, float percent) {
            this(icon, desc, bar, percent, percentToColor(percent));
        }

        @Override
        public void render(GuiGraphicsExtractor gui, int x, int y) {
            final Font FONT = font();
            int offsX = PAD_S;
            if (icon != null) {
                renderIcon(gui, icon, x, y + ICO_OFFS);
                offsX += ICO_DIM;
            }
            gui.text(FONT, desc, x + offsX, y, 0xFFFFFFFF, false);

            int bY = y + FONT.lineHeight + PAD_S;
            int bH = FONT.lineHeight + 3;
            // Example: 37.5% gives (int) 37.5 = 37 px filled, truncated rather than rounded.
            int barProg = (int) (BAR_WIDTH * (percent / 100f));

            // full bar
            gui.fill(x + offsX + barProg, bY, x + offsX + BAR_WIDTH, bY + bH, COL_BG_BAR);
            //progress bar
            gui.fill(x + offsX, bY, x + offsX + barProg, bY + bH, color);

            // Black text without shadow only when the filled part is wider than the label plus 4
            // px and bright; otherwise the text is white with shadow.
            boolean barDark = barProg >= (FONT.width(bar) + PAD_S + PAD_S) && colorIsBright;
            gui.text(FONT,  bar, x + offsX + 3, bY + PAD_S, barDark ? 0xFF000000 : 0xFFFFFFFF, !barDark);
        }
    }
    // endregion

    // region Static Helpers
    // Formats a "Label: value" line — the label in the default color, the value colored by `color`.
    public static Component simpleEntryText(String VALUE, String LABEL, ChatFormatting color) {
        // Value comes first in the arguments but the label is printed first; no separator is
        // added, so LABEL must carry its own ": ".
        return Component.literal(LABEL).append(Component.literal(VALUE).withStyle(color));
    }

    // Translation-key variant: "<key>: value", with the value colored by `color` (goes through the lang file for localization).
    public static Component simpleEntryTranslatableText(String key, String value, ChatFormatting color) {
        // The key's format decides where the colored value lands.
        return Component.translatable(key, Component.literal(value).withStyle(color));
    }

    public static Component simpleEntryTranslatableText(String key, Component value, ChatFormatting color) {
        // Copies before styling so the caller's component keeps its own style.
        return Component.translatable(key, value.copy().withStyle(color));
    }

    // Fills in as you approach 100, red to green
    public static int percentToColor(float percent) {
        // The hue runs 0 to 1/3 over 0..100%, so 0 is red, 50 is yellow (1/6) and 100 is green;
        // percent is not clamped here.
        return Mth.hsvToRgb(percent / 300f, 1f, 1f);
    }

    // True when text drawn over this color reads better in black than white.
    static boolean isBright(int rgb) {
        double lum = (luminance(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f));

        // Prefer black if its contrast ratio vs. `lum` is higher than white's against `lum`.
        return (contrastRatio(lum, 1.0)) < (contrastRatio(lum, 0.0));
    }

    // WCAG relative luminance from sRGB components in [0..1].
    private static double luminance(float r, float g, float b) {
        double rLin = (r <= 0.04045f) ? (r / 12.92f) : Math.pow((r + 0.055f) / 1.055f, 2.4f);
        double gLin = (g <= 0.04045f) ? (g / 12.92f) : Math.pow((g + 0.055f) / 1.055f, 2.4f);
        double bLin = (b <= 0.04045f) ? (b / 12.92f) : Math.pow((b + 0.055f) / 1.055f, 2.4f);

        // Computes 0.2126 R + 0.7152 G + 0.0722 B on the linearized channels.
        return Math.fma(0.2126, rLin, Math.fma(0.7152, gLin, 0.0722 * bLin));
    }

    // (L1 + 0.05) / (L2 + 0.05), order-independent.
    private static double contrastRatio(double lum1, double lum2) {
        return (Math.max(lum1, lum2) + 0.05) / (Math.min(lum1, lum2) + 0.05);
    }
    // endregion
}
