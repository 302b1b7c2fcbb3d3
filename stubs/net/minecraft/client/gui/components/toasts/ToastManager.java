// Stand-in for the game's toast manager (game not available here): keeps the toasts shown; each tick updates them and drops those that want to hide.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jspecify.annotations.Nullable;

public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public void addToast(Toast toast) {
        // No limit here; the game queues toasts until a slot frees.
        toasts.add(toast);
        shownAt.add(System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> @Nullable T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) return (T) toast;
        }
        return null;
    }

    /** Stand-in only: the toasts being shown, oldest first. */
    public List<Toast> toasts() {
        return toasts;
    }

    public double getNotificationDisplayTimeMultiplier() {
        // Always 1.0 here; the game reads it from the notification display time option.
        return 1.0;
    }

    public void clear() {
        toasts.clear();
        shownAt.clear();
    }

    public void update() {
        long now = System.currentTimeMillis();
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast toast = toasts.get(i);
            toast.update(this, now - shownAt.get(i));
            if (toast.getWantedVisibility() == Toast.Visibility.HIDE) {
                toasts.remove(i);
                shownAt.remove(i);
            }
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < toasts.size(); i++) {
            toasts.get(i).extractRenderState(graphics, Minecraft.getInstance().font, now - shownAt.get(i));
        }
    }
}
