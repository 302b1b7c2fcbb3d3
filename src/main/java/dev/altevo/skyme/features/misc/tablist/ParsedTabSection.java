/*
 * Holds numbered lines within one column and keeps a reference back to it; a repeated line number
 * replaces the earlier text, so size counts distinct numbers.
 */
package dev.altevo.skyme.features.misc.tablist;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

public class ParsedTabSection {
    private final ParsedTabColumn column;
    private final Int2ObjectLinkedOpenHashMap<String> lines = new Int2ObjectLinkedOpenHashMap<>();

    public ParsedTabSection(ParsedTabColumn column) {
        this.column = column;
    }

    public ParsedTabColumn getColumn() {
        return column;
    }

    public Int2ObjectLinkedOpenHashMap<String> getLines() {
        return lines;
    }

    public void addLine(int lineNumber, String line) {
        lines.put(lineNumber, line);
    }

    public int size() {
        return lines.size();
    }
}
