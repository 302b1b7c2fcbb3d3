package dev.altevo.skyme.features.hudkit;

/**
 * The appearance settings of one widget, or of the editor's global style. The renderer treats a
 * {@code null} enum as its default.
 */
public class HudKitStyle {
    public enum Background { NONE, SOLID, GRADIENT }
    public enum Direction { VERTICAL, HORIZONTAL }
    public enum Corners { SQUARE, ROUNDED }
    /** A line around the full widget box. */
    public enum Border { NONE, SOLID, CHROMA }
    /** How text gets its colour. Chroma moves over time. */
    public enum TextMode { SOLID, GRADIENT, CHROMA }
    /** The two built-in fonts a widget can use: Minecraft's default one and its uniform one. */
    public enum HudFont {
        VANILLA("default"),
        UNIFORM("uniform");

        /**
         * The path is resolved in the default namespace, so "uniform" becomes "minecraft:uniform".
         */
        public final String path;
        HudFont(String path) {
            this.path = path;
        }
    }
    /** Horizontal alignment of each line inside its widget. */
    public enum Align { LEFT, CENTER, RIGHT }
    /** The bracket pair around a line, split into open and close for string building. */
    public enum Brackets {
        /**
         * Empty strings make line skip the bracket segments.
         */
        NONE("", ""),
        SQUARE("[", "]"),
        ROUND("(", ")"),
        ANGLE("<", ">"),
        CURLY("{", "}");

        public final String open;
        public final String close;

        Brackets(String open, String close) {
            this.open = open;
            this.close = close;
        }
    }

    /** Use the editor's global style for this widget instead of its own settings. */
    public boolean useGlobal = true;

    /**
     * box treats null as SOLID.
     */
    public Background background = Background.SOLID;
    /** Fill colour as ARGB, used as-is for solid and as the start of a gradient. */
    public int backgroundColor = 0x80000000;
    /** End of a gradient fill. */
    public int backgroundColor2 = 0x80203040;
    /**
     * Only HORIZONTAL is checked; any other value, including null, draws vertically.
     */
    public Direction gradientDirection = Direction.VERTICAL;
    /**
     * inset clamps padding to 0..12.
     */
    public int padding = 3;
    /**
     * Rounding applies only to boxes wider and taller than 2 pixels.
     */
    public Corners corners = Corners.SQUARE;
    /**
     * Any border other than NONE adds one pixel to inset.
     */
    public Border border = Border.NONE;
    /**
     * A chroma border keeps only this colour's alpha.
     */
    public int borderColor = 0xFF55CDFC;
    public boolean textShadow = true;

    /** How text gets its colour. A gradient blends across the line and a chroma scrolls a hue
     * cycle over it, each recolouring the label, brackets and any value without a fixed colour. */
    public TextMode textMode = TextMode.SOLID;
    /** Colour of the label, separator and brackets. */
    public int labelColor = 0xFFAAAAAA;
    /** Value colour, and the start of a text gradient. */
    public int valueColor = 0xFFFFFFFF;
    /** End colour of a text gradient, which blends {@link #valueColor} to this across the line. */
    public int gradientColor = 0xFF55CDFC;
    /** Chroma cycles per 3000 ms. 0 is a static rainbow. */
    public float chromaSpeed = 1.0f;
    /** Pixels per hue cycle along the line; values below 10 count as 10. */
    public int chromaWidth = 120;

    /** Built-in font, used when {@link #customFont} is empty. */
    public HudFont font = HudFont.VANILLA;

    /** A SkyMe font by id, or empty to draw with {@link #font}. */
    public String customFont = "";

    /**
     * Bold is part of the cached style key and turns off the plain drawing path.
     */
    public boolean bold = false;
    /**
     * Center and right alignment give a negative offset when the content is wider than the space.
     */
    public Align align = Align.LEFT;

    /** Brackets around each line. */
    public Brackets brackets = Brackets.NONE;
    /**
     * An empty label stays hidden even when this is set.
     */
    public boolean showLabel = true;
    /**
     * When set, the label follows the value after one space and the separator is not used.
     */
    public boolean labelAfterValue = false;
    /**
     * null counts as empty.
     */
    public String separator = ": ";

    /** Minimum width the widget reserves. */
    public int minWidth = 0;
}
