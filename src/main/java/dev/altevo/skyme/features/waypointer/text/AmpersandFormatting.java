/*
 * Rewrites player-typed ampersand codes into section-sign formatting codes in one left-to-right
 * pass.
 */
package dev.altevo.skyme.features.waypointer.text;

/** Turns the {@code &} colour codes players type in names into section-sign formatting codes. */
public final class AmpersandFormatting {
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private AmpersandFormatting() {}

    /** "&aName" becomes "§aName"; "&&" stays a literal "&", and an "&" before anything else is kept. */
    public static String translate(String text) {
        // Text with no ampersand is returned as it is, and null gives an empty string.
        if (text == null || text.indexOf('&') < 0) return text == null ? "" : text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An ampersand as the last character has nothing after it and is copied unchanged.
            if (c == '&' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                if (next == '&') {
                    out.append('&');
                    i++;
                    continue;
                }
                if (CODES.indexOf(next) >= 0) {
                    // Uppercase codes are lowercased. For example, "&Ax&&y&z" becomes "§ax&y&z": z
                    // is not a code, so its ampersand stays.
                    out.append('\u00a7').append(Character.toLowerCase(next));
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
