// Stand-in for the game's system toast (game not available here): a title and message shown for the id's display time; adding one with the same id updates it.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private @Nullable Component message;
    private Visibility wantedVisibility = Visibility.SHOW;
    private boolean changed;
    private long shownSince;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        SystemToast toast = manager.getToast(SystemToast.class, id);
        if (toast == null) manager.addToast(new SystemToast(id, title, message));
        else toast.reset(title, message);
    }

    public void reset(Component title, @Nullable Component message) {
        this.title = title;
        this.message = message;
        this.changed = true;
    }

    @Override
    public Visibility getWantedVisibility() {
        return wantedVisibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMillis) {
        if (changed) {
            shownSince = fullyVisibleForMillis;
            changed = false;
        }
        double shownFor = id.displayTime * manager.getNotificationDisplayTimeMultiplier();
        wantedVisibility = fullyVisibleForMillis - shownSince < shownFor ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMillis) {
        // Only text here; the game also draws the toast's background and wraps a long message over
        // several lines.
        graphics.text(font, title, 18, 7, 0xFFFFFF00, false);
        if (message != null) graphics.text(font, message, 18, 18, 0xFFFFFFFF, false);
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    /** What kind of notice a system toast is, and how long it stays. */
    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId(10000L);
        public static final SystemToastId UNSECURE_SERVER_WARNING = new SystemToastId(10000L);
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }
}
