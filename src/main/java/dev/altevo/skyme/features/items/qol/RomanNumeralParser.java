/*
 * Converts between integers and Roman numerals, and rewrites chat components so that numerals
 * after a space become digits. replaceNumeralsWithIntegers scans the flattened string with
 * NUMERAL_FINDING_PATTERN and filters out ambiguous hits. It converts each remaining hit with
 * parseNumeral and passes the old and new text to replaceComponent. replaceComponent walks the
 * component tree and swaps the text inside the first plain-text part that holds the token, keeping
 * its style. Token regexes come from tokenPattern and are shared through a bounded static cache.
 */
package dev.altevo.skyme.features.items.qol;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;

/**
 * Parses and utilises Roman numerals.
 */
public final class RomanNumeralParser {
    /**
     * This is an anchored full-string check for a canonical numeral. The lookahead rejects the
     * empty string, which every optional group could otherwise match.
     */
    private static final Pattern NUMERAL_VALIDATION_PATTERN = Pattern.compile(
        "^(?=[MDCLXVI])M*(C[MD]|D?C{0,3})(X[CL]|L?X{0,3})(I[XV]|V?I{0,3})$"
    );
    /**
     * Finds a numeral preceded by a space. Group after captures the next character or the
     * two-character " ✖" suffix, so the caller can tell whether the word continues. Example: at
     * the end of "Sharpness V", roman is "V" and after is empty.
     */
    private static final Pattern NUMERAL_FINDING_PATTERN = Pattern.compile(" (?=[MDCLXVI])(?<roman>M*(?:C[MD]|D?C{0,3})(?:X[CL]|L?X{0,3})(?:I[XV]|V?I{0,3}))(?<after>(?: ✖|.)?)");
    /**
     * This is tested with matches(), so only a single-character after value can match; the " ✖"
     * suffix and the empty string never do.
     */
    private static final Pattern WORD_PART_PATTERN = Pattern.compile("^[\\w-']");

    /**
     * The map is sorted by key, so floorEntry returns the largest value not above a number,
     * including the subtractive pairs 900, 400, 90, 9 and 4.
     */
    private static final TreeMap<Integer, String> INT_ROMAN_MAP = new TreeMap<>(Map.ofEntries(
        Map.entry(1000, "M"),
        Map.entry(900, "CM"),
        Map.entry(500, "D"),
        Map.entry(400, "CD"),
        Map.entry(100, "C"),
        Map.entry(90, "XC"),
        Map.entry(50, "L"),
        Map.entry(40, "XL"),
        Map.entry(10, "X"),
        Map.entry(9, "IX"),
        Map.entry(5, "V"),
        Map.entry(4, "IV"),
        Map.entry(1, "I")
    ));

    /**
     * Holds compiled token regexes keyed by the raw token text and is filled by tokenPattern.
     */
    private static final Map<String, Pattern> TOKEN_PATTERNS = new ConcurrentHashMap<>();
    // Caps the pattern cache to avoid unbounded growth.
    private static final int MAX_TOKEN_PATTERNS = 512;

    private RomanNumeralParser() {
    }

    /**
     * Greedy conversion that repeatedly takes the largest table value not above num. Example: 14
     * takes 10 "X", then 4 "IV", giving "XIV". Zero or negative input gives an empty string, and
     * 4000 gives "MMMM".
     */
    public static String integerToRoman(int num) {
        StringBuilder roman = new StringBuilder();
        while (num > 0) {
            var nearest = INT_ROMAN_MAP.floorEntry(num);
            roman.append(nearest.getValue());
            num -= nearest.getKey();
        }
        return roman.toString();
    }

    /**
     * Returns the original instance when nothing was replaced, so callers can detect a change by
     * reference. Each accepted match is applied to the accumulated result, so several numerals in
     * one line are all rewritten.
     */
    public static Component replaceNumeralsWithIntegers(Component text) {
        String textStr = text.getString();
        Component result = text;
        boolean replaced = false;
        Matcher matcher = NUMERAL_FINDING_PATTERN.matcher(textStr);
        while (matcher.find()) {
            String roman = matcher.group("roman");
            String letterAfter = matcher.group("after");
            // Don't allow roman numeral being followed by word continuation (i.e. when the word continues after the last letter)
            if (WORD_PART_PATTERN.matcher(letterAfter).matches()) continue;
            // An empty roman capture is skipped because parseNumeral would throw on it.
            if (roman.isEmpty()) continue;
            int integer = parseNumeral(roman);
            // A value of 1 is replaced only when nothing follows it, a section sign follows, or "
            // ✖" follows. For example, " I" followed by a comma is kept.
            if (integer == 1 && !letterAfter.equals("§") && !letterAfter.isEmpty() && !letterAfter.equals(" ✖"))
                // 'I' being replaced with '1' is ambiguous (e.g. 'Sky Tuner I'), so only replace if we are absolutely certain
                continue;
            // Apply replacement to the whole component, preserving its own and sibling styling
            result = replaceComponent(result, " " + roman, " " + integer);
            replaced = true;
        }
        return replaced ? result : text;
    }

