// Stand-in for the game's tab button (game not available here): a button that selects its tab in the tab manager.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;

public class TabButton extends AbstractWidget {
    private final TabManager tabManager;
    private final Tab tab;

    public TabButton(TabManager tabManager, Tab tab, int width, int height) {
        super(0, 0, width, height, tab.getTabTitle());
        this.tabManager = tabManager;
        this.tab = tab;
    }

    public Tab tab() {
        return tab;
    }

    public boolean isSelected() {
        return tabManager.getCurrentTab() == tab;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        tabManager.setCurrentTab(tab, true);
    }

    protected void handleCursor(GuiGraphicsExtractor graphics) {
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws only the title; the game also draws the tab's background sprite and an underline
        // when selected.
        graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE).acceptScrollingWithDefaultCenter(getMessage(),
                getX(), getRight(), getY(), getBottom());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
