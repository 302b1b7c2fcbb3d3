/*
 * Edits the calculator's custom constants as rows of key and value text fields. The constructor
 * copies the config map into a working list, and that list is written back only when Done is
 * pressed; escape returns to the parent without saving. Each row's fields write into a shared
 * String array through responders, so rebuildWidgets after adding or removing a row recreates the
 * fields from the text as edited.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Edits the user's calculator constants map as key/value rows. */
public class CustomConstantsScreen extends Screen {

    /**
     * Text color for a value that does not parse as a number.
     */
    private static final int SOFT_RED = 0xFFDF5050;

    private final @Nullable Screen parent;
    // flat [key, value] rows backing one EditBox pair per line
    private final List<String[]> rows = new ArrayList<>();
    /**
     * Set in init and read by extractBackground to draw the panel behind the widgets.
     */
    private int boxLeft, boxTop, boxWidth, boxHeight;

    public CustomConstantsScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.itemList.customConstants.title"));
        this.parent = parent;
        for (Map.Entry<String, Double> entry : SkyMeConfigManager.get().itemList.calculator.customConstants.entrySet()) {
            // String.valueOf on a Double always shows a decimal: 2 becomes "2.0".
            rows.add(new String[]{entry.getKey(), String.valueOf(entry.getValue())});
        }
    }

    @Override
    protected void init() {
        boxWidth = 240 + 12;
        // 27px title area, 24px per row, then the add and Done buttons with their gaps; three rows
        // give 27+72+8+20+4+20+10 = 161.
        boxHeight = 27 + rows.size() * 24 + 8 + 20 + 4 + 20 + 10;
        boxLeft = (width - boxWidth) / 2;
        // Clamped to 4 so a long list starts on screen; its bottom can still run past the screen.
        boxTop = Math.max(4, (height - boxHeight) / 2);

        int y = boxTop + 10 + 9 + 8;
        for (String[] row : rows) {
            EditBox key = new EditBox(font, boxLeft + 10, y, 100, 20, Component.translatable("skyme.itemList.customConstants.key"));
            key.setValue(row[0]);
            // Edits go straight into the row array, so they survive a widget rebuild.
            key.setResponder(value -> row[0] = value);
            addRenderableWidget(key);

            EditBox value = new EditBox(font, boxLeft + 10 + 106, y, 100, 20, Component.translatable("skyme.itemList.customConstants.value"));
            value.setValue(row[1]);
            value.setTextColor(isNumber(row[1]) ? 0xFFE0E0E0 : SOFT_RED);
            value.setResponder(text -> {
                row[1] = text;
                value.setTextColor(isNumber(text) ? 0xFFE0E0E0 : SOFT_RED);
            });
            addRenderableWidget(value);

            addRenderableWidget(Button.builder(Component.literal("X").withStyle(style -> style.withColor(0xFF5555)), button -> {
                // Arrays compare by identity, so this removes exactly this row even if another row
                // holds the same text.
                rows.remove(row);
                rebuildWidgets();
            }).bounds(boxLeft + 10 + 212, y, 20, 20).build());
            y += 24;
        }

        addRenderableWidget(Button.builder(Component.translatable("skyme.itemList.customConstants.add"), button -> {
            rows.add(new String[]{"new_constant", "0.0"});
            rebuildWidgets();
        }).bounds(boxLeft + 10, y + 8, 232, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save())
                .bounds(boxLeft + 10, y + 32, 232, 20).build());
    }

    private static boolean isNumber(String value) {
        try {
            // Trimming allows surrounding spaces, and parseDouble also accepts forms such as
            // "1e3", "NaN" and "Infinity".
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException notANumber) {
            return false;
        }
    }

    private void save() {
        Map<String, Double> constants = new LinkedHashMap<>();
        for (String[] row : rows) {
            // Rows with a blank key are dropped and non-numeric values save as 0; a repeated
            // trimmed key keeps its first position but takes the last value.
            if (row[0].isBlank()) continue;
            constants.put(row[0].trim(), isNumber(row[1]) ? Double.parseDouble(row[1].trim()) : 0D);
        }
        // The new map replaces the old one outright, so removed rows disappear from the config.
        SkyMeConfigManager.get().itemList.calculator.customConstants = constants;
        SkyMeConfigManager.save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractBackground(graphics, mouseX, mouseY, a);
        CardStyle.panel(graphics, boxLeft, boxTop, boxWidth, boxHeight);
        CardStyle.centeredText(graphics, font, title, width / 2, boxTop + 10, 0xFF404040);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
