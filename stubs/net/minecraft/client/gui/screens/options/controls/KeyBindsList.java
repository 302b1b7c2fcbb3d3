// Stand-in for the game's key binds list (game not available here): one row per key mapping with a button showing its key.
package net.minecraft.client.gui.screens.options.controls;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public class KeyBindsList extends ContainerObjectSelectionList<KeyBindsList.Entry> {
    final KeyBindsScreen keyBindsScreen;

    public KeyBindsList(KeyBindsScreen keyBindsScreen, Minecraft minecraft) {
        super(minecraft, keyBindsScreen.width, keyBindsScreen.layout.getContentHeight(), keyBindsScreen.layout.getHeaderHeight(), 20);
        this.keyBindsScreen = keyBindsScreen;
        for (KeyMapping mapping : KeyMapping.all().values()) {
            addEntry(new KeyEntry(mapping, mapping.getTranslatedKeyMessage()));
        }
    }

    public void resetMappingAndUpdateButtons() {
        KeyMapping.resetMapping();
        refreshEntries();
    }

    public void refreshEntries() {
        children().forEach(Entry::refreshEntry);
    }

    /** A row of the list. */
    public abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        public abstract void refreshEntry();
    }

    /** The row of one key mapping: its name and the button that rebinds it. */
    public class KeyEntry extends Entry {
        private final KeyMapping key;
        private final net.minecraft.network.chat.Component name;
        private final Button changeButton;

        KeyEntry(KeyMapping key, net.minecraft.network.chat.Component name) {
            this.key = key;
            this.name = name;
            this.changeButton = Button.builder(name, button -> keyBindsScreen.selectedKey = key).size(75, 20).build();
            refreshEntry();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.text(minecraft.font, net.minecraft.network.chat.Component.translatable(key.getName()), getContentX(), getContentY(), 0xFFFFFFFF);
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
            changeButton.setMessage(key.getTranslatedKeyMessage());
        }
    }
}
