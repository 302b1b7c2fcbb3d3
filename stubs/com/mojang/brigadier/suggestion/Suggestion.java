// Stand-in for brigadier's suggestion (library not available here): text to put over a range of the input, with an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** This suggestion widened to {@code wider}, taking the input text around it. */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) return this;
        String before = command.substring(wider.getStart(), range.getStart());
        String after = command.substring(range.getEnd(), wider.getEnd());
        return new Suggestion(wider, before + text + after, tooltip);
    }

    public int compareToIgnoreCase(Suggestion other) {
        return text.compareToIgnoreCase(other.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text) && java.util.Objects.equals(tooltip, s.tooltip);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        // Brigadier's toString also prints the tooltip, which this one leaves out.
        return "Suggestion{range=" + range + ", text='" + text + "'}";
    }
}
