/*
 * Carries one tab-completion request past every registered listener: post builds an instance from
 * the text left of the cursor and the original completions, passes it to each listener in
 * registration order, and returns the merged list. The constructor works out lastWord and command
 * once, so listeners only read them and call addSuggestion, which filters by prefix. A listener
 * registered after a post only sees later posts. When no listener added anything, post returns
 * null, which tells the caller to keep its own completions.
 */
package dev.altevo.skyme.features.misc.tabcomplete;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public final class TabCompletion {
    private static final List<Consumer<TabCompletion>> LISTENERS = new ArrayList<>();

    public final String leftOfCursor;
    public final String lastWord;
    public final String command;

    private final List<String> originalCompletions;
    private final Set<String> additionalSuggestions = new LinkedHashSet<>();

    TabCompletion(final String leftOfCursor, final List<String> originalCompletions) {
        this.leftOfCursor = leftOfCursor;
        this.originalCompletions = originalCompletions;
        // lastIndexOf gives -1 when there is no space, so lastWord is then the whole input; for
        // "/call Joh" it is "Joh", and for "/Call Joh" command becomes "call", while input without
        // a leading slash gets an empty command.
        final int lastSpace = leftOfCursor.lastIndexOf(' ');
        this.lastWord = leftOfCursor.substring(lastSpace + 1);
        if (leftOfCursor.startsWith("/")) {
            final String afterSlash = leftOfCursor.substring(1);
            final int firstSpace = afterSlash.indexOf(' ');
            this.command = (firstSpace < 0 ? afterSlash : afterSlash.substring(0, firstSpace)).toLowerCase(Locale.ROOT);
        } else {
            this.command = "";
        }
    }

    static void register(final Consumer<TabCompletion> listener) {
        LISTENERS.add(listener);
    }

    /** Adds a single suggestion, prefix-matched against {@link #lastWord} case-insensitively.
     *  A leading {@code /} on the suggestion is stripped. */
    public void addSuggestion(final String suggestion) {
        // Case-insensitive prefix test against the suggestion as given: an empty lastWord accepts
        // every suggestion, and a suggestion shorter than lastWord is rejected.
        if (!suggestion.regionMatches(true, 0, this.lastWord, 0, this.lastWord.length())) return;
        this.additionalSuggestions.add(suggestion.startsWith("/") ? suggestion.substring(1) : suggestion);
    }

    /** Bulk helper around {@link #addSuggestion(String)}. */
    public void addSuggestions(final Iterable<String> suggestions) {
        for (final String s : suggestions) addSuggestion(s);
    }

    /** Case-insensitive command-name check, e.g. {@code completion.isCommand("warp")} matches
     *  whether the typed command was {@code /warp}, {@code /Warp}, or {@code /WARP}. */
    public boolean isCommand(final String commandName) {
        return commandName.equalsIgnoreCase(this.command);
    }

    @Nullable List<String> intoSuggestions() {
        if (this.additionalSuggestions.isEmpty()) return null;
        // Originals come first, then additions in insertion order; the set drops repeated
        // additions but not ones already among the originals.
        final var result = new ArrayList<>(this.originalCompletions);
        result.addAll(this.additionalSuggestions);
        return result;
    }

    public static @Nullable List<String> post(final String left, final List<String> original) {
        final var completion = new TabCompletion(left, original);
        for (final var listener : LISTENERS) listener.accept(completion);
        return completion.intoSuggestions();
    }
}
