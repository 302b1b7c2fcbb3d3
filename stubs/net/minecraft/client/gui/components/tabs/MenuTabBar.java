// Stand-in for the game's menu tab bar (game not available here): one tab button per tab; selecting one switches the tab manager to it; hands clicks to its buttons.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.MouseButtonEvent;
import org.jspecify.annotations.Nullable;

public class MenuTabBar implements GuiEventListener, Renderable, NarratableEntry {
    private final TabManager tabManager;
    private final List<Tab> tabs;
    private final List<MenuTabButton> tabButtons = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private boolean isFocused;

    public MenuTabBar(TabManager tabManager, int width, List<Tab> tabs) {
        this.tabManager = tabManager;
        this.tabs = List.copyOf(tabs);
        int buttonWidth = tabs.isEmpty() ? width : Math.min(130, width / tabs.size());
        for (int i = 0; i < tabs.size(); i++) {
            MenuTabButton button = new MenuTabButton(tabManager, tabs.get(i), buttonWidth, 24);
            button.setX((width - buttonWidth * tabs.size()) / 2 + i * buttonWidth);
            tabButtons.add(button);
        }
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public void selectTab(int index, boolean playClickSound) {
        tabManager.setCurrentTab(tabs.get(index), playClickSound);
    }

    public List<? extends GuiEventListener> children() {
        return tabButtons;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
        this.isFocused = focused;
    }

    @Override
    public boolean isFocused() {
        return isFocused;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (MenuTabButton button : tabButtons) {
            if (button.mouseClicked(event, doubleClick)) {
                setFocused(button);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return tabButtons.stream().anyMatch(button -> button.isMouseOver(mouseX, mouseY));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (MenuTabButton button : tabButtons) button.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** A tab button of the menu bar. */
    public static class MenuTabButton extends TabButton {
        public MenuTabButton(TabManager tabManager, Tab tab, int width, int height) {
            super(tabManager, tab, width, height);
        }

        /** The tab's look (the stand-in draws its title only), then the cursor over it. */
        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
            handleCursor(graphics);
        }
    }
}
