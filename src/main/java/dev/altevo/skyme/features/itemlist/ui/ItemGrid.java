/*
 * Draws a paged grid of item slots that it re-reads from the source on every render, laying cells
 * out row by row and skipping any cell that touches an exclusion rectangle. The render pass also
 * clamps the page and records what the cursor is over: the hovered entry and, for a family slot, a
 * pinned pop-out anchor. isMouseOver, hovered() and the input handlers rely on what the last
 * render recorded. Clicks on the header arrows and plain scrolling turn the page, wrapping around;
 * Ctrl-scroll changes the cell size and reports it through onResize.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.ItemListEntries;
import dev.altevo.skyme.features.itemlist.ItemListEntry;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A paged item grid that avoids the exclusion rectangles: hovering a family shows a popout of all members, Ctrl-scroll
 * zooms the grid (the caller persists the new size), and the exclusion rectangles take no hover or scroll.
 */
public class ItemGrid extends AbstractWidget {
    private static final Identifier HIGHLIGHT_BACK = Identifier.withDefaultNamespace("container/slot_highlight_back");
    private static final Identifier HIGHLIGHT_FRONT = Identifier.withDefaultNamespace("container/slot_highlight_front");
    private static final Identifier PAGE_FORWARD = Identifier.withDefaultNamespace("widget/page_forward");
    private static final Identifier PAGE_FORWARD_HOVER = Identifier.withDefaultNamespace("widget/page_forward_highlighted");
    private static final Identifier PAGE_BACKWARD = Identifier.withDefaultNamespace("widget/page_backward");
    private static final Identifier PAGE_BACKWARD_HOVER = Identifier.withDefaultNamespace("widget/page_backward_highlighted");
    /**
     * Counts in full against the width and twice against the height, and only half of it is used
     * as the inset from each edge.
     */
    private static final int PADDING = 16;
    private static final int ARROW_WIDTH = 23;
    private static final int ARROW_HEIGHT = 13;
    /** How long the zoom percentage overlay lingers after a zoom step, in ms. */
    private static final long SCALE_LABEL_MILLIS = 750;
    /** Gold, for the star marker. */
    private static final int STAR_COLOR = 0xFFFFAA00;
    /**
     * Sentinel cursor coordinate used while hover is blocked; it is far below any widget position,
     * so no hit test passes, and left plus width cannot overflow near it.
     */
    private static final int NOWHERE = -1_073_741_824;

    /**
     * Polled on every render and by turn, overArrow and headerForTesting; a different list
     * instance is detected by identity against lastSlots.
     */
    private final Supplier<List<ItemListEntries.Slot>> source;
    private final @Nullable Component title;
    private final IntConsumer onResize;
    /**
     * Cell side in pixels, kept within 8..48; items are drawn at itemSize / 16, so 16 is 100%.
     */
    private int itemSize;
    /**
     * 0-based; it can fall out of range when the list shrinks or the grid resizes, and the next
     * render clamps it.
     */
    private int page = 0;
    private List<ScreenRectangle> exclusions = List.of();

    /** Screen position of a cell's top-left corner. */
    private record Cell(int x, int y) {
    }

    /**
     * The last computed layout, reused while layoutHash matches the current geometry.
     */
    private List<Cell> cells = List.of();
    private int layoutHash = 0;
    private long scaleLabelUntil = 0;
    private @Nullable List<ItemListEntries.Slot> lastSlots = null;
    /**
     * The family slot whose pop-out is pinned; it is set when a family cell is hovered and cleared
     * when the cursor leaves both the anchor and the panel, or when a new slot list no longer
     * contains it.
     */
    private ItemListEntries.@Nullable Slot expanded = null;
    /**
     * Top-left corner of the pinned slot's home cell, refreshed each render while it is on the
     * current page.
     */
    private int expandedX;
    private int expandedY;
    /**
     * Entry under the cursor as of the last render; it is reset at the start of every render.
     */
    private @Nullable ItemListEntry hovered = null;
    /**
     * Half the horizontal slack between the columns and the usable width, rewritten by every
     * layout call; it is negative when the last column overshoots.
     */
    private int hPad;
    /**
     * Absolute index into the slot list (page start plus position on the page), or -1 when no grid
     * cell is hovered.
     */
    private int hoveredCellIndex = -1;
    private Predicate<ItemListEntry> starred = entry -> false;
    private boolean hoverBlocked = false;

