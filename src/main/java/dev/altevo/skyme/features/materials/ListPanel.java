package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A translucent panel with an accent-ruled title, rows with an optional icon each, and
 *  an optional footer. Screens build a {@link Content} and draw it through this class. */
final class ListPanel {
    private ListPanel() {}

    static final int PAD = 4;
    /** Horizontal space reserved for a row icon. */
    private static final int ICON = 18;
    private static final int LINE = 10;
    private static final int TITLE_HEIGHT = 13;
    private static final int GAP = 8;
    /** Panel fill while hovered (0xF0091519). */
    private static final int FILL = -267840231;
    static final String CLOSE = "\u00d7";

    /** Tooltip registered during drawing, painted later by {@link #flushTooltip}. */
    private static @Nullable List<Component> pendingTooltip;
    private static int pendingX;
    private static int pendingY;

    /**
     * Must agree with draw. The header is the title, then an 8px gap and the right-hand text, then
     * an 8px gap and the close glyph. A row is its name, an 8px gap and its right text, widened to
     * its detail line and shifted by ICON when it has an icon. PAD is added on both sides.
     */
    static int width(Content content) {
        Font font = Minecraft.getInstance().font;
        int width = font.width(content.title())
                + (content.titleRight() != null ? GAP + font.width(content.titleRight()) : 0)
                + (content.closeTarget() != null ? GAP + font.width(CLOSE) : 0);
        for (var row : content.rows()) {
            int line = font.width(row.name())
                    + (row.right() != null ? GAP + font.width(row.right()) : 0);
            if (row.detail() != null) {
                line = Math.max(line, font.width(row.detail()));
            }
            width = Math.max(width, line + (row.icon() != null ? ICON : 0));
        }
        for (var line : content.footer()) {
            width = Math.max(width, font.width(line));
        }
        return width + PAD * 2;
    }

    static int height(Content content) {
        // Header: top padding, title line and accent rule.
        int height = 19;
        for (var row : content.rows()) {
            height += row.height();
        }
        if (!content.footer().isEmpty()) {
            // A 2px gap, then LINE per footer line, matching the loop at the end of draw.
            height += 2 + content.footer().size() * LINE;
        }
        return height + PAD - 1;
    }

    /** Draws the panel at 0,0 and returns its hit regions in that space. */
    static List<Hit> draw(GuiGraphicsExtractor extractor, Content content, double mouseX, double mouseY, boolean hovered) {
        Font font = Minecraft.getInstance().font;
        int width = width(content), height = height(content);
        // Hits are added in the order close button, title, rows. hitAt returns the first match, so
        // earlier regions win where they overlap.
        List<Hit> hits = new ArrayList<>();
        SkyMeUi.hudPanel(extractor, 0, 0, width, height,
                hovered ? FILL : 0x80091519, 0x6055CDFC);

        int y = PAD;
        int right = width - PAD;
        // Without a close button, the right-hand title text ends at the right padding.
        int closeLeft = right;
        if (content.closeTarget() != null) {
            closeLeft = right - font.width(CLOSE);
            boolean closeHovered = hovered && mouseX >= closeLeft - 2 && mouseX < right + 2
                    && mouseY >= y - 2 && mouseY < y + LINE;
            extractor.text(font, Component.literal(CLOSE), closeLeft, y,
                    closeHovered ? 0xFFFF5C6C : 0xFFA6AFBC, true);
            // The hit box uses the same bounds as the hover test, reaching 2px past the glyph.
            hits.add(new Hit(closeLeft - 2, y - 2, right + 2, y + LINE,
                    content.closeTarget(), List.of()));
            // Leaves the 8px gap between the right-hand text and the close glyph that width
            // reserves.
            closeLeft -= PAD * 2;
        }
        if (content.titleRight() != null) {
            int rightSide = closeLeft - font.width(content.titleRight());
            extractor.text(font, content.titleRight(), rightSide, y, 0xFFF0F4FA, true);
        }
        // A clickable title brightens to the accent color while hovered.
        boolean titleHovered = hovered && content.titleTarget() != null
                && mouseX >= PAD && mouseX < PAD + font.width(content.title())
                && mouseY >= y - 1 && mouseY < y + LINE;
        extractor.text(font, content.title(), PAD, y,
                titleHovered ? 0xFF55CDFC : 0xFFF0F4FA, true);
        if (content.titleTarget() != null) {
            hits.add(new Hit(PAD, y - 1, PAD + font.width(content.title()), y + LINE,
                    content.titleTarget(), content.titleTooltip()));
        }
        y += LINE + 1;
        // Accent rule under the header.
        SkyMeUi.accentLine(extractor, PAD, y, width - PAD * 2, 0xFF55CDFC);
        y += 3;

        for (var row : content.rows()) {
            int rowHeight = row.height();
            boolean rowHovered = hovered && mouseX >= PAD && mouseX < right
                    && mouseY >= y && mouseY < y + rowHeight;
            if (rowHovered) {
                // The highlight and the row's hit region both reach PAD / 2 into the side padding.
                extractor.fill(PAD / 2, y, right + PAD / 2, y + rowHeight,
                        SkyMeUi.withAlpha(0xFFF7A8B8, 48));
            }
            int left = PAD;
            if (row.icon() != null) {
                extractor.item(row.icon(), PAD, y + 1);
                left += ICON;
            }
            // An icon row without a detail line centers its name beside the icon; otherwise
            // the name takes the top line and the detail sits under it.
            int textY = row.icon() != null && row.detail() == null ? y + 5 : y + 1;
            extractor.text(font, row.name(), left, textY, 0xFFF0F4FA, true);
            if (row.right() != null) {
                extractor.text(font, row.right(), right - font.width(row.right()), textY, 0xFFF0F4FA, true);
            }
            if (row.detail() != null) {
                // On an icon row the detail lands at y + 11, inside the fixed 20px height.
                extractor.text(font, row.detail(), left, textY + LINE, 0xFFA6AFBC, true);
            }
            // The whole row is the hit target.
            hits.add(new Hit(PAD / 2, y, right + PAD / 2, y + rowHeight,
                    row.target(), row.tooltip()));
            y += rowHeight;
        }

        if (!content.footer().isEmpty()) {
            y += 2;
            for (var line : content.footer()) {
                extractor.text(font, line, PAD, y, 0xFFA6AFBC, true);
                y += LINE;
            }
        }
        return hits;
    }

