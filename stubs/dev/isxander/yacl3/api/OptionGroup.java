// Stand-in for YACL's OptionGroup (library not available here): a named, collapsible list of options inside a category.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import dev.isxander.yacl3.impl.OptionGroupImpl;

import net.minecraft.network.chat.Component;

public interface OptionGroup {
    Component name();

    OptionDescription description();

    List<? extends Option<?>> options();

    boolean collapsed();

    /** Whether this is a category's unnamed group of loose options. */
    boolean isRoot();

    static Builder createBuilder() {
        return new Builder();
    }

    final class Builder {
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private final List<Option<?>> options = new ArrayList<>();
        private boolean collapsed;

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public Builder options(Collection<? extends Option<?>> options) {
            this.options.addAll(options);
            return this;
        }

        public Builder collapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        public OptionGroup build() {
            return new OptionGroupImpl(name, description, List.copyOf(options), collapsed, false);
        }

        /** The unnamed group holding a category's loose options. */
        OptionGroup buildRoot() {
            return new OptionGroupImpl(name, description, List.copyOf(options), false, true);
        }
    }
}
