// Stand-in for Fabric API's Screens helper (library not available here): hands out the open screen's own widget list.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** The screen's widgets; adding or removing here adds or removes them on the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgetList();
    }
}
