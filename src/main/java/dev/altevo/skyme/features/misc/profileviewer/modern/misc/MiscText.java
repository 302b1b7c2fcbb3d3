package dev.altevo.skyme.features.misc.profileviewer.modern.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

final class MiscText {
    private MiscText() {
    }

    /** Gray label followed by a value in {@code color}. */
    static Component pair(final String label, final String value, final ChatFormatting color) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(color));
    }

    /** ARGB of {@code color}, or a fixed fallback when it has no color value. */
    static int color(final ChatFormatting color) {
        TextColor textColor = TextColor.fromLegacyFormat(color);
        // fromLegacyFormat gives null for format codes that are not colors, such as BOLD. Real
        // colors are made fully opaque, so 0x55FF55 becomes 0xFF55FF55.
        return textColor == null ? -1643792 : 0xFF000000 | textColor.getValue();
    }

    /** {@code SHOP_SOUND} to {@code Shop Sound}. */
    static String titleCase(final String constant) {
        StringBuilder out = new StringBuilder();
        for (String word : constant.toLowerCase(Locale.ROOT).split("_")) {
            // Leading, trailing or doubled underscores give empty words, so "_A__B" becomes "A B".
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** Greedy word wrap at {@code chars} characters per line. */
    static List<String> wrap(final String text, final int chars) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // The 1 counts the joining space. A word longer than chars is never split and sits
            // alone on an overlong line. Empty text gives an empty list.
            if (!line.isEmpty() && line.length() + 1 + word.length() > chars) {
                out.add(line.toString());
                line = new StringBuilder();
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }
}
