/*
 * Holds the custom chat rank settings: tag text, plus string, four colours and two flags, plus
 * realNameColor and realTag, which start unset as -1 and null. fillNulls repairs an instance whose
 * string or colour fields are null by copying them from a fresh default instance. RankColor ties
 * each colour choice to a ChatFormatting and a display label, and resolves stored keys back to
 * constants.
 */
package dev.altevo.skyme.features.chat.customrank;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public class CustomRankConfig {
    public boolean enabled = false;
    public String tag = "MVP";
    public String plus = "+";
    public RankColor color = RankColor.AQUA;
    public RankColor tagColor = RankColor.AQUA;
    public RankColor plusColor = RankColor.RED;
    public RankColor nameColor = RankColor.AQUA;
    public boolean showOwnNameTag = true;
    public boolean copyRealRank = true;

    /**
     * These start as -1 and null; fillNulls never touches them, so a null realTag stays null.
     */
    public int realNameColor = -1;
    public String realTag = null;

    /**
     * A null argument yields a brand-new default instance; otherwise the same object is mutated
     * and returned. Only the six reference fields are patched, because primitive booleans cannot
     * be null and realTag is left as is.
     */
    public static CustomRankConfig fillNulls(CustomRankConfig value) {
        if (value == null) {
            return new CustomRankConfig();
        }
        CustomRankConfig defaults = new CustomRankConfig();

        if (value.tag == null) value.tag = defaults.tag;
        if (value.plus == null) value.plus = defaults.plus;
        if (value.color == null) value.color = defaults.color;
        if (value.tagColor == null) value.tagColor = defaults.tagColor;
        if (value.plusColor == null) value.plusColor = defaults.plusColor;
        if (value.nameColor == null) value.nameColor = defaults.nameColor;

        return value;
    }

    public enum RankColor {
        BLACK(ChatFormatting.BLACK, "Black"),
        DARK_BLUE(ChatFormatting.DARK_BLUE, "Dark Blue"),
        DARK_GREEN(ChatFormatting.DARK_GREEN, "Dark Green"),
        DARK_AQUA(ChatFormatting.DARK_AQUA, "Dark Aqua"),
        DARK_RED(ChatFormatting.DARK_RED, "Dark Red"),
        DARK_PURPLE(ChatFormatting.DARK_PURPLE, "Dark Purple"),
        GOLD(ChatFormatting.GOLD, "Gold"),
        GRAY(ChatFormatting.GRAY, "Gray"),
        DARK_GRAY(ChatFormatting.DARK_GRAY, "Dark Gray"),
        BLUE(ChatFormatting.BLUE, "Blue"),
        GREEN(ChatFormatting.GREEN, "Green"),
        AQUA(ChatFormatting.AQUA, "Aqua"),
        RED(ChatFormatting.RED, "Red"),
        LIGHT_PURPLE(ChatFormatting.LIGHT_PURPLE, "Pink"),
        YELLOW(ChatFormatting.YELLOW, "Yellow"),
        WHITE(ChatFormatting.WHITE, "White");

        public final ChatFormatting formatting;
        public final String label;

        RankColor(ChatFormatting formatting, String label) {
            this.formatting = formatting;
            this.label = label;
        }

        /**
         * Lower-cased constant name, except LIGHT_PURPLE, which gives "pink" to match its label;
         * e.g. DARK_BLUE gives "dark_blue".
         */
        public String key() {
            return this == LIGHT_PURPLE ? "pink" : this.name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matches either the key or the constant name, ignoring case, so "Pink", "pink" and
         * "light_purple" all give LIGHT_PURPLE. An unknown or null key returns null, because
         * equalsIgnoreCase(null) is false.
         */
        public static RankColor byKey(String key) {
            for (RankColor value : values()) {
                if (value.key().equalsIgnoreCase(key) || value.name().equalsIgnoreCase(key)) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Returns the label, so anything that prints a constant shows "Dark Blue" rather than
         * DARK_BLUE.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }
}
