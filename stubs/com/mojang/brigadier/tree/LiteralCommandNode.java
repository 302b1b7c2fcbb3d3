// Stand-in for brigadier's literal node (library not available here): matches one fixed word.
package com.mojang.brigadier.tree;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Unlike brigadier's node, the constructor takes no redirect modifier or fork flag. Parsing,
 * suggestions and the "Expected literal" failure match the library.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;
    private final String literalLowerCase;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
        this.literalLowerCase = literal.toLowerCase(Locale.ROOT);
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
        int start = reader.getCursor();
        int end = start + literal.length();
        if (reader.canRead(literal.length()) && reader.getString().startsWith(literal, start)
                && (end == reader.getTotalLength() || reader.getString().charAt(end) == ' ')) {
            reader.setCursor(end);
            contextBuilder.withNode(this, StringRange.between(start, end));
            return;
        }
        throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal)).createWithContext(reader);
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literalLowerCase.startsWith(builder.getRemainingLowerCase())) return builder.suggest(literal).buildFuture();
        return Suggestions.empty();
    }

    @Override
    public String toString() {
        return "<literal " + literal + ">";
    }
}
