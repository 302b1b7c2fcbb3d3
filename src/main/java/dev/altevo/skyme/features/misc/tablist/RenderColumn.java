/*
 * Collects TabLine rows to draw for one column in the order added; getMaxWidth returns the widest
 * row's width, or 0 when empty.
 */
package dev.altevo.skyme.features.misc.tablist;

import java.util.LinkedList;
import java.util.List;

public class RenderColumn {
    private final List<TabLine> lines = new LinkedList<>();

    public List<TabLine> getLines() {
        return lines;
    }

    public int size() {
        return lines.size();
    }

    public void addLine(TabLine line) {
        lines.add(line);
    }

    public int getMaxWidth() {
        int width = 0;
        for (TabLine line : lines) {
            width = Math.max(width, line.getWidth());
        }
        return width;
    }
}