    /** What a panel is made of: a header (title, optional right-hand text and close
     *  button) over rows and footer lines. */
    record Content(Component title, @Nullable Component titleRight, List<Row> rows,
                   List<Component> footer, List<Component> titleTooltip, @Nullable Object titleTarget,
                   @Nullable Object closeTarget) {
        boolean isEmpty() {
            // The header does not count: a panel with only a title is empty.
            return rows.isEmpty() && footer.isEmpty();
        }
    }

    /** One clickable row with its tooltip. */
    record Row(@Nullable ItemStack icon, Component name, @Nullable Component right,
               @Nullable Component detail, List<Component> tooltip, Object target) {
        /** Icon rows are 20px, rows with a detail line 21px, plain rows 11px. */
        int height() {
            // An icon row stays ICON + 2 high even when it has a detail line.
            return icon != null ? ICON + 2 : detail != null ? LINE * 2 + 1 : LINE + 1;
        }
    }

    /** A hit region, in the space {@link #draw} was called with. */
    record Hit(int x0, int y0, int x1, int y1, Object target, List<Component> tooltip) {
        boolean contains(double x, double y) {
            // Half-open: x1 and y1 lie outside the region.
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    static @Nullable Hit hitAt(List<Hit> hits, double mouseX, double mouseY) {
        for (var hit : hits) {
            if (hit.contains(mouseX, mouseY)) {
                return hit;
            }
        }
        return null;
    }

    /** Registers a tooltip to be drawn by the next {@link #flushTooltip}; empty tooltips
     *  are ignored. */
    static void tooltip(List<Component> tooltip, int mouseX, int mouseY) {
        if (tooltip.isEmpty()) {
            return;
        }
        // Only one tooltip is held. A later call before flushing replaces it, so the last
        // registration wins.
        pendingTooltip = tooltip;
        pendingX = mouseX;
        pendingY = mouseY;
    }

    /** Draws the registered tooltip, if any, on a fresh stratum and clears it. */
    static void flushTooltip(GuiGraphicsExtractor extractor) {
        var pending = pendingTooltip;
        // Cleared before drawing, so each registration is painted by one flush only.
        pendingTooltip = null;
        if (pending == null) {
            return;
        }
        List<ClientTooltipComponent> components = new ArrayList<>(pending.size());
        for (var line : pending) {
            components.add(ClientTooltipComponent.create(line.getVisualOrderText()));
        }
        extractor.nextStratum();
        extractor.tooltip(Minecraft.getInstance().font, components, pendingX, pendingY,
                DefaultTooltipPositioner.INSTANCE, null);
    }
}