    /**
     * The widget starts with zero position and size, so the caller has to place and size it before
     * the layout means anything.
     */
    public ItemGrid(Supplier<List<ItemListEntries.Slot>> source, int itemSize, @Nullable Component title, IntConsumer onResize) {
        super(0, 0, 0, 0, Component.empty());
        this.source = source;
        this.itemSize = Mth.clamp(itemSize, 8, 48);
        this.title = title;
        this.onResize = onResize;
    }

    /**
     * A different list changes the hash in layout, so the cells are recomputed on the next call.
     */
    public void setExclusions(List<ScreenRectangle> rectangles) {
        this.exclusions = rectangles;
    }

    public void setStarred(Predicate<ItemListEntry> starred) {
        this.starred = starred;
    }

    /** Kills item hover while another layer covers the grid. */
    public void setHoverBlocked(boolean blocked) {
        this.hoverBlocked = blocked;
    }

    /**
     * Unlike Ctrl-scroll, this does not call onResize; the cached layout is dropped because
     * itemSize is part of the layout hash.
     */
    public void setItemSize(int itemSize) {
        this.itemSize = Mth.clamp(itemSize, 8, 48);
    }

    public int itemSize() {
        return itemSize;
    }

    public void firstPage() {
        page = 0;
    }

    /** The header shows whenever there's more than one page, and always with a title (the "1/1" doubles as the heading). */
    private boolean showPages(int pages) {
        return title != null || pages > 1;
    }

    /** The vertical space that the cell rows may fill. */
    private int itemListHeight() {
        // Reserves the padding above and below plus an arrow-high header row, whether or not the
        // header shows. Example: a height of 200 gives 200 - 32 - 18 = 150.
        return getHeight() - 2 * PADDING - (ARROW_HEIGHT + 5);
    }

    private int columns() {
        // Rounds up, so the last column may stick out. Example: width 100 with size 16 gives
        // ceil(84 / 16) = 6 columns (96 px), and layout then sets hPad to (84 - 96) / 2 = -6,
        // centering the overshoot.
        return Math.max(1, Mth.positiveCeilDiv(Math.max(1, getWidth() - PADDING), itemSize));
    }

    private int rows() {
        // Also rounds up, so a partly visible bottom row still gets cells.
        return Math.max(0, Mth.positiveCeilDiv(Math.max(0, itemListHeight()), itemSize));
    }

