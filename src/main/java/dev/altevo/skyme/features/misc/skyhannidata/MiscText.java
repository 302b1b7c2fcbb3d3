/*
 * Turns Minecraft chat components into legacy §-coded strings, and adds string and number helpers.
 * chatMessage runs formatted, which walks the component tree through appendFormatted with
 * chatStyle and unformattedText, and then trims reset codes with stripHypixelMessage. The result
 * for the last plain-text component is cached by identity in a volatile field. The number helpers
 * parse k/m/b-suffixed text, abbreviate values with the SUFFIXES table and read roman numerals.
 * The static initializer fills both lookup tables once.
 */
package dev.altevo.skyme.features.misc.skyhannidata;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

/**
 * Text utilities for chat components and formatted strings.
 */
public final class MiscText {
    /**
     * The two alternatives match a whitespace run at the start or at the end, so replaceAll trims
     * both ends.
     */
    private static final Pattern WHITE_SPACE = Pattern.compile("^\\s*|\\s*$");
    private static final Pattern RESET = Pattern.compile("(?i)§R");
    /**
     * Maps an RGB value to the ChatFormatting colour with that value, so chatStyle can emit a
     * §-code instead of a raw colour.
     */
    private static final Map<Integer, ChatFormatting> TEXT_COLOR_LUT = new HashMap<>();
    /**
     * Keyed by powers of 1000, so floorEntry yields the largest unit not above a value.
     */
    private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();
    // identity-memoize the last literal chat component
    private static volatile @Nullable ChatMemo lastChatMessage;

    static {
        // non-colour formats (bold, italic, ...) have no TextColor and are skipped
        for (ChatFormatting f : ChatFormatting.values()) {
            TextColor colour = TextColor.fromLegacyFormat(f);
            if (colour != null) TEXT_COLOR_LUT.put(colour.getValue(), f);
        }
        SUFFIXES.put(1_000L, "k");
        SUFFIXES.put(1_000_000L, "M");
        SUFFIXES.put(1_000_000_000L, "B");
        SUFFIXES.put(1_000_000_000_000L, "T");
        SUFFIXES.put(1_000_000_000_000_000L, "P");
        SUFFIXES.put(1_000_000_000_000_000_000L, "E");
        lastChatMessage = null;
    }

    private MiscText() {}

    private record ChatMemo(Component message, String text) {}

    /** Chat component -> legacy-formatted single string (leading/trailing resets removed). */
    public static String chatMessage(Component message) {
        // The volatile field is read once into a local, so the check and the return use the same
        // memo even if another thread replaces it.
        ChatMemo memo = lastChatMessage;
        // Identity comparison: an equal but distinct component is formatted again.
        if (memo != null && memo.message() == message) {
            return memo.text();
        }
        String text = stripHypixelMessage(formatted(message, false, false));
        // Only components whose whole tree is plain text are cached; any other component is
        // reformatted on every call.
        if (message != null && isLiteral(message)) {
            lastChatMessage = new ChatMemo(message, text);
        }
        return text;
    }

    /** true when the component and all its siblings are plain text */
    public static boolean isLiteral(Component message) {
        // A single non-plain node anywhere in the sibling tree makes the whole component
        // non-literal.
        if (!(message.getContents() instanceof PlainTextContents)) {
            return false;
        }
        for (Component sibling : message.getSiblings()) {
            if (!isLiteral(sibling)) {
                return false;
            }
        }
        return true;
    }

    /** Component -> legacy-formatted string (§-codes + text); recursive. */
    public static String formatted(Component message, boolean ignoreTextAfterRemoval, boolean addResetFirst) {
        if (message == null) return "";
        StringBuilder text = new StringBuilder(50);
        // The one-element array is a mutable flag shared by all recursive calls; it records
        // whether any style or reset has been appended yet.
        appendFormatted(message, text, new boolean[] { false }, ignoreTextAfterRemoval, addResetFirst);
        String out = text.toString();
        // At most one §r is dropped at each end, unlike stripHypixelMessage, which loops.
        if (out.endsWith("§r")) out = out.substring(0, out.length() - "§r".length());
        if (out.startsWith("§r")) out = out.substring("§r".length());
        return out;
    }

    private static void appendFormatted(Component component, StringBuilder text, boolean[] addedReset,
            boolean ignoreTextAfterRemoval, boolean addResetFirst) {
        String style = chatStyle(component.getStyle());
        // && binds tighter than ||, so a non-empty style is written if addResetFirst is set, or
        // something was appended before and the buffer is not exactly "§r", or the style is not
        // plain "§f". A leading white-only "§f" is therefore omitted, but it is kept after earlier
        // text such as "Hi§r".
        if (!style.isEmpty() && (addResetFirst || addedReset[0] && (text.length() != 2 || text.charAt(0) != '§' || text.charAt(1) != 'r') || !style.equals("§f"))) {
            text.append(style);
            addedReset[0] = true;
        }
        text.append(unformattedText(component));
        // Without ignoreTextAfterRemoval, every component ends in §r; with it, only components
        // equal to Component.empty() do.
        if (!ignoreTextAfterRemoval) {
            text.append("§r");
            addedReset[0] = true;
        } else if (component.equals(Component.empty())) {
            text.append("§r");
            addedReset[0] = true;
        }
        for (Component sibling : component.getSiblings()) {
            appendFormatted(sibling, text, addedReset, ignoreTextAfterRemoval, addResetFirst);
        }
    }

    private static String unformattedText(Component component) {
        // Translatable text is resolved through plainCopy().getString(); contents that are neither
        // translatable nor plain contribute nothing.
        if (component.getContents() instanceof TranslatableContents) {
            return component.plainCopy().getString();
        }
        return component.getContents() instanceof PlainTextContents p ? p.text() : "";
    }