    public static boolean isNumeralValid(String numeral) {
        return NUMERAL_VALIDATION_PATTERN.matcher(numeral).matches();
    }

    /**
     * Validates first, so input such as "IIII" or "" throws IllegalArgumentException. Each symbol
     * then adds its value, except that a smaller symbol before a larger one consumes both and adds
     * the difference. Example: "MCMXC" gives 1000 + (1000-100) + (100-10) = 1990.
     */
    public static int parseNumeral(String num) {
        if (!isNumeralValid(num)) throw new IllegalArgumentException("\"" + num + "\" is not a valid Roman numeral.");
        int res = 0;
        int len = num.length();
        for (int i = 0; i < len; i++) {
            int value = valueOf(num.charAt(i));
            int valueDiff;
            if (i + 1 < len && (valueDiff = valueOf(num.charAt(i + 1)) - value) > 0) {
                i++;
                res += valueDiff;
            } else {
                res += value;
            }
        }
        return res;
    }

    private static int valueOf(char symbol) {
        return switch (symbol) {
            case 'I' -> 1;
            case 'V' -> 5;
            case 'X' -> 10;
            case 'L' -> 50;
            case 'C' -> 100;
            case 'D' -> 500;
            case 'M' -> 1000;
            default ->
                throw new IllegalArgumentException("Expected valid Roman numeral, received '" + symbol + "'.");
        };
    }

    /**
     * Replaces text only in the first plain-text part that holds the token. It checks the
     * component's own text, then each direct sibling in order, recursing into siblings that have
     * siblings of their own. Changed parts are rebuilt through copy(). The same instance is
     * returned when no part holds the token, and the recursion below relies on that.
     */
    static Component replaceComponent(Component component, String target, String replacement) {
        var contents = component.getContents();
        if (contents instanceof PlainTextContents plainText) {
            String text = plainText.text();
            if (!text.isEmpty() && containsToken(text, target))
                return copyWithReplacedText(component, replaceToken(text, target, replacement));
        }
        var siblings = component.getSiblings();
        for (int i = 0; i < siblings.size(); i++) {
            Component sibling = siblings.get(i);
            if (sibling.getContents() instanceof PlainTextContents plainText) {
                String text = plainText.text();
                if (!text.isEmpty() && containsToken(text, target)) {
                    MutableComponent newComponent = component.copy();
                    newComponent.getSiblings().set(i, copyWithReplacedText(sibling, replaceToken(text, target, replacement)));
                    return newComponent;
                }
            }
            // Recurse into nested components with their own siblings (e.g. plain text with a colored sibling)
            if (!sibling.getSiblings().isEmpty()) {
                Component replacedChild = replaceComponent(sibling, target, replacement);
                if (replacedChild != sibling) {
                    // If a sibling was changed, then the whole sibling list needs to be copied
                    MutableComponent newComponent = component.copy();
                    newComponent.getSiblings().set(i, replacedChild);
                    return newComponent;
                }
            }
        }
        return component;
    }

    private static Pattern tokenPattern(String token) {
        // Stop the match from bleeding into a following word.
        Pattern pattern = TOKEN_PATTERNS.get(token);
        if (pattern != null) return pattern;
        // The lookahead stops a match when a word character, apostrophe or hyphen follows. So " V"
        // matches in "Sharpness V" but not in "Sharpness Vex".
        String regexp = Pattern.quote(token) + "(?![\\w'-])";
        pattern = Pattern.compile(regexp);
        // Once 512 entries are stored, new tokens are compiled on every call without being cached;
        // stored tokens are still reused.
        if (TOKEN_PATTERNS.size() < MAX_TOKEN_PATTERNS)
            TOKEN_PATTERNS.put(token, pattern);
        return pattern;
    }

    private static boolean containsToken(String text, String token) {
        return tokenPattern(token).matcher(text).find();
    }

    private static String replaceToken(String text, String target, String replacement) {
        // Replaces every match in the text. quoteReplacement keeps any '$' or '\' in the
        // replacement literal.
        return tokenPattern(target).matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    private static MutableComponent copyWithReplacedText(Component component, String text) {
        // New text with the original style, then the original siblings reattached
        MutableComponent newComponent = MutableComponent.create(PlainTextContents.create(text)).withStyle(component.getStyle());
        component.getSiblings().forEach(newComponent::append);
        return newComponent;
    }
}
