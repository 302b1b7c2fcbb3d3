// Stand-in for the game's advancement toast (game not available here): shows a completed advancement's title.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class AdvancementToast implements Toast {
    private final Component title;
    private Visibility wantedVisibility = Visibility.SHOW;

    public AdvancementToast(Component title) {
        this.title = title;
    }

    @Override
    public Visibility getWantedVisibility() {
        return wantedVisibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMillis) {
        wantedVisibility = fullyVisibleForMillis < 5000L * manager.getNotificationDisplayTimeMultiplier() ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMillis) {
        // Title only; the game also draws the frame sprite, the icon and the description.
        graphics.text(font, title, 30, 18, -1, false);
    }
}
