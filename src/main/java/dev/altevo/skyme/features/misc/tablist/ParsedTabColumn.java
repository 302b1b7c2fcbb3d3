/*
 * Groups the lines parsed under one tab-list column title, keyed by line number in insertion
 * order, together with the sections belonging to that column. addSection does not copy a section's
 * lines into this column's own map.
 */
package dev.altevo.skyme.features.misc.tablist;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.LinkedList;
import java.util.List;

public class ParsedTabColumn {
    private final String title;
    private final Int2ObjectLinkedOpenHashMap<String> lines = new Int2ObjectLinkedOpenHashMap<>();
    private final List<ParsedTabSection> sections = new LinkedList<>();

    public ParsedTabColumn(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Int2ObjectLinkedOpenHashMap<String> getLines() {
        return lines;
    }

    public List<ParsedTabSection> getSections() {
        return sections;
    }

    public void addLine(int lineNumber, String line) {
        lines.put(lineNumber, line);
    }

    public void addSection(ParsedTabSection section) {
        sections.add(section);
    }

    public int size() {
        // Counts the title as one row on top of the stored lines, so an empty column has size 1.
        return lines.size() + 1;// 1 = title
    }
}
