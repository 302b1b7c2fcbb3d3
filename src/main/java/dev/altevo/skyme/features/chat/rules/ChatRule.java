/*
 * Holds one chat rule. The rule has two halves: how to match a message (match mode, raw or
 * formatted text, wildcard or regex, case) and what to do with a match (hide, ping, replace). The
 * public fields are edited in place. compiled() turns the match-related fields into a cached
 * Pattern and rebuilds it only when they change; matches() and error() both go through that cache.
 * A rule whose pattern is empty or invalid never matches, and error() says why.
 */
package dev.altevo.skyme.features.chat.rules;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class ChatRule {
    public enum Match {
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH,
        EXACT;

        /**
         * Each enum's label() builds a translation key from the constant name lowercased under
         * Locale.ROOT, so STARTS_WITH gives skyme.chatRules.match.starts_with whatever the user's
         * locale.
         */
        public Component label() {
            return Component.translatable("skyme.chatRules.match." + name().toLowerCase(Locale.ROOT));
        }
    }

    public enum Format {
        RAW,
        FORMATTED;

        public Component label() {
            return Component.translatable("skyme.chatRules.format." + name().toLowerCase(Locale.ROOT));
        }
    }

    public enum Action {
        HIDE,
        PING,
        REPLACE;

        public Component label() {
            return Component.translatable("skyme.chatRules.action." + name().toLowerCase(Locale.ROOT));
        }
    }

    public String name = "";
    public boolean enabled = true;
    public Match match = Match.CONTAINS;
    /** RAW rules match the raw chat text; FORMATTED rules match the formatted form, with the pattern's codes normalized first. */
    public Format format = Format.RAW;
    public String pattern = "";
    public boolean regex = false;
    public boolean ignoreCase = true;
    public Action action = Action.HIDE;
    public String replacement = "";
    /** The format {@link #replacement} is written in. */
    public Format replacementFormat = Format.RAW;
    public boolean replacementPing = false;

    /**
     * These fields are transient so the cache stays out of the saved form; compiledFrom is the
     * snapshot string that the cached pattern and error belong to.
     */
    private transient @Nullable String compiledFrom = null;
    private transient @Nullable Pattern compiled = null;
    private transient @Nullable String error = null;

    /**
     * Copies only the persistent fields, so the copy starts with an empty cache and compiles on
     * first use.
     */
    public ChatRule copy() {
        final ChatRule copy = new ChatRule();
        copy.name = this.name;
        copy.enabled = this.enabled;
        copy.match = this.match;
        copy.format = this.format;
        copy.pattern = this.pattern;
        copy.regex = this.regex;
        copy.ignoreCase = this.ignoreCase;
        copy.action = this.action;
        copy.replacement = this.replacement;
        copy.replacementFormat = this.replacementFormat;
        copy.replacementPing = this.replacementPing;
        return copy;
    }

    /** Matches the raw or formatted form of a message, depending on the rule's format. */
    public boolean matches(final String raw, final String formatted) {
        final Pattern compiled = this.compiled();
        if (compiled == null) return false;
        // find() searches anywhere in the text, which is what CONTAINS needs; the other modes rely
        // on the anchors added in compiled().
        return compiled.matcher(this.format == Format.FORMATTED ? formatted : raw).find();
    }

    /** Compile failure for the current pattern/regex state, or null when it compiles cleanly. */
    public @Nullable String error() {
        this.compiled();
        return this.error;
    }

    /** Recompiles only when something affecting the compiled form changed -- the dialog pokes the fields in place. */
    @Nullable Pattern compiled() {
        // The snapshot covers exactly the fields that shape the pattern; action and replacement do
        // not affect matching and are left out.
        final String snapshot = this.match + "|" + this.format + "|" + this.regex + "|" + this.ignoreCase + "|" + this.pattern;
        if (snapshot.equals(this.compiledFrom)) return this.compiled;
        this.compiledFrom = snapshot;
        this.compiled = null;
        this.error = null;
        final String pattern = this.pattern == null ? "" : this.pattern;
        final String prepared = this.format == Format.FORMATTED ? ChatRules.normalizeCodes(pattern) : pattern;
        // Also reached when a FORMATTED pattern normalizes to nothing; the edit screen checks for
        // the literal "empty".
        if (prepared.isEmpty()) {
            this.error = "empty";
            return null;
        }
        // Regex bodies are grouped so the anchors bind to the whole expression: a|b with EXACT
        // becomes ^(?:a|b)$ rather than ^a|b$.
        final String body = this.regex ? "(?:" + prepared + ")" : wildcard(prepared);
        final String anchored = switch (this.match) {
            case CONTAINS -> body;
            case STARTS_WITH -> "^" + body;
            case ENDS_WITH -> body + "$";
            case EXACT -> "^" + body + "$";
        };
        try {
            // DOTALL lets the .* from a wildcard span line breaks, and UNICODE_CASE extends case
            // folding beyond ASCII.
            this.compiled = Pattern.compile(anchored, Pattern.DOTALL | (this.ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        } catch (final PatternSyntaxException exception) {
            // On failure compiled stays null, so matches() returns false and error() returns this
            // description.
            this.error = exception.getDescription();
        }
        return this.compiled;
    }

    /** Plain-words mode: only '*' is special (any run of characters); everything else matches literally. */
    private static String wildcard(final String literal) {
        final StringBuilder out = new StringBuilder();
        int from = 0;
        // For a*b this quotes a, appends .*, then quotes b, giving \Qa\E.*\Qb\E; a leading or
        // trailing star adds no empty quoted segment.
        int star = literal.indexOf('*');
        while (star >= 0) {
            if (star > from) out.append(Pattern.quote(literal.substring(from, star)));
            out.append(".*");
            from = star + 1;
            star = literal.indexOf('*', from);
        }
        if (from < literal.length()) out.append(Pattern.quote(literal.substring(from)));
        return out.toString();
    }
}
