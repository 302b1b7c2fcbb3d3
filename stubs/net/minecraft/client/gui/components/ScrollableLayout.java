// Stand-in for the game's scrolling layout (game not available here): shows a layout in an area no taller than its maximum height.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LayoutElement;

public class ScrollableLayout implements Layout {
    private final Layout content;
    private final int scrollbarSpacing;
    private int maxHeight = Integer.MAX_VALUE;
    private int x;
    private int y;

    public ScrollableLayout(Minecraft minecraft, Layout content, int maxHeight) {
        this.content = content;
        this.scrollbarSpacing = 10;
        this.maxHeight = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public void arrangeElements() {
        content.arrangeElements();
        content.setPosition(x, y);
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> visitor) {
        visitor.accept(content);
    }

    @Override
    public void setX(int x) {
        this.x = x;
        content.setX(x);
    }

    @Override
    public void setY(int y) {
        this.y = y;
        content.setY(y);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return content.getWidth() + scrollbarSpacing;
    }

    @Override
    public int getHeight() {
        // Nothing scrolls here: the content keeps its full size, while the game wraps it in a
        // scrolling container with a scrollbar.
        return Math.min(content.getHeight(), maxHeight);
    }
}
