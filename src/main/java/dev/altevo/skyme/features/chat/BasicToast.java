/*
 * A toast that fills its whole area with a dark translucent background and draws one line of white
 * text, with an item icon before it when one is given. It asks to be hidden once it has been fully
 * visible for its duration.
 */
package dev.altevo.skyme.features.chat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A plain toast showing a line of text (and an optional item) for a set time. */
public class BasicToast implements Toast {
    private final Component text;
    private final long durationMillis;
    private final @Nullable ItemStack icon;
    /**
     * Starts visible; update is the only place that changes it.
     */
    private Visibility visibility = Visibility.SHOW;

    public BasicToast(Component text, long durationMillis, @Nullable ItemStack icon) {
        this.text = text;
        this.durationMillis = durationMillis;
        this.icon = icon;
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMillis) {
        // For example, with a 5000 ms duration it asks to hide on the first update at 5000 ms or
        // later.
        visibility = fullyVisibleForMillis >= durationMillis ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMillis) {
        graphics.fill(0, 0, width(), height(), 0xE0101010);
        int textX = 8;
        // A null or empty stack draws no icon, and the text then starts at x 8 instead of 30.
        if (icon != null && !icon.isEmpty()) {
            graphics.item(icon, 8, 8);
            textX = 30;
        }
        graphics.text(font, text, textX, 12, 0xFFFFFFFF, false);
    }
}
