/*
 * Edits all three shortcut sections as one flat list of rows. The constructor copies every entry
 * into entries, and init builds two edit boxes for each. Before any rebuild, readRows copies the
 * typed text back so nothing is lost. Adding a row appends a blank entry and rebuilds. Closing
 * replaces the three sections with the rows whose fields are both non-blank, saves the file and
 * returns to parent.
 */
package dev.altevo.skyme.features.helpers.navigation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Editor for the shortcuts: one row per entry (its section, the shortcut and what it stands for),
 * buttons to add a row to each section, and Done, which keeps the non-empty rows and saves the file.
 */
public class ShortcutsConfigScreen extends Screen {
    /**
     * Vertical step between rows. Boxes start at y = 40; section labels are drawn 6 lower to line
     * up with the box text.
     */
    static final int ROW_HEIGHT = 24;

    /**
     * Each row carries its section, so on close its entry goes back into the right map.
     */
    record Row(String section, EditBox key, EditBox value) {}

    private final @Nullable Screen parent;
    /**
     * Triples of section, shortcut and replacement, ordered commands, then arguments, then keys.
     */
    private final List<String[]> entries = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();

    public ShortcutsConfigScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.helpers.navigation.shortcuts.screen"));
        this.parent = parent;
        for (String section : List.of(Shortcuts.COMMANDS, Shortcuts.COMMAND_ARGS, Shortcuts.KEY_BINDINGS)) {
            for (Map.Entry<String, String> entry : Shortcuts.section(section).entrySet()) {
                entries.add(new String[] {section, entry.getKey(), entry.getValue()});
            }
        }
    }

    @Override
    protected void init() {
        // On the first init rows is empty, so the constructor's copy is kept. On a later rebuild,
        // such as a resize, this captures what was typed.
        readRows();
        rows.clear();
        int y = 40;
        for (String[] entry : entries) {
            EditBox key = new EditBox(font, width / 2 - 100, y, 95, 20, Component.literal(entry[0]));
            key.setValue(entry[1]);
            EditBox value = new EditBox(font, width / 2 + 5, y, 145, 20, Component.literal(entry[0]));
            value.setValue(entry[2]);
            addRenderableWidget(key);
            addRenderableWidget(value);
            rows.add(new Row(entry[0], key, value));
            y += ROW_HEIGHT;
        }
        // Four 95-wide buttons, 100 pixels apart, sit 28 above the bottom and span from width/2 -
        // 205 to width/2 + 190.
        int buttons = height - 28;
        addRenderableWidget(Button.builder(Component.literal("+ Command"), b -> add(Shortcuts.COMMANDS)).pos(width / 2 - 205, buttons).size(95, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+ Argument"), b -> add(Shortcuts.COMMAND_ARGS)).pos(width / 2 - 105, buttons).size(95, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+ Key"), b -> add(Shortcuts.KEY_BINDINGS)).pos(width / 2 - 5, buttons).size(95, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).pos(width / 2 + 95, buttons).size(95, 20).build());
    }

    /** Copies the edit boxes back into the entry list, so a rebuild keeps what was typed. */
    private void readRows() {
        // With no boxes built yet there is nothing to read, and clearing would wipe the
        // constructor's copy.
        if (rows.isEmpty()) return;
        entries.clear();
        for (Row row : rows) entries.add(new String[] {row.section(), row.key().getValue(), row.value().getValue()});
    }

    private void add(String section) {
        readRows();
        entries.add(new String[] {section, "", ""});
        // Rows are cleared so the readRows in the following init leaves entries alone; the old
        // boxes would otherwise overwrite entries and drop the new blank row.
        rows.clear();
        rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        NavigationStyle.screenTitle(graphics, font, title, width / 2, 8);
        int y = 46;
        for (Row row : rows) {
            graphics.text(font, row.section(), width / 2 - 200, y, 0xFFAAAAAA, false);
            y += ROW_HEIGHT;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        readRows();
        Map<String, Map<String, String>> data = Shortcuts.DATA.getData();
        // Only these three sections are reset, so deleted rows disappear; any other section in the
        // data is left alone.
        for (String section : List.of(Shortcuts.COMMANDS, Shortcuts.COMMAND_ARGS, Shortcuts.KEY_BINDINGS)) {
            data.put(section, new LinkedHashMap<>());
        }
        for (String[] entry : entries) {
            // Rows with either field blank are dropped. Both fields are stripped, and a later row
            // with the same shortcut overwrites an earlier one.
            if (!entry[1].isBlank() && !entry[2].isBlank()) data.get(entry[0]).put(entry[1].strip(), entry[2].strip());
        }
        // Saved before the screen changes, so the file matches what the editor showed.
        Shortcuts.DATA.save();
        minecraft.gui.setScreen(parent);
    }
}
