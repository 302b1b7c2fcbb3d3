// Stand-in for the game's ChatFormatting (game not available here): the sixteen text colours and the five decorations with their section-sign codes.
package net.minecraft;

import java.util.Locale;
import java.util.regex.Pattern;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';
    private static final Pattern STRIP_FORMATTING_PATTERN = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }

    public static String stripFormatting(String text) {
        return text == null ? null : STRIP_FORMATTING_PATTERN.matcher(text).replaceAll("");
    }

    public static ChatFormatting getByCode(char code) {
        char lower = Character.toLowerCase(code);
        for (ChatFormatting format : values()) {
            if (format.code == lower) {
                return format;
            }
        }
        return null;
    }

    /**
     * The name must match the lowercase constant name exactly here. The game first strips
     * everything but letters from both names, so "darkred" or "Dark-Red" find DARK_RED there but
     * give null here.
     */
    public static ChatFormatting getByName(String name) {
        if (name == null) {
            return null;
        }
        for (ChatFormatting format : values()) {
            if (format.getName().equals(name.toLowerCase(Locale.ROOT))) {
                return format;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}
