/*
 * Builds a form of eight text boxes and a few buttons, and on Done parses it back into a
 * RegionData that is either created and added to the region config or changed in place, then
 * writes the config and returns to the parent screen. The fields array ties the steps together:
 * init fills it by index, and setCorner and save read and write it by the same indices. The
 * enabled flag lives on the screen rather than in a widget, so the toggle button and save share it
 * and it keeps its value if init runs again. Nothing on the region changes until save has parsed
 * every corner.
 */
package dev.altevo.skyme.features.sounds.gui.regions;

import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.config.PresetConfig;
import dev.altevo.skyme.features.sounds.config.RegionConfig;
import dev.altevo.skyme.features.sounds.region.RegionData;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Edits a sound region: its name, the preset it applies, and its two corners (typed, or taken
 * from where the player stands). A new region (null) belongs to the current server and world.
 */
public class RegionEditScreen extends Screen {
    private final Screen parent;
    private final @Nullable RegionData region;
    /**
     * Index 0 is the name, 1 the preset name, 2 to 4 the x, y and z of the first corner and 5 to 7
     * those of the second; setCorner and save depend on this order.
     */
    private final EditBox[] fields = new EditBox[8];
    /**
     * Starts as the region's own state, or on for a new region.
     */
    private boolean enabled;

    public RegionEditScreen(Screen parent, @Nullable RegionData region) {
        // The title key depends only on whether a region was passed in.
        super(Translations.translatableOf(region == null ? "region.add" : "region.edit"));
        this.parent = parent;
        this.region = region;
        this.enabled = region == null || region.isEnabled();
    }

    @Override
    protected void init() {
        // A new region starts as a one-block box at the player, so both corners show the player's
        // block.
        RegionData.Geometry geometry = region != null ? region.getGeometry() : here(0);
        // With no presets the preset box starts empty; otherwise a new region suggests the first
        // preset.
        String firstPreset = PresetConfig.getInstance().getPresets().isEmpty() ? "" : PresetConfig.getInstance().getPresets().getFirst().getName();
        String[] values = {
                region == null ? "" : region.getName(), region == null ? firstPreset : region.getPreset(),
                Integer.toString(geometry.minX()), Integer.toString(geometry.minY()), Integer.toString(geometry.minZ()),
                Integer.toString(geometry.maxX()), Integer.toString(geometry.maxY()), Integer.toString(geometry.maxZ())};
        // The form is 200 pixels wide and centred, so its left edge sits 100 pixels left of the
        // middle.
        int left = width / 2 - 100;
        int y = 40;
        fields[0] = box(left, y, 200, values[0], "region.name");
        fields[1] = box(left, y + 24, 200, values[1], "region.preset");
        for (int i = 0; i < 6; i++) {
            // Corner boxes sit three to a row, 68 pixels apart: i = 4 (the second corner's y)
            // lands in column 1 of row 1, at left + 68 and y + 72.
            fields[2 + i] = box(left + (i % 3) * 68, y + 48 + (i / 3) * 24, 64, values[2 + i], "region.corner");
        }
        // Corner 1 fills boxes 2 to 4 and corner 2 fills boxes 5 to 7 with the player's block.
        addRenderableWidget(Button.builder(Translations.translatableOf("region.corner1.here"), button -> setCorner(0))
                .bounds(left, y + 100, 98, 20).build());
        addRenderableWidget(Button.builder(Translations.translatableOf("region.corner2.here"), button -> setCorner(1))
                .bounds(left + 102, y + 100, 98, 20).build());
        // The label is set again on every click so it always matches the flag that save will use.
        addRenderableWidget(Button.builder(Translations.translatableOf(enabled ? "region.enabled" : "region.disabled"), button -> {
            enabled = !enabled;
            button.setMessage(Translations.translatableOf(enabled ? "region.enabled" : "region.disabled"));
        }).bounds(left, y + 124, 200, 20).build());
        // Done and Cancel are anchored 28 pixels above the bottom edge, whatever the screen
        // height.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save()).bounds(left, height - 28, 98, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).bounds(left + 102, height - 28, 98, 20).build());
    }

    /**
     * Every box is capped at 64 characters, gets the translated key as its message, and is
     * registered as a widget before being returned.
     */
    private EditBox box(int x, int y, int width, String value, String key) {
        EditBox box = new EditBox(font, x, y, width, 20, Translations.translatableOf(key));
        box.setMaxLength(64);
        box.setValue(value);
        return addRenderableWidget(box);
    }

    /** A one-block box at the player (or the origin outside a world). */
    private RegionData.Geometry here(int pad) {
        var player = minecraft.player;
        // Floor rather than a cast, so a negative coordinate goes to the block the player stands
        // in: x = -0.5 gives -1 where a cast would give 0.
        int x = player == null ? 0 : (int) Math.floor(player.getX());
        int y = player == null ? 0 : (int) Math.floor(player.getY());
        int z = player == null ? 0 : (int) Math.floor(player.getZ());
        // The pad grows the box in every direction: pad 1 at 10 64 10 gives 9 63 9 to 11 65 11.
        return RegionData.Geometry.of(x - pad, y - pad, z - pad, x + pad, y + pad, z + pad);
    }

    private void setCorner(int corner) {
        // With pad 0 the min and max corners coincide, so min is simply the player's block.
        RegionData.Geometry at = here(0);
        fields[2 + corner * 3].setValue(Integer.toString(at.minX()));
        fields[3 + corner * 3].setValue(Integer.toString(at.minY()));
        fields[4 + corner * 3].setValue(Integer.toString(at.minZ()));
    }

    private void save() {
        // A blank name, after stripping, makes the save do nothing.
        String name = fields[0].getValue().strip();
        int[] corners = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                corners[i] = Integer.parseInt(fields[2 + i].getValue().strip());
            }
        } catch (NumberFormatException exception) {
            return;
        }
        // A new region takes its server and world keys from the current session, so it needs a
        // loaded world; an existing region keeps its own keys.
        if (name.isEmpty() || (region == null && minecraft.level == null)) {
            return;
        }
        // Geometry.of sorts each axis, so the corners may be typed in either order.
        RegionData.Geometry geometry = RegionData.Geometry.of(corners[0], corners[1], corners[2], corners[3], corners[4], corners[5]);
        RegionConfig config = SoundControl.getRegionConfig();
        RegionData target = region;
        // A new region is added to the config; an existing one is changed in place, so anything
        // holding that object sees the new values.
        if (target == null) {
            target = new RegionData(name, SoundControl.getCurrentServerKey(), SoundControl.getCurrentWorldKey(), geometry, fields[1].getValue().strip());
            config.addRegion(target);
        } else {
            target.setName(name);
            target.setGeometry(geometry);
            target.setPreset(fields[1].getValue().strip());
        }
        // The toggle is applied on both paths.
        target.setEnabled(enabled);
        // The config is written before the screen closes.
        config.save();
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        // The current server key is drawn in grey in the top-left corner.
        graphics.text(font, Component.literal(SoundControl.getCurrentServerKey()), 4, 4, 0xFFA0A0A0);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; Cancel ends here too, so typed values are dropped because
        // nothing was written.
        minecraft.gui.setScreen(parent);
    }
}
