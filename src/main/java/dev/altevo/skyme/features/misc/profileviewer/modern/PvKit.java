package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Shared drawing helpers for the modern profile viewer pages, built on
 * {@link SkyMeUi}.
 */
public final class PvKit {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private PvKit() {}

    // --------------------------------------------------------- palette

    public static final int ROW = 11;             // stat row height
    public static final int WELL_TEXT = 0xFFE6EAF0;
    public static final int WELL_MUTED = 0xFFA3ACB9;
    public static final int GOLD = 0xFFFFC857;
    public static final int MAXED = 0xFFD66BFF;   // maxed bars
    public static final int PROGRESS = 0xFF5BE38A;
    public static final int TRACK = 0xFF2A303A;

    // Colour-blind-safe palette: blue / orange.
    private static final int SAFE_PROGRESS = 0xFF4FA3FF;
    private static final int SAFE_MAXED = 0xFFFF9F1C;

    public static Font font() {
        return Minecraft.getInstance().font;
    }

    // --------------------------------------------------------- surfaces

    /** A recessed "well" panel. */
    public static void card(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        SkyMeUi.inset(g, x, y, w, h, SkyMeUi.INSET);
    }

    public static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hovered) {
        card(g, x, y, w, h);
        if (hovered) {
            g.outline(x, y, w, h, SkyMeUi.ACCENT);
        }
    }

    /** Small uppercase section label; wells use the well-muted colour. */
    public static void label(GuiGraphicsExtractor g, String text, int x, int y, boolean inWell) {
        // Locale.ROOT keeps the uppercasing the same whatever the player's system locale is.
        g.text(font(), text.toUpperCase(Locale.ROOT), x, y, inWell ? WELL_MUTED : SkyMeUi.TEXT_MUTED, false);
    }

    public static void text(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.text(font(), text, x, y, color, true);
    }

    public static void text(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        g.text(font(), text, x, y, color, true);
    }

    public static void textRight(GuiGraphicsExtractor g, String text, int right, int y, int color) {
        // Right-aligned text starts at right minus its own width, so its last pixel ends at right.
        g.text(font(), text, right - font().width(text), y, color, true);
    }

    /** Truncates long text with a trailing ellipsis so it fits the given width. */
    public static String fit(String text, int maxWidth) {
        Font font = font();
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "…";
        // The width budget never goes below zero. The ellipsis is always appended, so with a very
        // small maxWidth the result can still be wider than maxWidth.
        String clipped = font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis)));
        return clipped + ellipsis;
    }

    // --------------------------------------------------------- progress bars

    /** Progress bar; {@code maxed} switches to the maxed colour. */
    public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, double fraction, boolean maxed) {
        bar(g, x, y, w, h, fraction, maxed ? maxedColor() : progressColor());
    }

    public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, double fraction, int fillColor) {
        SkyMeUi.roundedFill(g, x, y, w, h, TRACK);
        // Out-of-range fractions are clamped first. For example, w=50 and fraction 0.33 gives
        // 16.5, which rounds to 17 filled pixels.
        int filled = (int) Math.round(w * Math.clamp(fraction, 0.0, 1.0));
        // A fraction that rounds to zero draws only the track.
        if (filled > 0) {
            // Any non-zero fill is drawn at least 3 px wide, or w if the bar is narrower, so the
            // rounded corners still show. For example, w=100 and fraction 0.01 fills 1 px but
            // draws 3.
            SkyMeUi.roundedFill(g, x, y, Math.max(filled, Math.min(w, 3)), h, fillColor);
        }
    }

    public static int progressColor() {
        return colourBlindSafe() ? SAFE_PROGRESS : PROGRESS;
    }

    public static int maxedColor() {
        return colourBlindSafe() ? SAFE_MAXED : MAXED;
    }

    public static boolean colourBlindSafe() {
        // The config is read on every call, so toggling the option takes effect on the next frame
        // without a restart.
        return ProfileViewer.config().colourBlindBars;
    }

    // --------------------------------------------------------- item icons

    // Unregistered model id: whatever it resolves to is the missing model,
    // so a custom model resolving to the same thing is not loaded.
    private static final Identifier MISSING_MODEL_PROBE =
            Identifier.fromNamespaceAndPath("skyme", "pv_missing_model_probe");

    // Weak keys: a cached copy is dropped once its source stack is collected.
    private static final Map<ItemStack, ItemStack> WITHOUT_MODEL = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns a stack that can be drawn. Stacks with a non-vanilla item model
     * that resolves to the missing model are replaced by a cached copy
     * without the item model component, so the base item renders instead.
     */
    public static ItemStack renderable(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return stack;
        }
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        // Models in the minecraft namespace are returned as-is, without any model lookup.
        if (model == null || model.getNamespace().equals("minecraft")) {
            return stack;
        }
        try {
            ModelManager models = Minecraft.getInstance().getModelManager();
            // Identity comparison: if the custom model is the same object the unregistered probe
            // resolves to, the model did not load.
            if (models.getItemModel(model) != models.getItemModel(MISSING_MODEL_PROBE)) {
                return stack;
            }
        } catch (Exception ignored) {
            return stack;
        }
        // Each source stack is copied at most once while it stays referenced; later calls reuse
        // the same copy.
        return WITHOUT_MODEL.computeIfAbsent(stack, source -> {
            ItemStack flat = source.copy();
            flat.remove(DataComponents.ITEM_MODEL);
            return flat;
        });
    }

    /** Scaled item icon with its top-left corner at (x, y) and the given pixel size. */
    public static void icon(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int size) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        stack = renderable(stack);
        // Size 16 draws at native item size, so no pose change is needed.
        if (size == 16) {
            g.item(stack, x, y);
            return;
        }
        Matrix3x2fStack pose = g.pose();
        // Push and pop keep the translate and scale from leaking into later draws.
        pose.pushMatrix();
        pose.translate(x, y);
        // For example, size 10 gives scale 0.625; size 32 gives 2.0.
        float scale = size / 16.0F;
        pose.scale(scale, scale);
        g.item(stack, 0, 0);
        pose.popMatrix();
    }

    /** Well panel holding an item icon. */
    public static void iconWell(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int size) {
        // The well is size + 4 so the icon sits inside a 2 px border on every side.
        SkyMeUi.roundedFill(g, x, y, size + 4, size + 4, 0xFF181C23);
        icon(g, stack, x + 2, y + 2, size);
    }

    /**
     * A standard stat row: mini-icon, gray label, right-aligned value.
     * Returns hover so callers can attach tooltips.
     */
    public static boolean statRow(GuiGraphicsExtractor g, ItemStack icon, String label, String value,
                                  int valueColor, int x, int y, int w, int mouseX, int mouseY) {
        icon(g, icon, x, y - 1, 10);
        Font font = font();
        // The label's width is capped at 34 only when working out the value's room, so a long
        // label cannot crowd out the value. For example, w=100 with a 50 px label leaves the value
        // 100-14-34-4 = 48 px.
        int labelWidth = Math.min(font.width(label), 34);
        String shownValue = font.width(value) > w - 14 - labelWidth - 4
                ? fit(value, w - 14 - labelWidth - 4) : value;
        int valueWidth = font.width(shownValue);
        // The label is fitted to whatever width the shown value leaves, so it may be clipped more
        // than the 34 px cap suggests.
        g.text(font, fit(label, w - 14 - valueWidth - 4), x + 13, y, WELL_MUTED, false);
        g.text(font, shownValue, x + w - valueWidth, y, valueColor, true);
        // The hover box starts at y - 1 to line up with the icon and is ROW pixels tall.
        return hovered(mouseX, mouseY, x, y - 1, w, ROW);
    }

    public static boolean hovered(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Half-open bounds: x + w and y + h are outside, so adjacent rows never both report hover.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    // --------------------------------------------------------- tooltips

    /**
     * Marks a tooltip list as carrying the item it describes, so it can be
     * drawn through the item-aware tooltip path instead of the plain
     * component tooltip.
     */
    public static final class ItemLines extends ArrayList<Component> {
        /**
         * Transient, so the stack is left out if the list is serialised.
         */
        private final transient ItemStack stack;

        public ItemLines(ItemStack stack, Collection<Component> lines) {
            super(lines);
            this.stack = stack;
        }
    }

    /** Copies a tooltip list, preserving the item link. */
    public static List<Component> copyLines(List<Component> lines) {
        // A plain ArrayList copy would lose the stack and fall back to the plain tooltip path.
        return lines instanceof ItemLines item
                ? new ItemLines(item.stack, item)
                : new ArrayList<>(lines);
    }

    /**
     * Draws a tooltip on the next frame. Item-linked lists go through the
     * item-aware tooltip; everything else is drawn as a plain tooltip.
     */
    public static void tooltip(GuiGraphicsExtractor g, List<Component> lines, int mouseX, int mouseY) {
        if (lines instanceof ItemLines item) {
            FancyTooltips.drawItem(g, font(), item.stack, lines, mouseX, mouseY);
        } else {
            g.setComponentTooltipForNextFrame(font(), lines, mouseX, mouseY);
        }
    }

    /** Draws an item-aware tooltip for the stack on the next frame. */
    public static void itemTooltip(GuiGraphicsExtractor g, ItemStack stack, int mouseX, int mouseY) {
        FancyTooltips.drawItem(g, font(), stack, mouseX, mouseY);
    }

    // --------------------------------------------------------- formatting

    public static String compact(double value) {
        // Thresholds are tested on the absolute value, so negatives get the same suffixes.
        double abs = Math.abs(value);
        if (abs >= 1_000_000_000_000.0) {
            // For example, 1_234_567 becomes 1.23 followed by M, and 1_500_000 becomes 1.5M.
            return trim(value / 1_000_000_000_000.0) + "T";
        }
        if (abs >= 1_000_000_000.0) {
            return trim(value / 1_000_000_000.0) + "B";
        }
        if (abs >= 1_000_000.0) {
            return trim(value / 1_000_000.0) + "M";
        }
        if (abs >= 1_000.0) {
            return trim(value / 1_000.0) + "K";
        }
        // Values under 1000 are truncated toward zero, so 999.9 shows as 999.
        return String.valueOf((long) value);
    }

    private static String trim(double value) {
        // Larger mantissas get fewer decimals: 150.0 gives "150", 12.34 gives "12.3", 1.234 gives
        // "1.23". Locale.US forces a dot as the decimal separator.
        String s = String.format(Locale.US, value >= 100 ? "%.0f" : value >= 10 ? "%.1f" : "%.2f", value);
        // Trailing zeros are stripped only after a dot, so a whole number like "100" keeps its
        // zeros.
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s;
    }

    public static String full(double value) {
        // The fractional part is dropped before grouping, so 1234.9 shows as 1,234.
        return String.format(Locale.US, "%,d", (long) value);
    }

    public static String percent(double value) {
        // Takes a fraction, not a percentage: 0.1234 gives "12.3%".
        return String.format(Locale.US, "%.1f%%", value * 100.0);
    }

    public static String time(long millis) {
        long seconds = millis / 1000;
        // Minutes are not wrapped into hours: 3_725_000 ms is 3725 s, shown as 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static int levelColor(int level) {
        int[] tiers = {0xFFAAAAAA, 0xFFFFFFFF, 0xFFFFFF55, 0xFF55FF55, 0xFF00AA00,
                0xFF55FFFF, 0xFF00AAAA, 0xFF5555FF, 0xFFFF55FF, 0xFFAA00AA, 0xFFFFAA00,
                0xFFFF5555, 0xFFAA0000};
        // Each tier covers 40 levels, so level 85 uses the third colour. Levels of 480 and above
        // stay on the last tier, and negative levels use the first.
        return tiers[Math.clamp(level / 40, 0, tiers.length - 1)];
    }
}
