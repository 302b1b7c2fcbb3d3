package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Paints a custom crosshair one pixel at a time. Left-drag draws, right-drag erases, and dragging
 * across several cells paints them all.
 *
 * The grid is saved when the screen closes, which also switches the crosshair to the custom preset.
 * Copying a builtin preset seeds the grid once; it is not a live link.
 */
public class CrosshairEditorScreen extends Screen {
    /**
     * The grid is 15x15 with the centre cell at (7, 7).
     */
    private static final int GRID = 15;

    private final @Nullable Screen parent;
    private final List<String> rows;
    /**
     * This placeholder is only used until init sizes the cells to the screen.
     */
    private int cell = 12;
    private int gridX;
    private int gridY;
    /** Set to true or false while painting so every cell the drag crosses takes the same value. */
    private @Nullable Boolean painting = null;

    public CrosshairEditorScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.clientVisuals.crosshairEditor.title"));
        this.parent = parent;
        // Anything but a full 15x15 grid starts blank rather than being misread.
        List<String> existing = config().customPixels;
        // The rows are a copy, so edits do not reach the config until onClose saves them.
        this.rows = new ArrayList<>(existing.size() == GRID ? existing : CustomCrosshair.emptyGrid());
    }

    private static ClientVisualsConfig.Crosshair config() {
        return SkyMeConfigManager.get().clientVisuals.crosshair;
    }

    @Override
    protected void init() {
        // Sized to the screen height so the grid and its live preview both fit.
        cell = Math.max(6, Math.min(14, (height - 90) / GRID));
        int gridSize = cell * GRID;
        gridX = (width - gridSize) / 2;
        gridY = 30;

        int barY = gridY + gridSize + 10;
        int buttonWidth = 74;
        // Four buttons plus three 6-pixel gaps: 4 * 74 + 18 = 314.
        int total = buttonWidth * 4 + 18;
        int barX = (width - total) / 2;
        addRenderableWidget(Button.builder(Component.translatable("skyme.clientVisuals.crosshairEditor.clear"),
                        button -> clear()).bounds(barX, barY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("skyme.clientVisuals.crosshairEditor.invert"),
                        button -> invert()).bounds(barX + buttonWidth + 6, barY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("skyme.clientVisuals.crosshairEditor.copyPreset"),
                        button -> copyPreset()).bounds(barX + 2 * (buttonWidth + 6), barY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(barX + 3 * (buttonWidth + 6), barY, buttonWidth, 20).build());
    }

    private void clear() {
        // The same list object is refilled, so the reference from rowsForTesting stays valid.
        rows.clear();
        rows.addAll(CustomCrosshair.emptyGrid());
    }

    private void invert() {
        for (int y = 0; y < GRID; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < GRID; x++) {
                // Filled cells become '.' and blank ones '#'. Every row is rebuilt at the full 15
                // characters.
                row.append(CustomCrosshair.cell(rows, x, y) ? '.' : '#');
            }
            rows.set(y, row.toString());
        }
    }

    /** Seeds the grid from the currently selected builtin preset, so it can be edited rather than redrawn. */
    private void copyPreset() {
        ClientVisualsConfig.Crosshair c = config();
        rows.clear();
        // This replaces the whole grid with the selected preset's pattern at the current size, gap
        // and centre dot.
        rows.addAll(CustomCrosshair.gridOf(c.preset, c.size, c.gap, 1, c.centerDot));
    }

    private void set(int x, int y, boolean filled) {
        // Cells outside the grid are ignored.
        if (x < 0 || y < 0 || x >= GRID || y >= GRID) return;
        char[] row = rows.get(y).toCharArray();
        // A short row is padded with blanks so it never crashes the editor.
        if (row.length < GRID) {
            char[] grown = new char[GRID];
            Arrays.fill(grown, '.');
            System.arraycopy(row, 0, grown, 0, row.length);
            row = grown;
        }
        // Rows longer than 15 keep their extra characters; only index x is written.
        row[x] = filled ? '#' : '.';
        rows.set(y, new String(row));
    }

    private boolean paintAt(double mouseX, double mouseY) {
        // Null means the press did not start inside the grid, so a drag begun elsewhere never
        // paints.
        if (painting == null) return false;
        // floor rather than an int cast: a point half a cell left of the grid gives -1, not 0, and
        // is rejected.
        int x = (int) Math.floor((mouseX - gridX) / cell);
        int y = (int) Math.floor((mouseY - gridY) / cell);
        if (x < 0 || y < 0 || x >= GRID || y >= GRID) return false;
        set(x, y, painting);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (event.x() >= gridX && event.y() >= gridY
                && event.x() < gridX + cell * GRID && event.y() < gridY + cell * GRID) {
            // Button 1 is the right button. Every other button paints.
            painting = event.button() != 1; // left paints, right erases
            return paintAt(event.x(), event.y());
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A drag outside the grid, or with no stroke started, falls through to the buttons.
        if (paintAt(event.x(), event.y())) return true;
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing any button ends the stroke.
        painting = null;
        return super.mouseReleased(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101418);
        graphics.centeredText(font, title, width / 2, 10, 0xFFF0F4FA);

        int gridSize = cell * GRID;
        graphics.fill(gridX - 1, gridY - 1, gridX + gridSize + 1, gridY + gridSize + 1, 0xFF55CDFC);
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                boolean filled = CustomCrosshair.cell(rows, x, y);
                int background;
                if (filled) {
                    background = 0xFFFFFFFF;
                } else if (x == GRID / 2 && y == GRID / 2) {
                    background = 0xFF3A4450;
                } else {
                    // The alternating shades make a checkerboard, so single cells are easy to
                    // count.
                    background = (x + y) % 2 == 0 ? 0xFF1C232B : 0xFF232B34;
                }
                int left = gridX + x * cell;
                int top = gridY + y * cell;
                graphics.fill(left, top, left + cell, top + cell, background);
            }
        }

        // Live preview at true size.
        int previewX = gridX + gridSize + 20;
        // The preview is vertically centred on the grid, with one screen pixel per cell.
        int previewY = gridY + gridSize / 2 - GRID / 2;
        graphics.fill(previewX - 4, previewY - 4, previewX + GRID + 4, previewY + GRID + 4, 0xFF6B8CA8);
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                if (CustomCrosshair.cell(rows, x, y)) {
                    graphics.fill(previewX + x, previewY + y, previewX + x + 1, previewY + y + 1, 0xFFFFFFFF);
                }
            }
        }

        graphics.centeredText(font, Component.translatable("skyme.clientVisuals.crosshairEditor.hint"),
                width / 2, gridY + gridSize + 36, 0xFFA6AFBC);
        // Drawn last so the buttons sit above the background fill.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        ClientVisualsConfig.Crosshair c = config();
        // Saving happens only here, so both Done and the escape key save the grid and select the
        // custom preset.
        c.customPixels = new ArrayList<>(rows);
        c.preset = ClientVisualsConfig.CrosshairPreset.CUSTOM;
        SkyMeConfigManager.save();
        // A null parent closes the screen back to the game.
        minecraft.gui.setScreen(parent);
    }

    /** The working grid, exposed for tests that drive painting without simulating mouse events. */
    public List<String> rowsForTesting() {
        return rows;
    }
}
