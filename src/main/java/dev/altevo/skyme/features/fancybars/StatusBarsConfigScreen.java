/*
 * A settings screen that draws every status bar where the HUD would put it and lets each one be
 * clicked through its positions. Opening the screen and every click call updatePositions(true) to
 * lay the bars out again. The render pass gives hidden bars a fixed slot in a list at the top
 * left, and the click handler hit-tests against those same coordinates. So a hidden bar can only
 * be clicked once it has been drawn. Closing saves the layout, then calls updatePositions(false).
 */
package dev.altevo.skyme.features.fancybars;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * "/skyme bars": the status bars laid out as on the HUD. Clicking a bar moves it to the next row
 * (first row, second row, right of the hotbar, hidden); closing saves the layout.
 */
public class StatusBarsConfigScreen extends Screen {
    private final FancyStatusBars bars;

    public StatusBarsConfigScreen(FancyStatusBars bars) {
        super(Component.translatable("skyme.config.bars"));
        this.bars = bars;
    }

    @Override
    protected void init() {
        // Lays the bars out in editing mode before the first frame, so the hit boxes used by
        // mouseClicked hold real coordinates.
        bars.updatePositions(true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        StatusBarsStyle.editorHint(graphics, font, width);
        // Hidden bars stack downward from y = 30, one row apart; with ROW_HEIGHT r, the second
        // hidden bar lands at 30 + r + 4.
        int hiddenY = 30;
        for (FancyStatusBars.Bar bar : bars.bars().values()) {
            if (bar.position == StatusBarsConfig.LegacyBarPosition.NONE) {
                // Hidden bars are listed at the top so they can be clicked back in.
                bar.x = 10;
                bar.y = hiddenY;
                bar.width = 60;
                hiddenY += FancyStatusBars.ROW_HEIGHT + 4;
            }
            // The hover band reaches 4 pixels above the bar and 1 below it, the same box hovered()
            // tests, so the highlight shows exactly what a click would hit.
            if (hovered(bar, mouseX, mouseY)) {
                graphics.fill(bar.x - 1, bar.y - 4, bar.x + bar.width + 1, bar.y + FancyStatusBars.BAR_HEIGHT + 1, StatusBarsStyle.OPTION_HOVER);
            }
            int fill = bar.position == StatusBarsConfig.LegacyBarPosition.NONE ? StatusBarsStyle.EMPTY_ANCHOR : bar.color;
            graphics.fill(bar.x, bar.y, bar.x + bar.width, bar.y + FancyStatusBars.BAR_HEIGHT, fill);
            // The label sits 10 pixels above the bar, outside the 4-pixel hover band, so clicking
            // the text does nothing.
            graphics.text(font, bar.type.name() + " (" + bar.position.name() + ")", bar.x, bar.y - 10, 0xFFFFFFFF, true);
        }
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive, so two bars that touch never
     * both match one point.
     */
    private static boolean hovered(FancyStatusBars.Bar bar, double mouseX, double mouseY) {
        return mouseX >= bar.x && mouseX < bar.x + bar.width && mouseY >= bar.y - 4 && mouseY < bar.y + FancyStatusBars.BAR_HEIGHT + 1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (FancyStatusBars.Bar bar : bars.bars().values()) {
            if (hovered(bar, event.x(), event.y())) {
                StatusBarsConfig.LegacyBarPosition[] positions = StatusBarsConfig.LegacyBarPosition.values();
                // Steps to the next constant in declaration order, and the modulo wraps the last
                // constant back to the first.
                bar.position = positions[(bar.position.ordinal() + 1) % positions.length];
                bars.updatePositions(true);
                // Returns after the first hit, so overlapping bars never advance together.
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void removed() {
        // Saves the edited positions before the layout is rebuilt in non-editing mode.
        bars.save();
        bars.updatePositions(false);
    }
}
