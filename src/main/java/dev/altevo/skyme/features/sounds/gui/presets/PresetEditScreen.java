/*
 * Edits one preset's name in a small form and writes the preset list when confirmed. Done either
 * adds a new preset built from a snapshot of the live settings or renames the given one. "Save
 * current" first replaces the given preset's contents with a snapshot and then takes the same save
 * path. Both paths and Cancel return to the parent screen.
 */
package dev.altevo.skyme.features.sounds.gui.presets;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.config.PresetConfig;
import dev.altevo.skyme.features.sounds.config.PresetData;
import dev.altevo.skyme.features.sounds.config.VolumeConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;

import org.jspecify.annotations.Nullable;

/**
 * Names a preset. A new preset (null) takes the live sound settings; an existing one is renamed,
 * or overwritten with the live settings through "save current".
 */
public class PresetEditScreen extends Screen {
    private final Screen parent;
    private final @Nullable PresetData preset;
    private @Nullable EditBox name;

    public PresetEditScreen(Screen parent, @Nullable PresetData preset) {
        super(Translations.translatableOf(preset == null ? "preset.add" : "preset.edit"));
        this.parent = parent;
        this.preset = preset;
    }

    @Override
    protected void init() {
        name = new EditBox(font, width / 2 - 100, height / 2 - 30, 200, 20, Translations.translatableOf("preset.name"));
        name.setMaxLength(64);
        name.setValue(preset == null ? "" : preset.getName());
        addRenderableWidget(name);
        if (preset != null) {
            addRenderableWidget(Button.builder(Translations.translatableOf("preset.update"), button -> {
                // The contents change in memory even when the save below stops on an empty name,
                // since setContents runs first.
                preset.setContents(VolumeConfig.getInstance().snapshot(preset.getName()));
                save();
            }).bounds(width / 2 - 100, height / 2, 200, 20).build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save())
                .bounds(width / 2 - 100, height / 2 + 28, 98, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(width / 2 + 2, height / 2 + 28, 98, 20).build());
    }

    private void save() {
        // Leading and trailing spaces are removed, so a name made only of spaces counts as empty.
        String value = name == null ? "" : name.getValue().strip();
        if (value.isEmpty()) {
            // With an empty name nothing is saved and the screen stays open.
            return;
        }
        PresetConfig config = PresetConfig.getInstance();
        if (preset == null) {
            // A new preset is appended at the end of the list.
            config.addPreset(VolumeConfig.getInstance().snapshot(value));
        } else {
            preset.setName(value);
        }
        // The whole preset list is written, including changes made elsewhere that weren't saved
        // yet.
        config.save();
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title is drawn centred above the name box.
        graphics.centeredText(font, title, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
