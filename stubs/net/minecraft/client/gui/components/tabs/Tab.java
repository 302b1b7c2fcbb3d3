// Stand-in for the game's tab (game not available here): a titled page whose widgets are shown while it is selected.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

public interface Tab {
    Component getTabTitle();

    Component getTabExtraNarration();

    void visitChildren(Consumer<AbstractWidget> consumer);

    void doLayout(ScreenRectangle area);

    Layout getLayout();
}
