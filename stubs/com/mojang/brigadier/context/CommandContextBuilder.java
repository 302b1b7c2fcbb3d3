// Stand-in for brigadier's context builder (library not available here): gathers arguments and nodes while the input is parsed.
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final CommandDispatcher<S> dispatcher;
    private S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public CommandContextBuilder<S> withSource(S source) {
        this.source = source;
        return this;
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
        // Brigadier's withNode also copies the node's redirect modifier and fork flag into the
        // builder; this stub only records the node and widens the range.
        this.range = StringRange.encompassing(this.range, range);
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.child = child;
        copy.range = range;
        return copy;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> getChild() {
        return child;
    }

    public CommandContextBuilder<S> getLastChild() {
        CommandContextBuilder<S> result = this;
        while (result.getChild() != null) result = result.getChild();
        return result;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public CommandDispatcher<S> getDispatcher() {
        return dispatcher;
    }

    public StringRange getRange() {
        return range;
    }

    public CommandContext<S> build(String input) {
        // The context gets unmodifiable copies of the arguments and nodes, so later withArgument
        // or withNode calls on this builder don't reach it; brigadier hands over the builder's own
        // map and list.
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, rootNode, List.copyOf(nodes), range,
                child == null ? null : child.build(input));
    }

    /** The node whose children complete the input at {@code cursor}, and where completion starts. */
    public SuggestionContext<S> findSuggestionContext(int cursor) {
        if (range.getStart() > cursor) throw new IllegalStateException("Can't find node before cursor");
        if (range.getEnd() < cursor) {
            if (child != null) return child.findSuggestionContext(cursor);
            if (!nodes.isEmpty()) {
                ParsedCommandNode<S> last = nodes.getLast();
                return new SuggestionContext<>(last.getNode(), last.getRange().getEnd() + 1);
            }
            return new SuggestionContext<>(rootNode, range.getStart());
        }
        CommandNode<S> previous = rootNode;
        for (ParsedCommandNode<S> node : nodes) {
            StringRange nodeRange = node.getRange();
            if (nodeRange.getStart() <= cursor && cursor <= nodeRange.getEnd()) return new SuggestionContext<>(previous, nodeRange.getStart());
            previous = node.getNode();
        }
        return new SuggestionContext<>(previous, range.getStart());
    }
}
