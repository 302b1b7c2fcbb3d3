// Stand-in for the game's TextColor (game not available here): an RGB text colour, optionally named after a ChatFormatting colour.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    public static final TextColor RED = fromLegacyFormat(ChatFormatting.RED);
    public static final TextColor DARK_GRAY = fromLegacyFormat(ChatFormatting.DARK_GRAY);

    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer color = format.getColor();
        return color == null ? null : new TextColor(color, format.getName());
    }

    /** Parses "#RRGGBB" or a colour name; null when neither fits. */
    public static TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // This stub masks hex values above 0xFFFFFF to 24 bits, so "#1000000" gives
                // #000000. The game's parseColor instead returns a DataResult and reports an
                // out-of-range value as an error.
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        return format != null && format.isColor() ? fromLegacyFormat(format) : null;
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : formatValue();
    }

    public String formatValue() {
        return String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TextColor that && value == that.value && java.util.Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return value * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return serialize();
    }
}
