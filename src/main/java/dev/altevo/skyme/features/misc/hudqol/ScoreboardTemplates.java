package dev.altevo.skyme.features.misc.hudqol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The template language for the replacement scoreboard: a line containing at least one {@code {variable}}
 * counts as empty when all its variables are empty.
 *
 * {@code &} codes are colour; {@code &&} is a literal ampersand.
 */
public final class ScoreboardTemplates {

    /**
     * Names are letters, digits and underscores with an optional ":plain" suffix. Any other brace
     * text is left as literal text.
     */
    static final Pattern VARIABLE = Pattern.compile("\\{([a-zA-Z0-9_]+)(:plain)?}");
    private static final String CODES = "0123456789abcdefklmnor";

    private ScoreboardTemplates() {
    }

    public record Resolved(String text, boolean empty) {
    }

    /**
     * The result is empty only if there is at least one variable and every value is empty.
     * Example: "Pet: {pet}" with no pet gives "Pet: " and empty = true. A template with no
     * variables is never empty.
     */
    public static Resolved resolve(String template, Function<String, String> variables) {
        Matcher matcher = VARIABLE.matcher(template);
        StringBuilder out = new StringBuilder();
        int variablesSeen = 0;
        int nonEmptyValues = 0;
        while (matcher.find()) {
            variablesSeen++;
            String key = matcher.group(1).toLowerCase(Locale.ROOT);
            String value = variables.apply(key);
            if (value == null) {
                value = "";
            }
            // ":plain" strips the value's own formatting codes.
            if (matcher.group(2) != null) {
                value = value.replaceAll("§.", "");
            }
            if (!value.isEmpty()) {
                nonEmptyValues++;
            }
            // '&' in values stays literal. A value carrying codes of its own is followed by the codes active
            // before its slot, so the template text after it keeps its colour.
            String safe = value.replace("&", "&&");
            if (safe.contains("§")) {
                safe += lastCodes(colors(template.substring(0, matcher.start())));
            }
            // quoteReplacement keeps any '$' or '\' in a value from being read as a group
            // reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(safe));
        }
        matcher.appendTail(out);
        // Template codes are translated only now, after substitution, so '&' codes inside values
        // stay literal.
        return new Resolved(colors(out.toString()), variablesSeen > 0 && nonEmptyValues == 0);
    }

    /**
     * Every variable name a template references, lower-cased.
     */
    public static List<String> variables(String template) {
        List<String> names = new ArrayList<>();
        Matcher matcher = VARIABLE.matcher(template);
        while (matcher.find()) {
            names.add(matcher.group(1).toLowerCase(Locale.ROOT));
        }
        return names;
    }

    /**
     * {@code &} followed by a code becomes the section sign the game's text pipeline reads; {@code &&} is
     * a literal ampersand.
     */
    public static String colors(String line) {
        StringBuilder out = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // A trailing '&', or '&' before a non-code, is kept as is. Codes are matched
            // case-insensitively, so "&A" becomes "§a".
            if (ch == '&' && i + 1 < line.length()) {
                char code = Character.toLowerCase(line.charAt(i + 1));
                if (code == '&') {
                    out.append('&');
                    i++;
                    continue;
                }
                if (CODES.indexOf(code) >= 0) {
                    out.append('§').append(code);
                    i++;
                    continue;
                }
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * The codes a text leaves active: its last colour code (none after a reset), followed by the formatting
     * codes after it; a reset if nothing is active.
     */
    static String lastCodes(String before) {
        String color = "";
        StringBuilder styles = new StringBuilder();
        // A '§' in the last position has no code after it and is ignored.
        for (int i = 0; i + 1 < before.length(); i++) {
            if (before.charAt(i) != '§') {
                continue;
            }
            char code = Character.toLowerCase(before.charAt(i + 1));
            if ("0123456789abcdef".indexOf(code) >= 0 || code == 'r') {
                color = code == 'r' ? "" : "§" + code;
                styles.setLength(0);
            } else if ("klmno".indexOf(code) >= 0) {
                styles.append('§').append(code);
            }
            i++;
        }
        String codes = color + styles;
        return codes.isEmpty() ? "§r" : codes;
    }
}
