/*
 * Fills a 25-entry table of plot names from the items of the Configure Plots menu when that menu
 * fully opens. When the player inventory screen opens in the Garden with the widget enabled, it
 * adds a widget that draws the table as a 5×5 grid. Clicking a cell sends that cell's plottp
 * command through Scheduler and may close the screen. The table is static, so the grid shows "?"
 * until the menu has been opened once. onRecipeBookToggled moves the widget along with the
 * inventory.
 */
package dev.altevo.skyme.features.garden;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.mixin.helpers.HelpersNavContainerScreenAccessor;
import dev.altevo.skyme.util.Scheduler;

import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Garden plots: their names are read from the "Configure Plots" menu (a 5×5 grid, columns 2-6 of
 * the first five rows); in the Garden a 5×5 plots widget sits left of the player inventory, and
 * clicking a plot teleports there ("/plottp name", the centre cell being the barn).
 */
public final class GardenPlots {
    /** A named plot of the 5×5 grid. */
    public record GardenPlot(String name) {}

    /** Row-major 5×5 grid; null where the name is not known yet. */
    public static final GardenPlot[] GARDEN_PLOTS = new GardenPlot[25];

    /**
     * Cells are 18 pixels; SIZE is 18 × 5 + 8 = 98, leaving 4 pixels of margin on each side.
     */
    static final int CELL = 18;
    static final int SIZE = CELL * 5 + 8;
    /**
     * An 18-pixel strip above the grid holds the title.
     */
    static final int HEADER = 18;

    private GardenPlots() {
    }

    public static void init() {
        MiscInventory.onFullyOpened(inventory -> {
            // The menu title must match exactly.
            if (inventory.title.equals("Configure Plots")) readPlots(inventory.items());
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof InventoryScreen inventory && GardenFeatures.isInGarden() && GardenFeatures.config().plotsWidget.enabled) {
                Screens.getWidgets(screen).add(new Widget(inventory));
            }
        });
    }

    static void readPlots(Map<Integer, ItemStack> items) {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // The menu rows are 9 slots wide and the plots sit in columns 2 to 6. For example,
                // row 1, column 0 reads slot 1 × 9 + 0 + 2 = 11 and fills table entry 5.
                ItemStack stack = items.get(row * 9 + col + 2);
                if (stack == null || stack.isEmpty()) continue;
                String name = ChatFormatting.stripFormatting(stack.getHoverName().getString());
                if (name == null) continue;
                // The "Plot - " prefix is removed. Cells whose slot is empty keep any name read
                // earlier.
                GARDEN_PLOTS[row * 5 + col] = new GardenPlot(name.startsWith("Plot - ") ? name.substring("Plot - ".length()) : name);
            }
        }
    }

    /** Moves the widget along with the inventory when the recipe book opens or closes. */
    public static void onRecipeBookToggled(InventoryScreen screen) {
        for (AbstractWidget widget : Screens.getWidgets(screen)) {
            if (widget instanceof Widget plots) plots.place();
        }
    }

    static @Nullable String command(int index) {
        // The centre cell, index 12, always maps to the barn, whatever the table holds.
        if (index == 12) return "plottp barn";
        GardenPlot plot = GARDEN_PLOTS[index];
        return plot == null ? null : "plottp " + plot.name();
    }

    /** The 5×5 plot grid beside the inventory. */
    static final class Widget extends AbstractWidget {
        private final InventoryScreen screen;

        Widget(InventoryScreen screen) {
            super(0, 0, SIZE, SIZE + HEADER, Component.translatable("skyme.garden.plots"));
            this.screen = screen;
            place();
        }

        void place() {
            HelpersNavContainerScreenAccessor bounds = (HelpersNavContainerScreenAccessor) screen;
            // Places the widget's right edge 4 pixels left of the inventory, plus the configured
            // offsets. With leftPos 200 and no offset, x is 200 - 98 - 4 = 98.
            setX(bounds.skyme$navGetLeftPos() - SIZE - 4 + GardenFeatures.config().plotsWidget.x);
            setY(bounds.skyme$navGetTopPos() + GardenFeatures.config().plotsWidget.y);
        }

        int cellAt(double mouseX, double mouseY) {
            // A mouse 40 pixels past the left margin gives 40 / 18 = 2.2, which truncates to
            // column 2.
            int col = (int) ((mouseX - getX() - 4) / CELL);
            int row = (int) ((mouseY - getY() - HEADER) / CELL);
            // The explicit mouseY check is needed because the int cast truncates toward zero: 5
            // pixels above the grid gives -5 / 18, which becomes row 0.
            return col < 0 || col > 4 || row < 0 || row > 4 || mouseY < getY() + HEADER ? -1 : row * 5 + col;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            var font = Minecraft.getInstance().font;
            graphics.pose().pushMatrix();
            graphics.pose().translate((float) getX(), (float) getY());
            GardenPlotsStyle.background(graphics, font, getMessage(), SIZE, SIZE + HEADER);
            // A hovered cell is shown only while the mouse is inside the widget bounds.
            int hovered = isMouseOver(mouseX, mouseY) ? cellAt(mouseX, mouseY) : -1;
            for (int i = 0; i < 25; i++) {
                int x = 4 + (i % 5) * CELL;
                int y = HEADER + (i / 5) * CELL;
                GardenPlotsStyle.slot(graphics, x, y, i == hovered, false, false);
                // The centre shows B, unknown plots show ?, and names are cut to 3 characters.
                String label = i == 12 ? "B" : GARDEN_PLOTS[i] == null ? "?" : GARDEN_PLOTS[i].name();
                if (label.length() > 3) label = label.substring(0, 3);
                // Centres the label in the 18-pixel cell: 9 pixels in, minus half the text width.
                graphics.text(font, label, x + 9 - font.width(label) / 2, y + 5, 0xFFFFFFFF, true);
            }
            graphics.pose().popMatrix();
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            int cell = cellAt(event.x(), event.y());
            // Clicks outside the grid, or on a plot whose name is not known yet, do nothing.
            String command = cell < 0 ? null : command(cell);
            if (command == null) return;
            Scheduler.sendCommand(command);
            // The screen closes only after the command has been handed to Scheduler.
            if (GardenFeatures.config().plotsWidget.closeScreenOnPlotClick) Minecraft.getInstance().gui.setScreen(null);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
