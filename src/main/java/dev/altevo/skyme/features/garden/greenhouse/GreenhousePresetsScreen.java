/*
 * Edits the shared presets map as a list of two-field rows. entries is the working copy and rows
 * holds its widgets. readRows copies widget text back into entries before each rebuild and on
 * close. onClose then replaces the whole map with the complete rows and saves it.
 */
package dev.altevo.skyme.features.garden.greenhouse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Editor for the greenhouse presets (a word as it appears in a pasted layout → the crop it stands for):
 * one row per preset, a button to add a row, and Done, which keeps the complete rows and saves them.
 */
public class GreenhousePresetsScreen extends Screen {
    static final int ROW_HEIGHT = 24;

    private final @Nullable Screen parent;
    private final List<String[]> entries = new ArrayList<>();
    private final List<EditBox[]> rows = new ArrayList<>();

    public GreenhousePresetsScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.garden.greenhouse.presets"));
        this.parent = parent;
        for (Map.Entry<String, String> entry : GreenhousePresets.getData().entrySet()) entries.add(new String[] {entry.getKey(), entry.getValue()});
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is rebuilt or resized, so typed text is read back
        // first. On the first call rows is empty, and the entries loaded in the constructor are
        // kept.
        readRows();
        rows.clear();
        int y = 30;
        for (String[] entry : entries) {
            EditBox text = new EditBox(font, width / 2 - 150, y, 145, 20, Component.literal("text"));
            text.setValue(entry[0]);
            EditBox crop = new EditBox(font, width / 2 + 5, y, 145, 20, Component.literal("crop"));
            crop.setValue(entry[1]);
            addRenderableWidget(text);
            addRenderableWidget(crop);
            rows.add(new EditBox[] {text, crop});
            y += ROW_HEIGHT;
        }
        int buttons = height - 28;
        addRenderableWidget(Button.builder(Component.literal("+ Preset"), b -> {
            readRows();
            entries.add(new String[] {"", ""});
            // Rows are cleared so that the readRows call inside the rebuilt init returns early and
            // cannot drop the blank entry just added.
            rows.clear();
            rebuildWidgets();
        }).pos(width / 2 - 100, buttons).size(95, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).pos(width / 2 + 5, buttons).size(95, 20).build());
    }

    private void readRows() {
        if (rows.isEmpty()) return;
        entries.clear();
        for (EditBox[] row : rows) entries.add(new String[] {row[0].getValue(), row[1].getValue()});
    }

    @Override
    public void onClose() {
        readRows();
        Map<String, String> presets = GreenhousePresets.getData();
        presets.clear();
        for (String[] entry : entries) {
            // Rows with a blank side are dropped and both sides are trimmed. When two rows share a
            // word, the later one wins.
            if (!entry[0].isBlank() && !entry[1].isBlank()) presets.put(entry[0].strip(), entry[1].strip());
        }
        GreenhousePresets.save();
        minecraft.gui.setScreen(parent);
    }
}
