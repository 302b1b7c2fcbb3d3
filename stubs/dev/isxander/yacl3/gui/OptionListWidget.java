// Stand-in for YACL's OptionListWidget (library not available here): a category's groups and options as list entries, filtered by the search, groups collapsible.
package dev.isxander.yacl3.gui;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.LabelOption;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public class OptionListWidget extends YACLSelectionList<OptionListWidget.Entry> {
    private final ConfigCategory category;
    private final Map<OptionGroup, Boolean> expanded = new IdentityHashMap<>();
    private String query = "";

    public OptionListWidget(ConfigCategory category, Minecraft minecraft, int width, int height, int y) {
        super(minecraft, width, height, y, 22);
        this.category = category;
        for (OptionGroup group : category.groups()) {
            expanded.put(group, !group.collapsed());
        }
        refreshOptions();
    }

    /** Shows only the options whose name, description or group name contain the query (any case). */
    public void updateSearchQuery(String query) {
        this.query = query.toLowerCase(Locale.ROOT).trim();
        refreshOptions();
    }

    /** Rebuilds the entries: per group a separator (unless root), then its options while expanded or searching. */
    public void refreshOptions() {
        clearEntries();
        for (OptionGroup group : category.groups()) {
            boolean groupMatches = query.isEmpty() || contains(group.name());
            List<? extends Option<?>> options = group instanceof ListOption<?>
                    ? (groupMatches ? group.options() : List.of())
                    : group.options().stream().filter(option -> groupMatches || matches(option)).toList();
            if (options.isEmpty() && !query.isEmpty()) continue;
            if (!group.isRoot()) addEntry(new GroupSeparatorEntry(group));
            if (group.isRoot() || !query.isEmpty() || expanded.get(group)) {
                for (Option<?> option : options) {
                    addEntry(new OptionEntry(option));
                }
            }
        }
    }

    private boolean matches(Option<?> option) {
        return contains(option.name()) || contains(option.description().text());
    }

    private boolean contains(Component text) {
        return text.getString().toLowerCase(Locale.ROOT).contains(query);
    }

    public abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        /** The entry's line as the screen prints it. */
        public abstract Component text();

        /**
         * No children here, so clicks and keys reach no option control; YACL's option entries
         * return their control widget.
         */
        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        /**
         * Draws nothing in this stub; YACL's entries render their option widgets here.
         */
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
        }
    }

    /** A group's title line; expanding or collapsing it rebuilds the list. */
    public class GroupSeparatorEntry extends Entry {
        private final OptionGroup group;

        GroupSeparatorEntry(OptionGroup group) {
            this.group = group;
        }

        public OptionGroup group() {
            return group;
        }

        public boolean isExpanded() {
            return expanded.get(group);
        }

        public void setExpanded(boolean expanded) {
            OptionListWidget.this.expanded.put(group, expanded);
            refreshOptions();
        }

        @Override
        public Component text() {
            return Component.literal(isExpanded() ? "▼ " : "▶ ").append(group.name());
        }
    }

    /** One option's line: its name and its control's value text. */
    public static class OptionEntry extends Entry {
        private final Option<?> option;

        OptionEntry(Option<?> option) {
            this.option = option;
        }

        public Option<?> option() {
            return option;
        }

        @Override
        public Component text() {
            if (option instanceof LabelOption) return option.name();
            return Component.empty().append(option.name()).append(": ").append(option.controller().formatValue());
        }
    }
}
