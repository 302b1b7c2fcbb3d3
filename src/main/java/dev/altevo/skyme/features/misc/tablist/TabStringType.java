/*
 * Classifies one formatted tab-list line. It is used both to open sections in
 * TabListParser.parseColumns and to type each drawn TabLine.
 */
package dev.altevo.skyme.features.misc.tablist;

/**
 * Kind of a line in the compact tab list: a column or section title, a player entry (drawn with a
 * face) or plain text.
 */
public enum TabStringType {
    TITLE,
    SUB_TITLE,
    TEXT,
    PLAYER;

    /**
     * Sorts a tab-list text into its kind. A line with bold formatting and no leading space is a
     * section title, an indented line is text, and a line of the players column is a player.
     */
    public static TabStringType fromLine(String formatted, boolean playerColumn) {
        String plain = dev.altevo.skyme.features.misc.LegacyText.stripColor(formatted);
        // Indentation is checked first, so an indented bold line is still TEXT.
        if (plain.startsWith(" ")) {
            return TEXT;
        }
        if (formatted.contains("§l")) {
            return SUB_TITLE;
        }
        // TITLE is never returned here; layout assigns it to column titles directly.
        return playerColumn ? PLAYER : TEXT;
    }
}