    // build the §-prefix from the flags + color LUT
    private static String chatStyle(Style style) {
        StringBuilder out = new StringBuilder();
        TextColor color = style.getColor();
        if (color != null) {
            ChatFormatting f = TEXT_COLOR_LUT.get(color.getValue());
            // A colour with no legacy equivalent is written as its serialized form inside angle
            // brackets.
            out.append(f != null ? f.toString() : "<" + color.serialize() + ">");
        }
        // Format codes always follow the colour, in this fixed order.
        if (style.isBold()) out.append("§l");
        if (style.isItalic()) out.append("§o");
        if (style.isUnderlined()) out.append("§n");
        if (style.isStrikethrough()) out.append("§m");
        if (style.isObfuscated()) out.append("§k");
        return out.toString();
    }

    /** Removes the leading and trailing reset codes around a message. */
    public static String stripHypixelMessage(String message) {
        String stripped = message;
        while (stripped.startsWith("§r")) stripped = stripped.substring(2);
        while (stripped.endsWith("§r")) stripped = stripped.substring(0, stripped.length() - 2);
        return stripped;
    }

    /** Fast §-strip: input is usually plain, so only allocate once a section sign is found. */
    public static String removeColor(CharSequence input) {
        String s = input.toString();
        int first = s.indexOf('§');
        if (first < 0) return s;
        StringBuilder out = new StringBuilder(s.length());
        int copyFrom = 0;
        int i = first;
        while (i >= 0) {
            out.append(s, copyFrom, i);
            // Each § drops itself and the character after it; Math.min keeps a trailing § from
            // overrunning. Example: "a§cb§" gives "ab".
            copyFrom = Math.min(i + 2, s.length());
            i = s.indexOf('§', copyFrom);
        }
        out.append(s, copyFrom, s.length());
        return out.toString();
    }

    public static String removeResets(String text) {
        // The (?i) flag removes both §r and §R.
        return RESET.matcher(text).replaceAll("");
    }

    public static String trimWhiteSpace(String text) {
        return WHITE_SPACE.matcher(text).replaceAll("");
    }

    public static String pluralize(long x, String word) {
        // Only 1 and -1 are singular, so 0 gives the plural.
        return x == 1 || x == -1 ? word : word + "s";
    }

    public static int formatInt(String str) {
        Double value = formatDoubleOrNull(str);
        // intValue truncates toward zero, so "2.7" gives 2 and "1.5k" gives 1500.
        if (value == null) throw new NumberFormatException("formatInt failed for '" + str + "'");
        return value.intValue();
    }

    public static Double formatDoubleOrNull(String str) {
        // Commas are removed and at most one trailing k, m or b is applied, so "1,234.5k" gives
        // 1234500.0. An empty or unparsable string yields null.
        String number = str.toLowerCase(java.util.Locale.ROOT).replace(",", "");
        double mult = 1;
        if (number.endsWith("k")) { number = number.substring(0, number.length() - 1); mult = 1_000; }
        else if (number.endsWith("m")) { number = number.substring(0, number.length() - 1); mult = 1_000_000; }
        else if (number.endsWith("b")) { number = number.substring(0, number.length() - 1); mult = 1_000_000_000; }
        try {
            return Double.parseDouble(number) * mult;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String addSeparators(Number number) {
        // Uses the default locale's grouping separators.
        return NumberFormat.getNumberInstance().format(number);
    }

    public static String shortFormat(Number value) {
        // Magnitudes below 1 are returned through toString unchanged; for larger values longValue
        // drops any fraction.
        if (Math.abs(value.doubleValue()) < 1.0) return value.toString();
        long v = value.longValue();
        // Long.MIN_VALUE cannot be negated, so it is formatted as the next value up.
        if (v == Long.MIN_VALUE) return shortFormat(Long.MIN_VALUE + 1);
        if (v < 0) return "-" + shortFormat(-v);
        if (v < 1_000) return Long.toString(v);
        Map.Entry<Long, String> e = SUFFIXES.floorEntry(v);
        long divideBy = e.getKey();
        String suffix = e.getValue();
        // Keeps one extra digit for a decimal: 1,234,567 falls under M, 1,234,567 / 100,000 = 12,
        // giving "1.2M".
        long truncated = v / (divideBy / 10);
        // Below these limits a decimal is shown. For k the limit is 100, so 12,345 gives truncated
        // 123 and "12k", while 1,500 gives "1.5k". A zero decimal is dropped, so 2,000 gives "2k".
        long decimalLimit = suffix.equals("M") ? 1_000 : suffix.equals("B") ? 1_000_000 : 100;
        boolean hasDecimal = truncated < decimalLimit && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    public static int romanToDecimal(String romanNumber) {
        int decimal = 0;
        int lastNumber = 0;
        String romanNumeral = romanNumber.toUpperCase(java.util.Locale.ROOT);
        for (int x = romanNumeral.length() - 1; x >= 0; x--) {
            char convertToDecimal = romanNumeral.charAt(x);
            int current = switch (convertToDecimal) {
                case 'C' -> 100;
                case 'D' -> 500;
                case 'I' -> 1;
                case 'L' -> 50;
                case 'M' -> 1000;
                case 'V' -> 5;
                case 'X' -> 10;
                default -> throw new IllegalArgumentException("Invalid roman numeral " + romanNumber);
            };
            decimal = lastNumber > current ? decimal - current : decimal + current;
            lastNumber = current;
        }
        return decimal;
    }
}
