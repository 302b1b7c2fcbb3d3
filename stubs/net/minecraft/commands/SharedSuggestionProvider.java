// Stand-in for Minecraft's SharedSuggestionProvider (game not available here): a command source that can suggest, and the suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface SharedSuggestionProvider {
    /** Suggests the registry's entries; without registries here there is nothing to suggest. */
    default CompletableFuture<Suggestions> suggestRegistryElements(ResourceKey<? extends Registry<?>> registry,
            ElementSuggestionType type, SuggestionsBuilder builder, CommandContext<?> context) {
        return builder.buildFuture();
    }

    /** Suggests every candidate that starts with what has been typed so far (ignoring case). */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            // Matches only at the very start, where the game also matches at each point just after
            // an underscore, so "ore" finds diamond_ore there but not here.
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    enum ElementSuggestionType { TAGS, ELEMENTS, ALL }
}
