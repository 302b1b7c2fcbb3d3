// Stand-in for the game's new-recipe toast (game not available here): tells of unlocked recipes.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class RecipeToast implements Toast {
    private static final Component TITLE = Component.translatable("recipe.toast.title");
    private Visibility wantedVisibility = Visibility.SHOW;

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
        // Title only; the game also draws the background, a description and the unlocked recipes'
        // icons.
        graphics.text(font, TITLE, 30, 7, -1, false);
    }
}