    /**
     * The visible cells, row by row, skipping those under an exclusion rectangle; cached until the geometry changes.
     */
    private List<Cell> layout(boolean pages) {
        int columns = columns();
        int rows = rows();
        // Set before the cache check, so hPad is current even when the cached cells are returned.
        hPad = (getWidth() - PADDING - columns * itemSize) / 2;
        int left = getX() + PADDING / 2 + hPad;
        // Cells start below the header (20 px) when it shows, and 8 px from the top otherwise.
        int top = getY() + (pages ? ARROW_HEIGHT + 7 : PADDING / 2);
        // Combines every input that moves a cell: column and row counts, origin, exclusions and
        // item size.
        int hash = 31 * (31 * (31 * (31 * columns + rows) + left) + top) + this.exclusions.hashCode() + itemSize;
        if (hash == this.layoutHash) {
            return this.cells;
        }
        List<Cell> result = new ArrayList<>(columns * rows);
        // Row-major order, so slots fill the remaining cells in reading order and flow around the
        // holes left by exclusions.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int x = left + column * itemSize;
                int y = top + row * itemSize;
                if (!overlapsExclusion(x, y, itemSize)) {
                    result.add(new Cell(x, y));
                }
            }
        }
        this.cells = result;
        this.layoutHash = hash;
        return result;
    }

    /**
     * Strict comparisons, so a cell that only touches a rectangle's edge is kept.
     */
    private boolean overlapsExclusion(int x, int y, int size) {
        for (ScreenRectangle exclusion : exclusions) {
            if (x < exclusion.right() && x + size > exclusion.left()
                    && y < exclusion.bottom() && y + size > exclusion.top()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Point test with inclusive left/top and exclusive right/bottom edges, the same convention as
     * over.
     */
    private boolean inExclusion(double mouseX, double mouseY) {
        for (ScreenRectangle exclusion : exclusions) {
            if (mouseX >= exclusion.left() && mouseX < exclusion.right()
                    && mouseY >= exclusion.top() && mouseY < exclusion.bottom()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ceiling division, 0 when there are no cells or no slots. Example: 45 slots in 20 cells gives
     * 3 pages.
     */
    private int pages(int size, int cellCount) {
        return cellCount <= 0 ? 0 : Mth.positiveCeilDiv(size, cellCount);
    }

    /** What's under the cursor after the last render. */
    public @Nullable ItemListEntry hovered() {
        // Reports null while the widget is hidden, even if the last render recorded a hover.
        return visible ? hovered : null;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Moving the cursor to the sentinel makes every hit test fail: no arrow highlight, no cell
        // hover, no tooltip, and a pinned pop-out collapses.
        if (this.hoverBlocked) {
            mouseX = NOWHERE;
            mouseY = NOWHERE;
        }
        this.hovered = null;
        this.hoveredCellIndex = -1;
        List<ItemListEntries.Slot> slots = this.source.get();
        // Only a different list instance is checked, and the pinned family is dropped only when
        // the new list lacks it.
        if (slots != this.lastSlots) {
            if (this.lastSlots != null && this.expanded != null && !slots.contains(this.expanded)) {
                this.expanded = null;
            }
            this.lastSlots = slots;
        }
        Font font = Minecraft.getInstance().font;
        // pages may shrink when resizing: keep the page in range
        List<Cell> preliminary = layout(showPages(pages(slots.size(), Math.max(1, layout(true).size()))));
        int cellCount = preliminary.size();
        int pages = pages(slots.size(), cellCount);
        // Example: on page 2 of 3, a resize down to 2 pages moves to page 1; with 0 pages it goes
        // to 0.
        if (this.page >= pages) {
            this.page = Math.max(0, pages - 1);
        }
        if (showPages(pages)) {
            // The back arrow lines up with the grid's left edge, and the forward arrow sits flush
            // with the widget's right edge.
            int left = getX() + PADDING + hPad;
            int right = getX() + getWidth() - ARROW_WIDTH;
            int headerWidth = getWidth() - PADDING / 2;
            if (pages > 1) {
                int y = getY() + 5;
                boolean backHover = over(mouseX, mouseY, left, y, ARROW_WIDTH, ARROW_HEIGHT);
                boolean forwardHover = over(mouseX, mouseY, right, y, ARROW_WIDTH, ARROW_HEIGHT);
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, backHover ? PAGE_BACKWARD_HOVER : PAGE_BACKWARD, left, y, ARROW_WIDTH, ARROW_HEIGHT);
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, forwardHover ? PAGE_FORWARD_HOVER : PAGE_FORWARD, right, y, ARROW_WIDTH, ARROW_HEIGHT);
                // With arrows present, the text only gets the gap between them, minus 4 px.
                headerWidth = right - (left + ARROW_WIDTH) - PADDING / 4;
            }
            // the header centers over the full grid width; the text itself is what gets squeezed
            String text = headerText(pages);
            if (font.width(text) > headerWidth) {
                // Leaves room for the ellipsis; the max keeps the width from going negative in
                // very narrow widgets.
                text = font.plainSubstrByWidth(text, Math.max(0, headerWidth - font.width("…"))) + "…";
            }
            graphics.centeredText(font, text, getX() + getWidth() / 2, getY() + PADDING / 2, 0xFFFFFFFF);
        }
        // With no cells, nothing else is drawn: no items, pop-out, tooltip or zoom label.
        if (cellCount == 0) {
            return;
        }
        float scale = this.itemSize / 16f;
        // Clips items that overshoot the widget; the right edge is moved by hPad.
        graphics.enableScissor(getX(), getY(), getX() + getWidth() - this.hPad, getY() + getHeight());
        int pageStart = this.page * cellCount;
        // Snapshot taken before the loop: a family expanded by hover during this pass only pops
        // out on the next render, and while one is pinned no grid cell can hover.
        ItemListEntries.@Nullable Slot pinned = this.expanded;
        boolean popped = pinned != null;
        // The bound on the slot count stops the last page, which may be partial, from reading past
        // the list.
        for (int i = 0; i < cellCount && pageStart + i < slots.size(); i++) {
            ItemListEntries.Slot slot = slots.get(pageStart + i);
            Cell cell = preliminary.get(i);
            // The cursor must also be inside the clipped widget area, so the hidden part of an
            // overshooting cell does not hover.
            boolean hover = !popped && !inExclusion(mouseX, mouseY) && over(mouseX, mouseY, cell.x(), cell.y(), this.itemSize, this.itemSize) && over(mouseX, mouseY, getX(), getY(), getWidth() - this.hPad, getHeight());
            // The pinned slot is skipped here and drawn by drawPopout instead, but its anchor
            // still follows the layout.
            if (slot == pinned) {
                // keep the anchor steady while popped-out: drawn as part of the popout below
                this.expandedX = cell.x();
                this.expandedY = cell.y();
            } else {
                drawStack(graphics, slot.main().stack(), cell.x(), cell.y(), scale, hover);
                drawStar(graphics, font, slot.main(), cell.x(), cell.y(), scale);
                if (slot.isFamily()) {
                    drawMarker(graphics, font, "+", cell.x(), cell.y(), scale, 10, 10, 0xFFFFFFFF);
                }
                if (hover) {
                    this.hovered = slot.main();
                    this.hoveredCellIndex = pageStart + i;
                    if (slot.isFamily()) {
                        this.expanded = slot;
                        this.expandedX = cell.x();
                        this.expandedY = cell.y();
                    }
                }
            }
        }
        graphics.disableScissor();
        // Drawn after the scissor is removed, so the panel may extend outside the widget.
        if (pinned != null) {
            drawPopout(graphics, font, pinned, mouseX, mouseY, scale);
        }
        if (this.hovered != null) {
            // Covers a hover in the pop-out as well, because drawPopout sets hovered.
            FancyTooltips.drawItem(graphics, font, this.hovered.stack(), mouseX, mouseY);
        }
        if (System.currentTimeMillis() < this.scaleLabelUntil) {
            // Truncated percentage of the 16 px base: 8 gives 50%, 9 gives 56%, 48 gives 300%.
            String label = (int) (this.itemSize / 16f * 100) + "%";
            int centerX = getX() + getWidth() / 2;
            int centerY = getY() + itemListHeight() / 2;
            int textWidth = font.width(label);
            // Translucent backdrop 2 px larger than the label on each side.
            graphics.fill(centerX - textWidth / 2 - 2, centerY - 2, centerX + textWidth / 2 + 2, centerY + 9 + 1, 0x80000000);
            graphics.centeredText(font, label, centerX, centerY, 0xFFFFFFFF);
        }
    }

    /** "1/3", with the title folded in as the heading (and always shown when titled). */
    private String headerText(int pages) {
        // Examples: untitled, page index 1 of 3 gives "2/3"; titled "Items" gives "Items (2/3)",
        // or just "Items" for one page.
        String counter = (this.page + 1) + "/" + pages;
        if (this.title == null) {
            return counter;
        }
        return pages > 1 ? this.title.getString() + " (" + counter + ")" : this.title.getString();
    }

    /** The header text the current state renders, or "" when there is no header. */
    public String headerForTesting() {
        // Counts pages with the header-present layout, as turn and render do first; calling layout
        // also updates the cache and hPad.
        int pages = pages(source.get().size(), Math.max(1, layout(true).size()));
        return showPages(pages) ? headerText(pages) : "";
    }

    /**
     * The pinned pop-out: the expanded family's members below its home cell (shifted horizontally to stay inside the
     * window) — until the cursor leaves both the anchor slot and the pop-out, at which point it collapses again
     * and the family slot becomes normal (hover-to-expand, move-off-to-close).
     */
    private void drawPopout(GuiGraphicsExtractor graphics, Font font, ItemListEntries.Slot slot, int mouseX, int mouseY, float scale) {
        List<ItemListEntry> members = slot.members();
        int columns = Math.min(6, members.size());
        // Up to six members per row. Example: 8 members make 6 columns and 2 rows.
        int rows = Mth.positiveCeilDiv(members.size(), columns);
        int width = columns * this.itemSize;
        int height = rows * this.itemSize;
        int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        // Keeps the panel 4 px inside the screen's right edge; if it is wider than the screen, the
        // 4 px left margin wins.
        int panelX = Math.max(4, Math.min(this.expandedX, screenWidth - width - 4));
        int panelY = this.expandedY + this.itemSize;
        boolean overAnchor = over(mouseX, mouseY, this.expandedX, this.expandedY, this.itemSize, this.itemSize);
        // The hit area includes the panel's 2 px border, so the cursor can cross from the anchor
        // to the panel without a gap.
        boolean overPanel = over(mouseX, mouseY, panelX - 2, panelY - 2, width + 4, height + 4);
        // The render loop skipped this slot, so it is drawn here as a plain family cell for this
        // frame.
        if (!overAnchor && !overPanel) {
            // the cursor left both the anchor slot and the pop-out: collapse, and the family item is home again
            this.expanded = null;
            drawStack(graphics, slot.main().stack(), this.expandedX, this.expandedY, scale, false);
            drawStar(graphics, font, slot.main(), this.expandedX, this.expandedY, scale);
            drawMarker(graphics, font, "+", this.expandedX, this.expandedY, scale, 10, 10, 0xFFFFFFFF);
            return;
        }
        // Starts a new stratum so the anchor and panel are drawn above the grid.
        graphics.nextStratum();
        // the anchor slot, drawn again on top — it carries the "^"
        drawStack(graphics, slot.main().stack(), this.expandedX, this.expandedY, scale, overAnchor);
        drawStar(graphics, font, slot.main(), this.expandedX, this.expandedY, scale);
        // The "^" marker sits lower than the "+" and is yellow, to show the family is open.
        drawMarker(graphics, font, "^", this.expandedX, this.expandedY, scale, 10, 12, 0xFFFFFF55);
        if (overAnchor) {
            this.hovered = slot.main();
        }
        // Dark translucent background behind the members, including the 2 px border.
        graphics.fill(panelX - 2, panelY - 2, panelX + width + 2, panelY + height + 2, 0xCC000000);
        for (int i = 0; i < members.size(); i++) {
            // Members are placed row-major within the panel's columns.
            int x = panelX + i % columns * this.itemSize;
            int y = panelY + i / columns * this.itemSize;
            boolean hover = over(mouseX, mouseY, x, y, this.itemSize, this.itemSize);
            drawStack(graphics, members.get(i).stack(), x, y, scale, hover);
            drawStar(graphics, font, members.get(i), x, y, scale);
            // A hovered member replaces any earlier hover, including the anchor's.
            if (hover) {
                this.hovered = members.get(i);
            }
        }
    }

    /** Gold "★" on starred entries, at three-quarters of the item scale. */
    private void drawStar(GuiGraphicsExtractor graphics, Font font, ItemListEntry entry, int x, int y, float scale) {
        // Draws at 0.75 of the item scale from the cell's top-left corner, so the star stays in
        // the corner at any zoom.
        if (!this.starred.test(entry)) {
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale * 0.75F, scale * 0.75F);
        graphics.text(font, "★", 0, 0, STAR_COLOR, true);
        graphics.pose().popMatrix();
    }

    public boolean starredForTesting(ItemListEntry entry) {
        return this.starred.test(entry);
    }

    /** The screen-space center of a layout cell (testing accessor). */
    public int @Nullable [] cellCenterForTesting(int index) {
        // Reads the cached cells from the last layout call, without recomputing them.
        List<Cell> cells = this.cells;
        if (index < 0 || index >= cells.size()) {
            return null;
        }
        Cell cell = cells.get(index);
        // Example: size 16 at (10, 20) gives (18, 28).
        return new int[]{cell.x() + this.itemSize / 2, cell.y() + this.itemSize / 2};
    }

    /**
     * textX and textY are in unscaled 16 px item space, so (10, 10) lands near the bottom-right
     * corner at any cell size.
     */
    private static void drawMarker(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, float scale,
                                   int textX, int textY, int color) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, textX, textY, color, true);
        graphics.pose().popMatrix();
    }

    /**
     * The 24 px highlight sprites at -4 frame the 16 px item on each side, and they scale with it;
     * the back sprite is drawn before the item and the front sprite after it.
     */
    static void drawStack(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale, boolean highlighted) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        if (highlighted) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HIGHLIGHT_BACK, -4, -4, 24, 24);
        }
        graphics.fakeItem(stack, 0, 0);
        if (highlighted) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HIGHLIGHT_FRONT, -4, -4, 24, 24);
        }
        graphics.pose().popMatrix();
    }

    /**
     * Inclusive left/top and exclusive right/bottom edges.
     */
    private static boolean over(double mouseX, double mouseY, int left, int top, int width, int height) {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (!visible || !active) {
            return false;
        }
        // Uses the hover from the last render, so empty cells, gaps and exclusions do not count as
        // over the widget, and events there pass to whatever lies beneath.
        if (this.hovered != null) {
            return true;
        }
        return overArrow(mouseX, mouseY) != 0;
    }

    /**
     * Which header arrow the cursor is over: -1 back, 1 forward, 0 none.
     */
    private int overArrow(double mouseX, double mouseY) {
        // Uses the header-present layout; whenever there is more than one page the header shows,
        // so this matches the arrows that render draws.
        List<ItemListEntries.Slot> slots = this.source.get();
        int cellCount = Math.max(1, layout(true).size());
        int pages = pages(slots.size(), cellCount);
        if (pages <= 1) {
            return 0;
        }
        int y = getY() + 5;
        if (over(mouseX, mouseY, getX() + PADDING + hPad, y, ARROW_WIDTH, ARROW_HEIGHT)) {
            return -1;
        }
        if (over(mouseX, mouseY, getX() + getWidth() - ARROW_WIDTH, y, ARROW_WIDTH, ARROW_HEIGHT)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!visible) {
            return false;
        }
        int arrow = overArrow(event.x(), event.y());
        // Only a left click on an arrow is consumed.
        if (arrow == 0 || event.button() != 0) {
            return false;
        }
        turn(arrow);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || scrollY == 0) {
            return false;
        }
        // Scrolls over exclusion rectangles pass through to whatever owns them.
        if (inExclusion(mouseX, mouseY)) {
            return false;
        }
        if (!over(mouseX, mouseY, getX(), getY(), getWidth(), getHeight())) {
            return false;
        }
        if (Minecraft.getInstance().hasControlDown()) {
            // One pixel per notch, clamped; onResize fires only on an actual change, but the label
            // timer restarts even at a limit.
            int next = Mth.clamp(this.itemSize + (scrollY > 0 ? 1 : -1), 8, 48);
            if (next != this.itemSize) {
                this.itemSize = next;
                this.onResize.accept(next);
            }
            this.scaleLabelUntil = System.currentTimeMillis() + SCALE_LABEL_MILLIS;
            return true;
        }
        // Scrolling up goes back a page.
        turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    /** Turns the page by a step (negative is back), wrapping around, with the vanilla book sound. */
    public void turn(int delta) {
        // Same two-step count as render: pages with the header layout decide the header, then the
        // final layout's cell count is used.
        int cellCount = Math.max(1, layout(showPages(pages(this.source.get().size(), Math.max(1, layout(true).size())))).size());
        int pages = pages(this.source.get().size(), cellCount);
        // A single page (or none) resets to 0 and plays no sound.
        if (pages <= 1) {
            this.page = 0;
            return;
        }
        // Wraps both ways. Example: page 0 of 3 with delta -1 goes to 2.
        this.page = Math.floorMod(this.page + delta, pages);
        // The vanilla page-turn UI sound is handed to SkyMeSounds.play under the ITEM_LIST key.
        SkyMeSounds.play(SkyMeSound.ITEM_LIST, () -> Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F)));
    }

    /** The current page, 0-based (testing accessor for the page-turn behavior). */
    public int page() {
        return this.page;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
