// Stand-in for YACL's ConfigCategory (library not available here): a named tab of the settings: its loose options (root group) and groups.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class ConfigCategory {
    private final Component name;
    private final Component tooltip;
    private final List<OptionGroup> groups;

    private ConfigCategory(Component name, Component tooltip, List<OptionGroup> groups) {
        this.name = name;
        this.tooltip = tooltip;
        this.groups = groups;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component name() {
        return name;
    }

    public Component tooltip() {
        return tooltip;
    }

    /** The root group of loose options first, then the groups in the order added. */
    public List<OptionGroup> groups() {
        return groups;
    }

    public static final class Builder {
        private Component name = Component.empty();
        private Component tooltip = Component.empty();
        private final OptionGroup.Builder root = OptionGroup.createBuilder();
        private final List<OptionGroup> groups = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder tooltip(Component... tooltip) {
            this.tooltip = OptionDescription.of(tooltip).text();
            return this;
        }

        public Builder option(Option<?> option) {
            root.option(option);
            return this;
        }

        public Builder options(Collection<? extends Option<?>> options) {
            root.options(options);
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        public Builder groups(Collection<? extends OptionGroup> groups) {
            this.groups.addAll(groups);
            return this;
        }

        /**
         * No checks are made when building, while YACL's builder rejects a category without a
         * name; here the name falls back to an empty component.
         */
        public ConfigCategory build() {
            List<OptionGroup> all = new ArrayList<>();
            all.add(root.buildRoot());
            all.addAll(groups);
            return new ConfigCategory(name, tooltip, List.copyOf(all));
        }
    }
}
