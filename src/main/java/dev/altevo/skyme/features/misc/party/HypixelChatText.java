/*
 * Rebuilds strings with legacy section-sign formatting from chat components, and tidies such
 * strings for pattern matching. A component tree is flattened into a list and each node's own text
 * is taken. formattedText puts each piece's colour and style codes before it and a reset after it,
 * and chatMessage then drops leading and trailing resets. The string helpers remove colour codes,
 * resets or surrounding whitespace, and cleanPlayerName reduces a displayed name to a bare one.
 */
package dev.altevo.skyme.features.misc.party;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class HypixelChatText {
    /**
     * Matches leading and trailing whitespace, so replaceAll trims both ends.
     */
    private static final Pattern WHITE_SPACE = Pattern.compile("^\\s*|\\s*$");
    /**
     * Case-insensitive, so both §r and §R are removed.
     */
    private static final Pattern RESET = Pattern.compile("(?i)§R");

    private HypixelChatText() {
    }

    private static List<Component> flatten(Component component) {
        List<Component> out = new ArrayList<>();
        addAll(component, out);
        return out;
    }

    /**
     * Pre-order: a node comes before its siblings, and each sibling's own siblings follow it
     * before the next sibling.
     */
    private static void addAll(Component component, List<Component> out) {
        out.add(component);
        for (Component sibling : component.getSiblings()) {
            addAll(sibling, out);
        }
    }

    private static String ownText(Component component) {
        if (component.getContents() instanceof TranslatableContents) {
            // plainCopy keeps only this node's contents, so the translated text is resolved
            // without repeating its siblings, which the flattened list already holds. Any other
            // content type contributes no text.
            return component.plainCopy().getString();
        }
        if (component.getContents() instanceof PlainTextContents contents) {
            return contents.text();
        }
        return "";
    }

    public static String unformattedText(Component component) {
        StringBuilder unformatted = new StringBuilder();
        for (Component node : flatten(component)) {
            unformatted.append(ownText(node));
        }
        return unformatted.toString();
    }

    public static String formattedText(Component component) {
        StringBuilder formatted = new StringBuilder(50);
        boolean started = false;
        for (Component node : flatten(component)) {
            String style = chatStyle(node.getStyle());
            // A plain white style is left out until some text has been written
            if (!style.isEmpty() && (started
                    && (formatted.length() != 2 || formatted.charAt(0) != '§' || formatted.charAt(1) != 'r')
                    || !style.equals("§f"))) {
                // Trace: a first node styled §f with text "Hi" gives "Hi§r". A second §f node gets
                // its code once text exists, giving "Hi§r§fyo§r". A white code is still skipped
                // when the buffer is exactly "§r" after an empty first piece.
                formatted.append(style);
            }
            formatted.append(ownText(node));
            // Every piece ends with a reset, so one piece's style never carries into the next.
            formatted.append("§r");
            started = true;
        }

        String result = formatted.toString();
        // Only one trailing reset and one leading reset are removed here. stripHypixelMessage
        // removes repeated ones.
        if (result.endsWith("§r")) {
            result = result.substring(0, result.length() - 2);
        }
        if (result.startsWith("§r")) {
            result = result.substring(2);
        }
        return result;
    }

    static String chatStyle(Style style) {
        StringBuilder output = new StringBuilder();
        TextColor color = style.getColor();
        if (color != null) {
            ChatFormatting formatting = toChatFormatting(color);
            // A colour that equals a legacy colour becomes that code. Any other colour is written
            // in angle brackets in its serialized form.
            output.append(formatting != null ? formatting.toString() : "<" + color.serialize() + ">");
        }
        if (style.isBold()) output.append("§l");
        if (style.isItalic()) output.append("§o");
        if (style.isUnderlined()) output.append("§n");
        if (style.isStrikethrough()) output.append("§m");
        if (style.isObfuscated()) output.append("§k");
        return output.toString();
    }

    private static ChatFormatting toChatFormatting(TextColor color) {
        // Scans every formatting value. Entries without a colour give null from fromLegacyFormat
        // and are skipped.
        for (ChatFormatting formatting : ChatFormatting.values()) {
            TextColor legacyColor = TextColor.fromLegacyFormat(formatting);
            if (legacyColor != null && legacyColor.getValue() == color.getValue()) {
                return formatting;
            }
        }
        return null;
    }

    public static String chatMessage(Component component) {
        return stripHypixelMessage(formattedText(component));
    }

    public static String stripHypixelMessage(String message) {
        String result = message;
        while (result.startsWith("§r")) {
            result = result.substring(2);
        }
        while (result.endsWith("§r")) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    public static String removeColor(String text) {
        int code = text.indexOf('§');
        if (code < 0) {
            return text;
        }

        StringBuilder result = new StringBuilder(text.length());
        int copyFrom = 0;
        while (code >= 0) {
            result.append(text, copyFrom, code);
            // Each § drops itself and the character after it, and Math.min stops a lone trailing §
            // from stepping past the end. Example: "a§cb§" gives "ab".
            copyFrom = Math.min(code + 2, text.length());
            code = text.indexOf('§', copyFrom);
        }
        result.append(text, copyFrom, text.length());
        return result.toString();
    }

    public static String removeResets(String text) {
        return RESET.matcher(text).replaceAll("");
    }

    public static String trimWhiteSpace(String text) {
        return WHITE_SPACE.matcher(text).replaceAll("");
    }

    public static String cleanPlayerName(String unformattedName) {
        // Splits on single spaces and keeps empty parts, then takes the second word when there is
        // more than one. Example: "[MVP] Name's" gives "Name".
        String[] split = kotlinTrim(unformattedName).split(" ", -1);
        String name = removeColor(split.length > 1 ? split[1] : split[0]);
        return name.endsWith("'s") ? name.substring(0, name.length() - 2) : name;
    }

    private static String kotlinTrim(String text) {
        int start = 0;
        int end = text.length();
        // Trims characters that are Java whitespace or Unicode space characters, which also covers
        // no-break spaces.
        while (start < end && isKotlinWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isKotlinWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isKotlinWhitespace(char character) {
        return Character.isWhitespace(character) || Character.isSpaceChar(character);
    }
}
