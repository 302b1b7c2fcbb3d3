/*
 * An immutable pair of slot and colour, with factories for three fixed colours. Any other ARGB
 * value goes through the constructor.
 */
package dev.altevo.skyme.util.container;

/**
 * A colour to paint behind one slot of the open container; {@code slot} is the index in the
 * container part of the menu and {@code color} an ARGB value.
 */
public record ColorHighlight(int slot, int color) {
    /**
     * The top byte of each constant is alpha, following the ARGB layout the record uses.
     */
    private static final int GREEN = 0x8000FF00;
    private static final int RED = 0x80FF0000;
    private static final int YELLOW = 0x80FFFF00;

    public static ColorHighlight green(int slot) {
        return new ColorHighlight(slot, GREEN);
    }

    public static ColorHighlight red(int slot) {
        return new ColorHighlight(slot, RED);
    }

    public static ColorHighlight yellow(int slot) {
        return new ColorHighlight(slot, YELLOW);
    }
}
