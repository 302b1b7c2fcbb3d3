// Stand-in for the game's tab manager (game not available here): keeps the selected tab and shows its widgets in the screen's tab area.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jspecify.annotations.Nullable;

public class TabManager {
    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private @Nullable Tab currentTab;
    private @Nullable ScreenRectangle tabArea;

    public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
    }

    public void setTabArea(ScreenRectangle area) {
        this.tabArea = area;
        if (currentTab != null) currentTab.doLayout(area);
    }

    /**
     * Ignores playClickSound; the game plays the button click sound when it is true.
     */
    public void setCurrentTab(Tab tab, boolean playClickSound) {
        if (currentTab == tab) return;
        if (currentTab != null) currentTab.visitChildren(removeWidget);
        currentTab = tab;
        tab.visitChildren(addWidget);
        if (tabArea != null) tab.doLayout(tabArea);
    }

    public @Nullable Tab getCurrentTab() {
        return currentTab;
    }
}
