// Stand-in for the game's key binds list (game not available here): the key mappings by category, a header row naming each category and one row per key mapping with a button showing its key; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.screens.options.controls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public class KeyBindsList extends ContainerObjectSelectionList<KeyBindsList.Entry> implements dev.altevo.skyme.features.misc.keybindsearch.KeybindSearchList {
    final KeyBindsScreen keyBindsScreen;
    // Every entry, snapshot after construction, for the mod's key search (its duck mixin).
    private List<KeyBindsList.Entry> skyme$allEntries = List.of();

    public KeyBindsList(KeyBindsScreen keyBindsScreen, Minecraft minecraft) {
        super(minecraft, keyBindsScreen.width, keyBindsScreen.layout.getContentHeight(), keyBindsScreen.layout.getHeaderHeight(), 20);
        this.keyBindsScreen = keyBindsScreen;
        // As the game does: the mappings grouped by category, each group under its category's name.
        Map<KeyMapping.Category, List<KeyMapping>> byCategory = new LinkedHashMap<>();
        // The game sorts the mappings, by category and then by name, before grouping them; here
        // they come in the order KeyMapping.all() gives.
        for (KeyMapping mapping : KeyMapping.all().values()) byCategory.computeIfAbsent(mapping.getCategory(), category -> new ArrayList<>()).add(mapping);
        byCategory.forEach((category, mappings) -> {
            addEntry(new CategoryEntry(category.label()));
            for (KeyMapping mapping : mappings) addEntry(new KeyEntry(mapping, mapping.getTranslatedKeyMessage()));
        });
        skyme$allEntries = new ArrayList<>(children());
    }

    public void resetMappingAndUpdateButtons() {
        KeyMapping.resetMapping();
        refreshEntries();
    }

    public void refreshEntries() {
        children().forEach(Entry::refreshEntry);
    }

    // The mod's duck mixin (key search), which the game's mixin loader would apply.

    @Override
    public void skyme$filter(boolean all, java.util.function.Predicate<KeyMapping> predicate, java.util.Comparator<KeyMapping> comparator) {
        clearEntries();
        setScrollAmount(0);
        // Refreshes all remembered entries, not only visible ones, so an entry hidden by the last
        // filter is current when it reappears.
        for (KeyBindsList.Entry entry : skyme$allEntries) {
            entry.refreshEntry();
        }
        // The full view restores the original order, including non-key entries, and ignores the
        // predicate and comparator.
        if (all) {
            for (KeyBindsList.Entry entry : skyme$allEntries) {
                addEntry(entry);
            }
            return;
        }
        // Only key entries can pass a filter, so other entries are dropped from filtered views.
        List<KeyBindsList.KeyEntry> shown = new ArrayList<>();
        for (KeyBindsList.Entry entry : skyme$allEntries) {
            if (entry instanceof KeyBindsList.KeyEntry keyEntry && predicate.test(keyEntry.skyme$getKey())) {
                shown.add(keyEntry);
            }
        }
        // List.sort is stable, so entries the comparator ties keep their original relative order.
        shown.sort((first, second) -> comparator.compare(first.skyme$getKey(), second.skyme$getKey()));
        for (KeyBindsList.KeyEntry entry : shown) {
            addEntry(entry);
        }
    }

    @Override
    public int skyme$shownKeys() {
        // Counts only visible key entries and excludes other rows.
        int keys = 0;
        for (KeyBindsList.Entry entry : children()) {
            if (entry instanceof KeyBindsList.KeyEntry) {
                keys++;
            }
        }
        return keys;
    }

    /** A row of the list. */
    public abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        public abstract void refreshEntry();
    }

    /** A category's header row: its name. */
    public class CategoryEntry extends Entry {
        private final Component name;

        CategoryEntry(Component name) {
            this.name = name;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.text(minecraft.font, name, getContentX(), getContentY(), 0xFFFFFFFF);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        @Override
        public void refreshEntry() {
        }
    }

    /** The row of one key mapping: its name and the button that rebinds it. */
    public class KeyEntry extends Entry implements dev.altevo.skyme.mixin.misc.keybindsearch.KeyEntryAccessor {
        private final KeyMapping key;
        private final Component name;
        private final Button changeButton;

        KeyEntry(KeyMapping key, Component name) {
            this.key = key;
            this.name = name;
            // Pressing only picks the key in this stub; the game also refreshes the rows at once,
            // so the picked key shows as being set.
            this.changeButton = Button.builder(name, button -> keyBindsScreen.selectedKey = key).size(75, 20).build();
            refreshEntry();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.text(minecraft.font, Component.translatable(key.getName()), getContentX(), getContentY(), 0xFFFFFFFF);
            changeButton.setPosition(getContentRight() - 75, getContentY());
            changeButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(changeButton);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(changeButton);
        }

        @Override
        public void refreshEntry() {
            // Only the key name is updated in this stub; the game also marks the picked key, shows
            // keys bound twice in red and updates a per-row reset button, which this stub lacks.
            changeButton.setMessage(key.getTranslatedKeyMessage());
        }

        /** The mod's accessor mixin, which the game's mixin loader would apply. */
        @Override
        public KeyMapping skyme$getKey() {
            return key;
        }
    }
}
