// Stand-in for the game's toast (game not available here): a small notice with a size, a wanted visibility and drawing.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvent;
import org.jspecify.annotations.Nullable;

public interface Toast {
    Object NO_TOKEN = new Object();

    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullyVisibleForMillis);

    default @Nullable SoundEvent getSoundEvent() {
        return null;
    }

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMillis);

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
