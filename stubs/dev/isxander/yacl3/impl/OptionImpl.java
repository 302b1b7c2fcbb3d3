// Stand-in for YACL's option implementation (library not available here): keeps the values an Option.Builder was given.
package dev.isxander.yacl3.impl;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import dev.isxander.yacl3.api.Binding;
import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionFlag;
import dev.isxander.yacl3.api.StateManager;
import dev.isxander.yacl3.api.controller.ControllerBuilder;

import net.minecraft.network.chat.Component;

public final class OptionImpl<T> implements Option<T> {
    private final Component name;
    private final OptionDescription description;
    private final StateManager<T> stateManager;
    private final Controller<T> controller;
    private final List<OptionFlag> flags;
    private boolean available;

    public OptionImpl(Component name, OptionDescription description, StateManager<T> stateManager,
            Function<Option<T>, ControllerBuilder<T>> controller, boolean available, Collection<OptionFlag> flags) {
        this.name = name;
        this.description = description;
        this.stateManager = stateManager;
        this.available = available;
        this.flags = List.copyOf(flags);
        this.controller = controller.apply(this).build();
    }

    @Override
    public Component name() {
        return name;
    }

    @Override
    public OptionDescription description() {
        return description;
    }

    @Override
    public Controller<T> controller() {
        return controller;
    }

    @Override
    public Binding<T> binding() {
        return stateManager.binding();
    }

    @Override
    public StateManager<T> stateManager() {
        return stateManager;
    }

    @Override
    public boolean available() {
        return available;
    }

    @Override
    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public Collection<OptionFlag> flags() {
        return flags;
    }
}
