// Stand-in for the game's row/column layout (game not available here): places its children one after another with spacing and padding.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LinearLayout extends AbstractLayout {
    private final Orientation orientation;
    private final List<Cell> cells = new ArrayList<>();
    private final LayoutSettings defaultCellSettings = LayoutSettings.defaults();
    private int spacing;

    public LinearLayout(int width, int height, Orientation orientation) {
        super(0, 0, width, height);
        this.orientation = orientation;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(0, 0, Orientation.VERTICAL);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(0, 0, Orientation.HORIZONTAL);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return defaultCellSettings;
    }

    public <T extends LayoutElement> T addChild(T child) {
        return addChild(child, defaultCellSettings.copy());
    }

    public <T extends LayoutElement> T addChild(T child, LayoutSettings settings) {
        cells.add(new Cell(child, (LayoutSettings.Impl) settings));
        return child;
    }

    public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> settings) {
        LayoutSettings copy = defaultCellSettings.copy();
        settings.accept(copy);
        return addChild(child, copy);
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> visitor) {
        cells.forEach(cell -> visitor.accept(cell.child));
    }

    @Override
    public void arrangeElements() {
        visitChildren(child -> {
            if (child instanceof Layout layout) layout.arrangeElements();
        });
        int along = 0;
        int across = 0;
        for (Cell cell : cells) {
            int w = cell.child.getWidth() + cell.settings.paddingLeft + cell.settings.paddingRight;
            int h = cell.child.getHeight() + cell.settings.paddingTop + cell.settings.paddingBottom;
            across = Math.max(across, orientation == Orientation.VERTICAL ? w : h);
        }
        for (Cell cell : cells) {
            LayoutSettings.Impl s = cell.settings;
            if (along > 0) along += spacing;
            if (orientation == Orientation.VERTICAL) {
                int free = across - cell.child.getWidth() - s.paddingLeft - s.paddingRight;
                cell.child.setPosition(getX() + s.paddingLeft + Math.round(free * s.xAlignment), getY() + along + s.paddingTop);
                along += cell.child.getHeight() + s.paddingTop + s.paddingBottom;
            } else {
                int free = across - cell.child.getHeight() - s.paddingTop - s.paddingBottom;
                cell.child.setPosition(getX() + along + s.paddingLeft, getY() + s.paddingTop + Math.round(free * s.yAlignment));
                along += cell.child.getWidth() + s.paddingLeft + s.paddingRight;
            }
        }
        width = orientation == Orientation.VERTICAL ? Math.max(width, across) : Math.max(width, along);
        height = orientation == Orientation.VERTICAL ? Math.max(height, along) : Math.max(height, across);
    }

    private record Cell(LayoutElement child, LayoutSettings.Impl settings) {
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }
}
