package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * The paged strip shared by the SkyMe storage panels: [<] [cells] [>]. One cell per page, the viewed page
 * outlined; a cell shows a representative item and its page number. The cells are centred between the
 * arrows and only as many as fit are shown, scrolling the window as the viewed page moves. The last viewed
 * page is remembered per key, so switching profiles keeps you in about the same place.
 */
public final class PageStrip {

    public static final int HEIGHT = 18;

    private static final int ARROW = 12;
    private static final int CELL = 18;
    /** Last viewed page per strip, by key, so a new profile doesn't start over at page one. */
    private static final Map<String, Integer> REMEMBERED = new ConcurrentHashMap<>();

    private final String key;
    private int pages;
    private int page;
    // Last rendered layout, in screen coords, so the handlers can hit-test what's on screen.
    private int lastX = -1000, lastY = -1000, lastWidth;
    private int firstShown, shownCount, cellsX;

    public PageStrip(String key, int pages) {
        this.key = key;
        // Clamping to at least one page keeps pages - 1 non-negative, because Math.clamp throws
        // when its min exceeds its max. That holds here, in setPage and in render's window clamp.
        this.pages = Math.max(1, pages);
        // The remembered page may be out of range for this strip, so clamp it into the page count.
        page = Math.clamp(REMEMBERED.getOrDefault(key, 0), 0, this.pages - 1);
    }

    public int page() {
        return page;
    }

    public int pages() {
        return pages;
    }

    /** A new profile can have a different number of pages. */
    public void setPages(int pages) {
        this.pages = Math.max(1, pages);
        setPage(page);
    }

    public void setPage(int index) {
        page = Math.clamp(index, 0, pages - 1);
        // Every strip built with the same key shares this entry, and it outlives the strip, so it
        // is written on every page change.
        REMEMBERED.put(key, page);
    }

    public void render(GuiGraphicsExtractor graphics, int x, int y, int width, int mouseX, int mouseY,
            IntFunction<ItemStack> iconAt, IntFunction<String> pageName) {
        lastX = x;
        lastY = y;
        lastWidth = width;
        Font font = PvKit.font();
        boolean prevHover = PvKit.hovered(mouseX, mouseY, x, y + 1, ARROW, HEIGHT - 2);
        boolean nextHover = PvKit.hovered(mouseX, mouseY, x + width - ARROW, y + 1, ARROW, HEIGHT - 2);
        SkyMeUi.control(graphics, x, y + 1, ARROW, HEIGHT - 2, prevHover, page > 0);
        SkyMeUi.control(graphics, x + width - ARROW, y + 1, ARROW, HEIGHT - 2, nextHover, page < pages - 1);
        graphics.text(font, "‹", x + (ARROW - font.width("‹")) / 2, y + 5,
                page > 0 ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED, false);
        graphics.text(font, "›", x + width - ARROW + (ARROW - font.width("›")) / 2, y + 5,
                page < pages - 1 ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED, false);

        // The cells between them: as many as fit, a stable window scrolled to keep the page in view.
        shownCount = Math.min(Math.max(1, (width - ARROW * 2 - 6) / CELL), pages);
        // shownCount never exceeds pages, so pages - shownCount is never negative. For example, a
        // width of 120 gives (120 - 24 - 6) / 18 = 5 cells. With 10 pages on page 7, the window
        // starts at 5 and shows pages 5 to 9.
        firstShown = Math.clamp(page - shownCount / 2, 0, pages - shownCount);
        // The cells are centred on the whole strip width, not the gap between the arrows. Five
        // cells in 120 pixels start 15 in.
        cellsX = x + (width - shownCount * CELL) / 2;
        for (int i = 0; i < shownCount; i++) {
            int p = firstShown + i;
            int cellX = cellsX + i * CELL;
            boolean hovered = PvKit.hovered(mouseX, mouseY, cellX, y, CELL, CELL);
            boolean selected = p == page;
            StorageKit.slot(graphics, cellX + 1, y + 1);
            if (selected) {
                graphics.outline(cellX, y, CELL, CELL, SkyMeUi.ACCENT);
            }
            ItemStack icon = iconAt.apply(p);
            if (icon != null && !icon.isEmpty()) {
                graphics.item(PvKit.renderable(icon), cellX + 1, y + 1);
                // The 1-based page number is drawn where the item count would go.
                graphics.itemDecorations(font, icon, cellX + 1, y + 1, String.valueOf(p + 1));
            }
            // Dim the pages that aren't shown; hovering one lightens it instead.
            if (!selected) {
                graphics.fill(cellX + 1, y + 1, cellX + 1 + CELL - 2, y + 1 + CELL - 2,
                        hovered ? 0x10FFFFFF : 0x50101418);
            }
            if (hovered) {
                PvKit.tooltip(graphics, List.of(
                        Component.literal(pageName.apply(p)).withStyle(ChatFormatting.WHITE),
                        Component.literal("Page " + (p + 1) + " of " + pages).withStyle(ChatFormatting.GRAY),
                        Component.literal(selected ? "Shown" : "Click to show").withStyle(ChatFormatting.DARK_GRAY)),
                        mouseX, mouseY);
            }
        }
        if (prevHover || nextHover) {
            PvKit.tooltip(graphics, List.of(
                    Component.literal(prevHover ? "Previous page" : "Next page").withStyle(ChatFormatting.WHITE),
                    Component.literal("Ctrl+click: 5 pages · wheel / PgUp / PgDn")
                            .withStyle(ChatFormatting.DARK_GRAY)), mouseX, mouseY);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        // Only clicks within the strip's row are consumed. Before the first render, lastY is
        // -1000, so almost nothing matches.
        if (my < lastY || my >= lastY + HEIGHT) {
            return false;
        }
        // setPage clamps, so a Ctrl step of 5 near either end stops at the first or last page.
        int step = Minecraft.getInstance().hasControlDown() ? 5 : 1;
        if (PvKit.hovered(mx, my, lastX, lastY + 1, ARROW, HEIGHT - 2)) {
            setPage(page - step);
            return true;
        }
        if (PvKit.hovered(mx, my, lastX + lastWidth - ARROW, lastY + 1, ARROW, HEIGHT - 2)) {
            setPage(page + step);
            return true;
        }
        // Click a cell to jump there.
        if (mx >= cellsX && mx < cellsX + shownCount * CELL) {
            // This relies on the layout from the last render. With cellsX at 100 and a click at x
            // 137, (137 - 100) / 18 = 2, so the third shown page opens.
            setPage(firstShown + (mx - cellsX) / CELL);
            return true;
        }
        return false;
    }

    /** Scrolling up goes back a page, scrolling down goes forward. */
    public boolean wheel(double rows) {
        // With one page the wheel is not consumed, so the surrounding screen can still scroll.
        if (pages < 2 || rows == 0) {
            return false;
        }
        // A positive rows value, a wheel turned up, goes back one page.
        setPage(page + (rows > 0 ? -1 : 1));
        return true;
    }

    public boolean key(int keyCode) {
        // Keys aren't consumed for a single page, so they pass on to the screen.
        if (pages < 2) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_PAGE_UP -> setPage(page - 1);
            case GLFW.GLFW_KEY_PAGE_DOWN -> setPage(page + 1);
            case GLFW.GLFW_KEY_HOME -> setPage(0);
            case GLFW.GLFW_KEY_END -> setPage(pages - 1);
            default -> {
                return false;
            }
        }
        return true;
    }
}
