// Stand-in for the game's scrolling list (game not available here): keeps its entries, their heights and the scroll amount; entries are laid out top to bottom and drawn when in view.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import org.jspecify.annotations.Nullable;

/**
 * Lays the entries out top to bottom from the list's top less the scroll, clamps the scroll to the
 * entries' height, and draws only the entries in view. Unlike the game's list, the scrollbar,
 * background and separators draw nothing, narration adds nothing, and the scrollbar can be neither
 * clicked nor dragged, since mouseClicked never checks isOverScrollbar and dragging reaches only
 * the widget's empty onDrag.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int defaultEntryHeight;
    protected boolean centerListVertically = true;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private @Nullable E selected;
    private boolean dragging;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int defaultEntryHeight) {
        super(0, y, width, height, CommonComponents.EMPTY);
        this.minecraft = minecraft;
        this.defaultEntryHeight = defaultEntryHeight;
    }

    public List<E> children() {
        return children;
    }

    protected int addEntry(E entry) {
        return addEntry(entry, defaultEntryHeight);
    }

    protected int addEntry(E entry, int height) {
        entry.setHeight(height);
        children.add(entry);
        repositionEntries();
        return children.size() - 1;
    }

    protected void addEntryToTop(E entry) {
        entry.setHeight(defaultEntryHeight);
        children.addFirst(entry);
        repositionEntries();
    }

    protected boolean removeEntry(E entry) {
        boolean removed = children.remove(entry);
        if (selected == entry) selected = null;
        repositionEntries();
        return removed;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
        scrollAmount = 0;
    }

    protected void replaceEntries(java.util.Collection<E> entries) {
        clearEntries();
        entries.forEach(this::addEntry);
    }

    public @Nullable E getSelected() {
        return selected;
    }

    public void setSelected(@Nullable E entry) {
        this.selected = entry;
    }

    /** Places the entries one under another from the top of the list, less the scroll. */
    protected void repositionEntries() {
        int y = getY() + 4 - (int) scrollAmount;
        if (centerListVertically && maxScrollAmount() == 0) y = getY() + (height - contentHeight()) / 2;
        for (E entry : children) {
            entry.setX(getRowLeft());
            entry.setY(y);
            entry.setWidth(getRowWidth());
            y += entry.getHeight();
        }
    }

    protected int contentHeight() {
        int total = 4;
        for (E entry : children) total += entry.getHeight();
        return total;
    }

    public int maxScrollAmount() {
        return Math.max(0, contentHeight() - height + 4);
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, maxScrollAmount());
        repositionEntries();
    }

    public void refreshScrollAmount() {
        setScrollAmount(scrollAmount);
    }

    public void updateSizeAndPosition(int width, int height, int y) {
        setSize(width, height);
        setY(y);
        refreshScrollAmount();
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        repositionEntries();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        repositionEntries();
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int scrollBarX() {
        return getRowRight() + 10;
    }

    /** Whether the entries are taller than the list, so it scrolls. */
    protected boolean scrollable() {
        return maxScrollAmount() > 0;
    }

    protected int scrollbarWidth() {
        return 6;
    }

    /** The height of the scrollbar's handle, in proportion to the part of the entries shown. */
    protected int scrollerHeight() {
        return Math.clamp((long) height * height / Math.max(1, contentHeight()), 32, Math.max(32, height - 8));
    }

    /** The top of the scrollbar's handle. */
    protected int scrollBarY() {
        int max = maxScrollAmount();
        return max == 0 ? getY() : (int) (scrollAmount * (height - scrollerHeight()) / max) + getY();
    }

    protected boolean isOverScrollbar(double mouseX, double mouseY) {
        return mouseX >= scrollBarX() && mouseX <= scrollBarX() + scrollbarWidth() && mouseY >= getY() && mouseY < getBottom();
    }

    public boolean isDragging() {
        return dragging;
    }

    public @Nullable E getEntryAtPosition(double mouseX, double mouseY) {
        for (E entry : children) {
            if (entry.isMouseOver(mouseX, mouseY)) return entry;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        E entry = getEntryAtPosition(event.x(), event.y());
        if (entry != null && entry.mouseClicked(event, doubleClick)) {
            setSelected(entry);
            return true;
        }
        dragging = event.button() == 0;
        return dragging;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        E entry = getEntryAtPosition(event.x(), event.y());
        return entry != null && entry.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * defaultEntryHeight / 2.0);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractListBackground(graphics);
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        for (E entry : children) {
            if (entry.getY() + entry.getHeight() >= getY() && entry.getY() <= getBottom()) {
                entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), partialTick);
            }
        }
        graphics.disableScissor();
        extractListSeparators(graphics);
        extractScrollbar(graphics, mouseX, mouseY);
    }

    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    protected void extractListBackground(GuiGraphicsExtractor graphics) {
    }

    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** One row of the list: its place is set by the list. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean focused;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getContentX() {
            return x + 2;
        }

        public int getContentY() {
            return y + 2;
        }

        public int getContentWidth() {
            return width - 4;
        }

        public int getContentHeight() {
            return height - 4;
        }

        public int getContentRight() {
            return getContentX() + getContentWidth();
        }

        public int getContentBottom() {
            return getContentY() + getContentHeight();
        }
    }
}
