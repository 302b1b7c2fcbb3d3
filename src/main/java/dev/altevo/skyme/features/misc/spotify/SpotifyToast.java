/*
 * Shows one toast for the current song and reuses it when the song changes. show() looks up the
 * live toast by the shared token and re-arms it through set(), or adds a new one if none is live.
 * set() shortens the text, sizes the width and flags a change. update() turns that flag into a
 * restarted timer before it chooses the visibility. extractRenderState draws the panel, the cover
 * or a note in its place, and three lines of text.
 */
package dev.altevo.skyme.features.misc.spotify;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

import org.jspecify.annotations.Nullable;

/**
 * A toast announcing a new song.
 *
 * <p>One instance, re-armed in place rather than stacked: a new song replaces the toast
 * so skipping through a queue does not leave a column of stale toasts behind.</p>
 */
public final class SpotifyToast implements Toast {
    /**
     * The manager keys toasts by this one shared token, which lets getToast find the live instance
     * instead of stacking a second toast.
     */
    private static final Object TOKEN = new Object();
    /** How long one song stays up. */
    private static final long DISPLAY_MS = 5_000L;
    private static final int COVER = 32;
    /**
     * 42 px: a 3 px margin, the 32 px cover, then a 7 px gap before the text.
     */
    private static final int TEXT_X = 3 + COVER + 7;
    private static final int MAX_TEXT = 170;

    private String title = "";
    private String artist = "";
    private Component album = Component.empty();
    private int width = 160;
    private boolean changed = true;
    private long shownSince;
    private Visibility visibility = Visibility.SHOW;

    private SpotifyToast(SpotifyState state) {
        set(state);
    }

    /** Shows {@code state}, replacing any toast for the previous song. */
    public static void show(ToastManager manager, SpotifyState state) {
        SpotifyToast existing = manager.getToast(SpotifyToast.class, TOKEN);
        if (existing != null) {
            existing.set(state);
        } else {
            manager.addToast(new SpotifyToast(state));
        }
    }

    private void set(SpotifyState state) {
        Font font = Minecraft.getInstance().font;
        title = SpotifyPanel.ellipsize(font, state.title(), MAX_TEXT);
        artist = SpotifyPanel.ellipsize(font, state.artist(), MAX_TEXT);
        if (state.single()) {
            album = Component.translatable("skyme.misc.spotify.single");
        } else if (!state.album().isEmpty()) {
            album = Component.translatable(
                    "skyme.misc.spotify.album", SpotifyPanel.ellipsize(font, state.album(), 140));
        } else {
            album = Component.empty();
        }
        // The width fits the widest of the three lines plus an 8 px right margin and never drops
        // below 160; for example, a widest line of 150 px gives 42 + 150 + 8 = 200.
        int text = Math.max(font.width(title), Math.max(font.width(artist), font.width(album)));
        width = Math.max(160, TEXT_X + text + 8);
        // update() sees this flag on its next call and resets shownSince there, so a re-armed
        // toast gets a fresh display window.
        changed = true;
    }

    /** The identity the manager keys this toast by. */
    public static Object tokenForTesting() {
        return TOKEN;
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long now) {
        // A changed song restarts the display timer.
        if (changed) {
            shownSince = now;
            changed = false;
        }
        double scale = manager.getNotificationDisplayTimeMultiplier();
        // The manager's multiplier stretches the window; with a scale of 2, the toast stays up for
        // 10,000 ms after the last change.
        visibility = (double) (now - shownSince) < DISPLAY_MS * scale ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public @Nullable SoundEvent getSoundEvent() {
        return null;
    }

    @Override
    public Object getToken() {
        return TOKEN;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return 40;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long now) {
        SkyMeUi.panel(graphics, 0, 0, width, 40);

        // Cover slot, drawn even when there is no cover.
        SkyMeUi.inset(graphics, 3, 3, COVER + 2, COVER + 2, SkyMeUi.SLOT);
        // The cover is drawn only when prepare succeeds; otherwise a muted note sits in the empty
        // slot.
        if (SpotifyCover.prepare(SpotifyController.cover())) {
            SpotifyCover.draw(graphics, 4, 4, COVER, SkyMeUi.SLOT);
        } else {
            SpotifyPanel.musicNote(graphics, 15, 15, SkyMeUi.TEXT_MUTED);
        }

        graphics.text(font, title, TEXT_X, 5, SkyMeUi.ACCENT, false);
        graphics.text(font, artist, TEXT_X, 16, SkyMeUi.TEXT, false);
        graphics.text(font, album, TEXT_X, 27, SkyMeUi.TEXT_MUTED, false);
    }
}
