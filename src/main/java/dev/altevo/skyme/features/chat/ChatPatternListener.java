package dev.altevo.skyme.features.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Base for a chat rule: a regex plus the configured result it applies when the regex matches.
 */
public abstract class ChatPatternListener {

    public final Pattern pattern;

    /**
     * @param pattern the regex a message must match for the listener to fire
     */
    protected ChatPatternListener(@Language("RegExp") String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * Tests the message against {@link #pattern}, reacting only when it matches in full.
     *
     * @return the configured {@link #state}, or {@link ChatFilterResult#PASS} when the
     * listener is off, the message does not match, or {@link #onMatch} stands down.
     */
    public final ChatFilterResult onMessage(Component component, String message) {
        // The state is checked before matching, so a disabled listener never runs its regex.
        final ChatFilterResult result = state();
        if (result == ChatFilterResult.PASS) {
            return ChatFilterResult.PASS;
        }
        final var matcher = pattern.matcher(message);
        // matches() requires the whole stripped message to fit the pattern, not just a substring.
        if (matcher.matches() && onMatch(component, matcher)) {
            // A null state is treated as PASS.
            return result != null ? result : ChatFilterResult.PASS;
        }
        return ChatFilterResult.PASS;
    }

    /**
     * The current {@link ChatFilterResult} the listener runs under, or {@code PASS} to disable it.
     */
    protected abstract @Nullable ChatFilterResult state();

    /**
     * Reacts to a message that matched the pattern.
     *
     * @param component the matched message.
     * @param matcher   the matcher, with groups targeting the message.
     * @return whether the listener acted; {@code false} stands down for the next listener.
     */
    protected abstract boolean onMatch(Component component, Matcher matcher);
}
