/*
 * Edits speed presets as rows holding a name box and a speed box, following the shortcut editor's
 * flow. The constructor copies the presets as strings, and readRows copies typed text back before
 * each rebuild. "+ Preset" appends a blank row. Closing clears the shared presets map in place,
 * refills it from the valid rows and saves.
 */
package dev.altevo.skyme.features.helpers.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Editor for the speed presets: a name and a number per row, a button to add a row, and Done, which
 * keeps the rows with a name and a whole number and saves the file.
 */
public class SpeedPresetsScreen extends Screen {
    static final int ROW_HEIGHT = 24;

    private final @Nullable Screen parent;
    private final List<String[]> entries = new ArrayList<>();
    /**
     * Pairs of name and speed boxes, in the same order as entries.
     */
    private final List<EditBox[]> rows = new ArrayList<>();

    public SpeedPresetsScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.helpers.navigation.speedPresets.screen"));
        this.parent = parent;
        for (Map.Entry<String, Integer> entry : SpeedPresets.getInstance().presets().entrySet()) {
            entries.add(new String[] {entry.getKey(), String.valueOf(entry.getValue())});
        }
    }

    @Override
    protected void init() {
        // On the first init rows is empty, so the constructor's copy survives.
        readRows();
        rows.clear();
        int y = 40;
        for (String[] entry : entries) {
            EditBox name = new EditBox(font, width / 2 - 100, y, 120, 20, Component.literal("name"));
            name.setValue(entry[0]);
            EditBox value = new EditBox(font, width / 2 + 25, y, 75, 20, Component.literal("speed"));
            value.setValue(entry[1]);
            // Only zero to four digits may be typed, so no sign and at most 9999.
            value.setFilter(text -> text.matches("\\d{0,4}"));
            addRenderableWidget(name);
            addRenderableWidget(value);
            rows.add(new EditBox[] {name, value});
            y += ROW_HEIGHT;
        }
        int buttons = height - 28;
        addRenderableWidget(Button.builder(Component.literal("+ Preset"), b -> {
            readRows();
            entries.add(new String[] {"", ""});
            // Clearing rows keeps the next init's readRows from replacing entries with the old
            // boxes, which would drop the new blank row.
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
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        NavigationStyle.screenTitle(graphics, font, title, width / 2, 8);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        readRows();
        Map<String, Integer> presets = SpeedPresets.getInstance().presets();
        // Cleared in place rather than replaced, so getPreset sees the edits at once through the
        // same map.
        presets.clear();
        for (String[] entry : entries) {
            // A row needs a non-blank name and at least one digit. "0400" is stored as 400, names
            // are stripped with their case kept, and a later duplicate name wins.
            if (!entry[0].isBlank() && entry[1].matches("\\d+")) presets.put(entry[0].strip(), Integer.parseInt(entry[1]));
        }
        SpeedPresets.getInstance().data.save();
        minecraft.gui.setScreen(parent);
    }
}
