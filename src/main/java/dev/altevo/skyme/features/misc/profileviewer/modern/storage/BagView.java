/*
 * Shows one bag's items as a paged grid inside a storage card, under a header that counts the
 * filled slots and their summed coin estimate. The constructor parses the bag JSON once. If there
 * is no data or parsing fails, a note replaces the grid, and the scroll, key and click handlers
 * return false. render works out the page size and records the hovered slot. mouseClicked reads
 * that slot to open the shared ItemValuePanel, so a click acts on the state of the last render.
 * texts and summary give plain-text forms of the same content.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.inventory.ReloadingItems;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A single item-based bag. */
final class BagView implements StorageView {
    private final String name;
    private final @Nullable ReloadingItems items;
    private final @Nullable String note;
    private final ItemValuePanel panel;
    private final PageStrip strip;
    private final ItemStack pageIcon;

    private double value;
    /**
     * Starts at -1, which never equals a priceState mask (0 to 7), so the first value() call
     * always computes the total.
     */
    private int valueState = -1;
    private int lastPerPage = 1;
    private int hoveredIndex = -1;

    BagView(String name, ItemStack pageIcon, @Nullable JsonObject data, @Nullable String fallbackNote, ItemValuePanel panel) {
        this.name = name;
        this.pageIcon = pageIcon;
        this.panel = panel;
        ReloadingItems parsed = null;
        String warning = fallbackNote;
        if (data != null) {
            try {
                parsed = new ReloadingItems(new ItemLoader(), data);
            } catch (Exception e) {
                // The exception is swallowed; parsed stays null, so this message becomes the note
                // instead of fallbackNote.
                warning = "Couldn't read the " + name + " (" + e.getClass().getSimpleName() + ")";
            }
        }
        this.items = parsed;
        // note is non-null exactly when items is null: the parse error wins, then fallbackNote,
        // then a generic "No <name> data".
        this.note = items == null ? (warning != null ? warning : "No " + name + " data") : null;
        // Created with one page; render resets the real page count each frame.
        this.strip = new PageStrip("storage." + name, 1);
    }

    private List<ItemStack> items() {
        return items != null ? items.get() : List.of();
    }

    private int stored() {
        int stored = 0;
        for (ItemStack stack : items()) {
            if (!stack.isEmpty()) stored++;
        }
        return stored;
    }

    /**
     * The summed total is cached and recomputed only when the price-data mask changes; each
     * stack's value also goes through ItemValuePanel's own per-stack cache.
     */
    private double value() {
        int state = ItemValuePanel.priceState();
        if (state != valueState) {
            valueState = state;
            double total = 0;
            for (ItemStack stack : items()) total += ItemValuePanel.value(stack);
            value = total;
        }
        return value;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        hoveredIndex = -1;
        if (note != null) {
            StorageKit.header(g, name, "", x, y + 2, w);
            StorageKit.notice(g, note, x, y + 14, w, h - 14);
            return;
        }

        List<ItemStack> list = items();
        int stored = stored();
        double worth = value();
        String sub = stored + (stored == 1 ? " item" : " items") + (worth > 0 ? " · " + PvKit.compact(worth) + " coins" : "");
        StorageKit.header(g, name, sub, x, y + 2, w);

        // 18px cells; when the card can't fit every slot, paginate instead of shrinking the grid.
        int cardY = y + 14, cardH = h - 14;
        PvKit.card(g, x, cardY, w, cardH);
        // Columns fit 18px cells in the width less 8px padding, clamped to 1..9, e.g. w=200 gives
        // 192/18=10, capped to 9.
        int columns = Math.max(1, Math.min(9, (w - 8) / 18));
        // Rounds the list up to whole rows with at least one row, e.g. 20 items in 9 columns gives
        // 27 slots, and 0 items gives 9.
        int slots = Math.max(columns, (list.size() + columns - 1) / columns * columns);
        int maxRows = Math.max(1, (cardH - 8) / 18);
        int capacity = maxRows * columns;
        // One page if everything fits; otherwise one row is given up for the 20px page strip, e.g.
        // cardH=100 gives maxRows=5, so 54 slots page at 36, giving 2 pages.
        int perPage = slots <= capacity ? slots : Math.max(columns, (maxRows - 1) * columns);
        lastPerPage = perPage;
        int pages = (slots + perPage - 1) / perPage;
        strip.setPages(pages);

        int paging = 4, gridTop = cardY + paging;
        if (pages > 1) {
            strip.render(g, x + 4, gridTop, w - 8, mx, my, page -> pageIcon, page -> name + " page " + (page + 1));
            gridTop += 20;
        }

        int first = strip.page() * perPage;
        // The last page may be partial: with 54 slots and 36 per page, page 1 starts at 36 and
        // shows 18.
        int onScreen = Math.min(perPage, slots - first);
        int rows = (onScreen + columns - 1) / columns;
        int gridLeft = x + (w - columns * 18) / 2;
        // Centres the used rows vertically in the space left below the strip, never moving them
        // above gridTop.
        int gridTop2 = gridTop + Math.max(0, (cardY + cardH - paging - gridTop - rows * 18) / 2);
        // Returns the list index under the mouse, or a negative value when none.
        int hit = StorageKit.grid(g, list, first, onScreen, gridLeft, gridTop2, columns, mx, my, null);
        if (stored == 0) {
            PvKit.textRight(g, "Empty", x + w - 4, cardY + cardH - 11, 0xFFA3ACB9);
        }

        // Show the estimate on hover; a left click opens the value breakdown.
        if (hit >= 0 && hit < list.size() && !list.get(hit).isEmpty()) {
            ItemValuePanel.tooltip(g, list.get(hit), mx, my);
        }
        // Kept for mouseClicked, which has no layout of its own to hit-test against.
        hoveredIndex = hit;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (note != null) return false;
        // Page strip clicks are handled first and consume the event.
        if (strip.pages() > 1 && strip.mouseClicked(mx, my)) return true;

        List<ItemStack> list = items();
        // Only a left click on a non-empty slot from the last render opens the breakdown.
        if (button == 0 && hoveredIndex >= 0 && hoveredIndex < list.size() && !list.get(hoveredIndex).isEmpty()) {
            panel.open(list.get(hoveredIndex));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        return note == null && strip.wheel(amount);
    }

    @Override
    public boolean keyPressed(int keyCode, boolean leftJustClicked, boolean rightJustClicked) {
        return note == null && strip.key(keyCode);
    }

    @Override
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        texts.add(name);
        if (note != null) {
            texts.add(note);
            return texts;
        }
        texts.add(stored() + " items");
        for (ItemStack stack : items()) {
            if (!stack.isEmpty()) {
                texts.add(ChatFormatting.stripFormatting(stack.getHoverName().getString()) + " \u00d7" + stack.getCount());
            }
        }
        return texts;
    }

    @Override
    public @Nullable String summary() {
        return note != null ? null : name + " " + stored() + " items";
    }

    /**
     * Reports the page size from the most recent render; it is 1 before any render.
     */
    int perPageForTesting() {
        return lastPerPage;
    }
}
