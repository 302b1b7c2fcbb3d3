package dev.altevo.skyme.features.waypointer.core;

/** Plain-text cleanup: strips formatting codes, controls, and invisible Unicode. */
public final class SafeText {
    private SafeText() {
    }

    /** Single-line text: remove formatting codes, controls, and invisible Unicode. */
    public static String line(String value) {
        return clean(value, false);
    }

    /** Multi-line text: newlines are valid content, but other controls are not. */
    public static String paragraph(String value) {
        return clean(value, true);
    }

    private static String clean(String value, boolean allowNewlines) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Newlines are checked before isHidden because '\n' is below 0x20 and would otherwise
            // be dropped; '\r' is still removed.
            if (c == '\n' && allowNewlines) {
                out.append(c);
            } else if (!isHidden(c)) {
                out.append(c);
            }
        }
        // Stripping after filtering also trims spaces that were next to removed characters and any
        // leading or trailing newlines.
        return out.toString().strip();
    }

    public static boolean isHidden(char c) {
        return c == '§'
                || c < 0x20
                || (c >= 0x7F && c <= 0x9F)
                || c == '\u061C'
                || c == '\u200B'
                || c == '\u200E'
                || c == '\u200F'
                || (c >= '\u202A' && c <= '\u202E')
                || (c >= '\u2060' && c <= '\u2069')
                || c == '\uFEFF';
    }
}
