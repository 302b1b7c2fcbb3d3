package dev.altevo.skyme.features.misc.profileviewer.extra;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerPage;
import dev.altevo.skyme.features.misc.profileviewer.PvStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A profile viewer page drawn as a two-column grid of data boxes, each with an icon, a title and either
 * a value or a progress bar (magenta when maxed). Subclasses only have to fill {@link #boxes} and may
 * draw extra content below them.
 */
public abstract class InfoBoxPage implements ProfileViewerPage {

    protected static final int ROW_GAP = 28;
    /**
     * The font is read once when the class loads, so the Minecraft client must already exist by
     * then.
     */
    protected static final Font FONT = Minecraft.getInstance().font;

    protected final List<Box> boxes = new ArrayList<>();

    public record Box(ItemStack icon, String title, String value, @Nullable Double bar, Color barColor, List<Component> tooltip) {

        public static Box text(ItemStack icon, String title, String value, List<Component> tooltip) {
            return new Box(icon, title, value, null, Color.GREEN, tooltip);
        }

        public static Box bar(ItemStack icon, String title, double fill, boolean maxed, List<Component> tooltip) {
            return new Box(icon, title, "", fill, maxed ? Color.MAGENTA : Color.GREEN, tooltip);
        }

    }

    /** Number of box rows per column, in two columns. */
    protected int boxRows() {
        return 6;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, int left, int top) {
        List<Component> tooltip = null;
        int rows = boxRows();

        // Boxes fill column-major: with 6 rows, index 6 starts the second column at the top, 113
        // px right. Boxes past rows * 2 are never drawn.
        for (int i = 0; i < boxes.size() && i < rows * 2; i++) {
            int x = left + (i / rows) * 113;
            int y = top + (i % rows) * ROW_GAP;
            Box box = boxes.get(i);
            PvStyle.dataBox(graphics, x, y);
            graphics.item(box.icon(), x + 3, y + 5);
            graphics.text(FONT, FONT.plainSubstrByWidth(box.title(), 78), x + 30, y + 4, Color.WHITE.getRGB(), true);

            if (box.bar() != null) {
                // The fill is clamped to 0..1, so the bar never draws past its 75 px width.
                PvStyle.bar(graphics, x + 30, y + 15, 75, 6, Math.clamp(box.bar(), 0d, 1d), box.barColor());
            } else {
                graphics.text(FONT, FONT.plainSubstrByWidth(box.value(), 78), x + 30, y + 14, Color.WHITE.getRGB(), true);
            }

            // The hover area is 109 x 26 px. Boxes with an empty tooltip never claim the hover.
            if (!box.tooltip().isEmpty() && mouseX >= x && mouseX < x + 109 && mouseY >= y && mouseY < y + 26) {
                tooltip = box.tooltip();
            }
        }

        List<Component> extra = extractExtra(graphics, mouseX, mouseY, left, top + Math.min(rows, boxes.size()) * ROW_GAP);
        // A tooltip from the extra content wins over any box tooltip.
        if (extra != null) {
            tooltip = extra;
        }

        if (tooltip != null) {
            graphics.setComponentTooltipForNextFrame(FONT, tooltip, mouseX, mouseY);
        }
    }

    /** Draws optional content below the box grid and may return a tooltip to show instead of a box's one. */
    protected @Nullable List<Component> extractExtra(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int left, int top) {
        return null;
    }

    protected static Component line(String text) {
        return Component.literal(text);
    }

    protected static Component title(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GREEN);
    }

    /** Plain {@code title | value} lines of the current boxes, for tests. */
    public List<String> textsForTesting() {
        // A bar is shown as a rounded percentage, for example 0.456 becomes "46%".
        return boxes.stream().map(box -> box.title() + " | " + (box.bar() != null ? Math.round(box.bar() * 100) + "%" : box.value())).toList();
    }

}
