/*
 * Subclasses supply the entry widgets through filterWidgets and set selectedItem when one is
 * clicked. This class owns layout, scrolling, click routing and the Done/Cancel result. init works
 * out the grid from the screen size, rebuilds the search box and buttons, and refilters. Every
 * refilter or scroll calls layout, which moves each entry into its cell or off the screen. Entries
 * are never added as screen children, so this class draws them and routes clicks to them itself.
 */
package dev.altevo.skyme.util.render.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A popup to pick one of many entries: a search box, the entries that match it as a scrolling
 * grid of square cells, and Done / Cancel. Done (or a double click on an entry) reports the
 * selected entry, Cancel reports nothing.
 */
public abstract class AbstractSelectionPopup<T extends AbstractWidget> extends AbstractPopupScreen {
    private static final int MAX_COLUMNS = 12;
    private static final int MARGIN = 40;

    /**
     * Called only from done(), with an empty Optional when nothing is selected. Cancel closes
     * without calling it.
     */
    private final Consumer<Optional<T>> onDone;
    private final int itemSize;
    protected @Nullable T selectedItem;
    private List<T> shown = List.of();
    private @Nullable EditBox search;
    /**
     * Index of the first grid row shown. Every refilter resets it to 0.
     */
    private int scrollRow;
    private int gridX;
    private int gridY;
    private int columns = 1;
    private int visibleRows = 1;

    protected AbstractSelectionPopup(Component title, Screen parent, Consumer<Optional<T>> onDone, int itemSize) {
        super(title, parent);
        this.onDone = onDone;
        this.itemSize = itemSize;
    }

    /** The entries that match the search text, in display order. */
    protected abstract Collection<T> filterWidgets(String query);

    protected void setSelectedItem(@Nullable T item) {
        this.selectedItem = item;
    }

    @Override
    protected void init() {
        // Columns fit the width minus both margins, capped at 12 and never below 1. For example,
        // width 400 with itemSize 20 gives (400 - 80) / 20 = 16, which is capped to 12.
        columns = Math.max(1, Math.min(MAX_COLUMNS, (width - 2 * MARGIN) / itemSize));
        int gridWidth = columns * itemSize;
        gridX = (width - gridWidth) / 2;
        gridY = MARGIN + 24;
        // Rows fill the height between the grid top and the button strip, with at least 1.
        visibleRows = Math.max(1, (height - gridY - MARGIN - 24) / itemSize);
        // init runs again on every resize, so the old search text is read before a new box
        // replaces it.
        String query = search == null ? "" : search.getValue();
        search = addRenderableWidget(new EditBox(font, gridX, MARGIN, gridWidth, 18, title));
        search.setValue(query);
        // Every edit refilters, which also scrolls back to the top.
        search.setResponder(this::refilter);
        // The buttons sit 6 px below the last visible row.
        int buttonY = gridY + visibleRows * itemSize + 6;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> done())
                .bounds(width / 2 - 102, buttonY, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 2, buttonY, 100, 20).build());
        refilter(query);
    }

    private void refilter(String query) {
        // Copied into a list so layout can index entries by position.
        shown = new ArrayList<>(filterWidgets(query));
        scrollRow = 0;
        layout();
    }

    /** Places the visible entries in the grid; the others are moved off the screen. */
    private void layout() {
        for (int i = 0; i < shown.size(); i++) {
            T widget = shown.get(i);
            // The row is counted from the scroll position. With 12 columns and scrollRow 1, entry
            // 13 lands in row 13 / 12 - 1 = 0, column 1.
            int row = i / columns - scrollRow;
            boolean visible = row >= 0 && row < visibleRows;
            widget.visible = visible;
            // Hidden entries are moved to y = -1000 as well as being made invisible.
            widget.setPosition(gridX + (i % columns) * itemSize, visible ? gridY + row * itemSize : -1000);
        }
    }

    private void done() {
        // The selection is captured first, the parent is restored, then the callback runs. A
        // callback that opens another screen is therefore not replaced by the parent afterwards.
        T picked = selectedItem;
        onClose();
        onDone.accept(Optional.ofNullable(picked));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Draws the search box and buttons first, then the visible entries over them.
        super.extractRenderState(graphics, mouseX, mouseY, a);
        for (T widget : shown) {
            if (widget.visible) {
                widget.extractRenderState(graphics, mouseX, mouseY, a);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Entries are checked before the search box and buttons. The entry under the mouse gets
        // the click, and a double click also confirms it.
        for (T widget : shown) {
            if (widget.visible && widget.isMouseOver(event.x(), event.y())) {
                widget.onClick(event, doubleClick);
                if (doubleClick) {
                    done();
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        // Rounds up, so 25 entries in 12 columns make 3 rows.
        int rows = (shown.size() + columns - 1) / columns;
        int maxScroll = Math.max(0, rows - visibleRows);
        // Moves one row per wheel event whatever the amount, scrolling down for a negative
        // amountY. It is clamped so the last row can reach the bottom of the view but no further.
        scrollRow = Math.clamp(scrollRow - (int) Math.signum(amountY), 0, maxScroll);
        layout();
        return true;
    }
}
