// Stand-in for brigadier's node builder (library not available here): children, command, requirement and redirect of a node to build.
package com.mojang.brigadier.builder;

import java.util.Collection;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = _ -> true;
    private CommandNode<S> target;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
        arguments.addChild(argument.build());
        return getThis();
    }

    public T then(CommandNode<S> argument) {
        if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
        arguments.addChild(argument);
        return getThis();
    }

    public Collection<CommandNode<S>> getArguments() {
        return arguments.getChildren();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** Input after this node continues at {@code target}'s children. */
    public T redirect(CommandNode<S> target) {
        // Brigadier's redirect makes this same check inside its forward method, so its message
        // there reads "Cannot forward a node with children".
        if (!arguments.getChildren().isEmpty()) throw new IllegalStateException("Cannot redirect a node with children");
        this.target = target;
        return getThis();
    }

    public CommandNode<S> getRedirect() {
        return target;
    }

    public abstract CommandNode<S> build();
}
