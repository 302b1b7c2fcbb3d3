// Stand-in for the game's grid layout (game not available here): places its children in rows and columns with spacing.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GridLayout extends AbstractLayout {
    private final List<Cell> cells = new ArrayList<>();
    private int rowSpacing;
    private int columnSpacing;

    public GridLayout() {
        this(0, 0);
    }

    public GridLayout(int x, int y) {
        super(x, y, 0, 0);
    }

    public GridLayout rowSpacing(int spacing) {
        this.rowSpacing = spacing;
        return this;
    }

    public GridLayout columnSpacing(int spacing) {
        this.columnSpacing = spacing;
        return this;
    }

    public GridLayout spacing(int spacing) {
        return rowSpacing(spacing).columnSpacing(spacing);
    }

    public <T extends LayoutElement> T addChild(T child, int row, int column) {
        cells.add(new Cell(child, row, column));
        return child;
    }

    public RowHelper createRowHelper(int columns) {
        return new RowHelper(columns);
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
        int rows = cells.stream().mapToInt(Cell::row).max().orElse(-1) + 1;
        int columns = cells.stream().mapToInt(Cell::column).max().orElse(-1) + 1;
        int[] rowHeights = new int[rows];
        int[] columnWidths = new int[columns];
        for (Cell cell : cells) {
            rowHeights[cell.row] = Math.max(rowHeights[cell.row], cell.child.getHeight());
            columnWidths[cell.column] = Math.max(columnWidths[cell.column], cell.child.getWidth());
        }
        for (Cell cell : cells) {
            int x = getX();
            for (int c = 0; c < cell.column; c++) x += columnWidths[c] + columnSpacing;
            int y = getY();
            for (int r = 0; r < cell.row; r++) y += rowHeights[r] + rowSpacing;
            cell.child.setPosition(x, y);
        }
        int w = 0;
        for (int c = 0; c < columns; c++) w += columnWidths[c] + (c > 0 ? columnSpacing : 0);
        int h = 0;
        for (int r = 0; r < rows; r++) h += rowHeights[r] + (r > 0 ? rowSpacing : 0);
        width = w;
        height = h;
    }

    private record Cell(LayoutElement child, int row, int column) {
    }

    /** Adds children left to right, starting a new row after the given number of columns. */
    public final class RowHelper {
        private final int columns;
        private int index;

        RowHelper(int columns) {
            this.columns = columns;
        }

        public <T extends LayoutElement> T addChild(T child) {
            return addChild(child, 1);
        }

        public <T extends LayoutElement> T addChild(T child, int occupiedColumns) {
            T added = GridLayout.this.addChild(child, index / columns, index % columns);
            // The child still counts toward one column only; the game's grid makes it span
            // occupiedColumns columns.
            index += occupiedColumns;
            return added;
        }
    }
}
