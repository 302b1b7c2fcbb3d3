// Stand-in for brigadier's dispatcher (library not available here): holds the command tree, parses input against it, runs the matched command and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Has no result consumer, usage text, path lookup or node search, all of which brigadier's
 * dispatcher offers.
 */
public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command the parse ended on; throws if input is left over or no node there has a command. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            String message = parse.getContext().getRange().isEmpty() ? "Unknown command" : "Incorrect argument for command";
            throw new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(parse.getReader());
        }
        String command = parse.getReader().getString();
        CommandContext<S> context = parse.getContext().build(command).getLastChild();
        if (context.getCommand() == null) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command")).createWithContext(parse.getReader());
        }
        // Only the last context's command runs here, with no redirect modifiers, forks or result
        // callbacks. Brigadier instead runs through the whole context chain and can return a
        // summed count.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, 0);
        return parseNodes(root, new StringReader(command), context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw new SimpleCommandExceptionType(new LiteralMessage("Could not parse command: " + e.getMessage())).createWithContext(reader);
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"))
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.reader, parse.getExceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.getFirst();
            for (ParseResults<S> candidate : potentials) {
                if (better(candidate, best)) best = candidate;
            }
            return best;
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    /** A parse that read all input beats one that did not; then one without errors; else the first found stays. */
    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        if (!a.getReader().canRead() && b.getReader().canRead()) return true;
        if (a.getReader().canRead() && !b.getReader().canRead()) return false;
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /** Completions for the input up to {@code cursor}, from the children of the node being typed. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> nodeBeforeCursor = context.findSuggestionContext(cursor);
        CommandNode<S> parent = nodeBeforeCursor.parent();
        int start = Math.min(nodeBeforeCursor.startPos(), cursor);
        String fullInput = parse.getReader().getString();
        String truncatedInput = fullInput.substring(0, cursor);
        String truncatedInputLowerCase = truncatedInput.toLowerCase(Locale.ROOT);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> node : parent.getChildren()) {
            CompletableFuture<Suggestions> future;
            try {
                future = node.listSuggestions(context.build(truncatedInput), new SuggestionsBuilder(truncatedInput, truncatedInputLowerCase, start));
            } catch (CommandSyntaxException e) {
                future = Suggestions.empty();
            }
            futures.add(future);
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(_ -> {
            List<Suggestions> suggestions = new ArrayList<>();
            for (CompletableFuture<Suggestions> future : futures) suggestions.add(future.join());
            return Suggestions.merge(fullInput, suggestions);
        });
    }
}
