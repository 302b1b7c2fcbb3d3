package dev.altevo.skyme.features.misc.spotify;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The Spotify panel on the pause screen: cover art, title and artist, the transport buttons, the queue
 * toggle and volume control on the right, and a seek bar with timestamps along the foot.
 */
public final class SpotifyPanel extends AbstractWidget {
    /** Widest the panel gets. */
    public static final int MAX_WIDTH = 340;
    /** Below this the transport buttons and the right-hand group no longer fit. */
    public static final int MIN_WIDTH = 236;

    /** The cover art plus padding above and below. */
    public static final int HEIGHT = 52;

    private static final int MARGIN = 4;
    /** Space kept free between the panel and other widgets. */
    private static final int GAP = 2;
    private static final int PAD = 4;

    /** Edge of the square album art. */
    private static final int COVER = 44;
    /** Where the text begins, right of the art. */
    private static final int TEXT_X = 54;

    private static final int TITLE_Y = 5;
    private static final int ARTIST_Y = 15;

    private static final int BUTTONS_Y = 25;
    /** Transport buttons are square; play is a little bigger than the rest. */
    private static final int BUTTON = 14;
    private static final int PLAY = 16;
    private static final int BUTTON_GAP = 8;

    private static final int TIME_Y = 41;
    private static final int BAR_Y = 44;
    private static final int BAR_H = 3;
    private static final int KNOB = 5;

    /** Title scroll speed in GUI pixels per second, and the pause at each end in seconds. */
    private static final double SCROLL_SPEED = 16.0;
    private static final double SCROLL_PAUSE = 1.6;

    /** Five transport buttons and the gaps between them. */
    private static final int TRANSPORT_W = 4 * BUTTON + PLAY + 4 * BUTTON_GAP;

    private static final int SPEAKER = BUTTON - 1;
    private static final int GROUP_GAP = 10;
    /** Bounds of the volume bar's width. */
    private static final int VOLUME_MIN = 30;
    private static final int VOLUME_MAX = 64;
    private static final int VOLUME_BAR_Y = 31;

    enum Button { SHUFFLE, PREVIOUS, PLAY, NEXT, REPEAT }

    private final int textW;
    /** Width of the volume bar, fit to the room left beside the transport buttons. */
    private final int volumeW;

    /** Last title drawn and when it appeared, so the scroll restarts on a new song. */
    private String marqueeTitle = "";
    private long marqueeStart;

    /** While the seek bar is held, the position it points at; shown instead of the playing position. */
    private boolean dragging;
    private long dragMs;

    private boolean volumeDragging;

    /** The queue popup paired with this panel, or null when there was no room for it. */
    @Nullable SpotifyQueuePanel queue;

    private SpotifyPanel(int x, int y, int width) {
        super(x, y, width, HEIGHT, Component.translatable("skyme.misc.spotify.panel"));
        textW = width - TEXT_X - PAD - GAP;
        // The volume bar takes what is left right of the centred transport block, within its bounds.
        int transportEnd = (textW + TRANSPORT_W) / 2;
        volumeW = Math.max(VOLUME_MIN, Math.min(VOLUME_MAX,
                textW - transportEnd - GROUP_GAP - (BUTTON + PAD + SPEAKER + 3)));
    }

    /** Where the panel sits, and where its queue popup goes, if anywhere. */
    record Placement(int x, int y, int width, SpotifyQueuePanel.@Nullable Spot queue) {}

    /**
     * Add the panel to {@code screen}, with its queue popup when there is room for one – or nothing, if
     * the panel does not fit.
     */
    static void addTo(PauseScreen screen, int screenW, int screenH) {
        List<AbstractWidget> drawn = Screens.getWidgets(screen);
        // Placed before the panel joins the list, so the overlap test never sees the panel itself.
        Placement placed = place(drawn, screenW, screenH);
        if (placed == null) {
            return;
        }

        SpotifyPanel panel = new SpotifyPanel(placed.x(), placed.y(), placed.width());
        // The panel is added before its popup. The popup starts open or closed as the controller
        // last left it.
        drawn.add(panel);
        if (placed.queue() != null) {
            SpotifyQueuePanel popup = new SpotifyQueuePanel(panel, placed.queue());
            popup.visible = SpotifyController.queueOpen();
            panel.queue = popup;
            drawn.add(popup);
        }
    }

    /**
     * Where the panel goes, or {@code null} where nothing fits. Tries the bottom-right corner first, then
     * just below the lowest widget in its column, then the top-right corner, narrowing the panel step by
     * step at each.
     */
    static @Nullable Placement place(List<AbstractWidget> drawn, int screenW, int screenH) {
        // Example: a 240-wide screen leaves 232, below MIN_WIDTH, so nothing is placed.
        int maxW = Math.min(MAX_WIDTH, screenW - 2 * MARGIN);
        if (maxW < MIN_WIDTH) {
            return null;
        }

        // Each pass takes the first width that fits, so wider panels win. Widths step by 4 from
        // maxW and may skip MIN_WIDTH: from 250 the last try is 238.
        for (int w = maxW; w >= MIN_WIDTH; w -= 4) {
            int x = screenW - MARGIN - w;
            int y = screenH - MARGIN - HEIGHT;
            if (!overlaps(drawn, x, y, w, HEIGHT)) {
                return withQueue(drawn, x, y, w, screenH, true);
            }
        }

        for (int w = maxW; w >= MIN_WIDTH; w -= 4) {
            int x = screenW - MARGIN - w;
            int bottom = 0;
            for (AbstractWidget widget : drawn) {
                // Only horizontal overlap with the panel's column (widened by GAP) counts here.
                // Height is ignored, so the panel drops below everything in that column. With
                // nothing in the column, y becomes GAP.
                if (widget.visible && widget.getX() < x + w + GAP && widget.getRight() + GAP > x) {
                    bottom = Math.max(bottom, widget.getBottom());
                }
            }
            int y = bottom + GAP;
            // The panel must end at least a pixel above the screen's bottom edge, and the spot
            // below the column may still hit other widgets.
            if (y + HEIGHT <= screenH - 1 && !overlaps(drawn, x, y, w, HEIGHT)) {
                return withQueue(drawn, x, y, w, screenH, true);
            }
        }

        for (int w = maxW; w >= MIN_WIDTH; w -= 4) {
            int x = screenW - MARGIN - w;
            if (!overlaps(drawn, x, MARGIN, w, HEIGHT)) {
                return withQueue(drawn, x, MARGIN, w, screenH, false);
            }
        }
        return null;
    }

    private static Placement withQueue(
            List<AbstractWidget> drawn, int x, int y, int w, int screenH, boolean down
    ) {
        // Tries the preferred direction first, then the opposite one. The placement may still end
        // up with no popup.
        SpotifyQueuePanel.Spot queue = SpotifyQueuePanel.place(drawn, x, y, w, HEIGHT, screenH, down);
        if (queue == null) {
            queue = SpotifyQueuePanel.place(drawn, x, y, w, HEIGHT, screenH, !down);
        }
        return new Placement(x, y, w, queue);
    }

    static boolean overlaps(List<AbstractWidget> drawn, int x, int y, int width, int height) {
        for (AbstractWidget widget : drawn) {
            if (!widget.visible) {
                continue;
            }
            // Each widget is tested against the rectangle grown by GAP on every side, so anything
            // closer than GAP counts as a collision. Hidden widgets never block.
            boolean collide = widget.getX() < x + width + GAP && widget.getRight() + GAP > x
                    && widget.getY() < y + height + GAP && widget.getBottom() + GAP > y;
            if (collide) {
                return true;
            }
        }
        return false;
    }

    /**
     * Left edge of the right-hand group – queue button, speaker and volume bar – which ends flush with
     * the text column.
     */
    private int groupX() {
        return getX() + TEXT_X + textW - (BUTTON + PAD + SPEAKER + 3 + volumeW);
    }

    private int queueButtonX() {
        return groupX();
    }

    private int speakerX() {
        return queueButtonX() + BUTTON + PAD;
    }

    private int volumeX() {
        return speakerX() + SPEAKER + 3;
    }

    private int buttonX(Button button) {
        // Centred in the text column, but moved left so the block never runs into the right-hand group.
        int start = Math.min((textW - TRANSPORT_W) / 2, groupX() - getX() - TEXT_X - GROUP_GAP - TRANSPORT_W);
        int x = getX() + TEXT_X + Math.max(0, start);
        // Layout follows the enum's declaration order, so reordering Button moves the buttons on
        // screen.
        for (Button each : Button.values()) {
            if (each == button) {
                return x;
            }
            x += (each == Button.PLAY ? PLAY : BUTTON) + BUTTON_GAP;
        }
        return x;
    }

    private int buttonY(Button button) {
        // (BUTTON - PLAY) / 2 is -1, so the bigger play button sits a pixel higher and stays
        // centred on the row.
        return getY() + BUTTONS_Y + (button == Button.PLAY ? (BUTTON - PLAY) / 2 : 0);
    }

    private static int size(Button button) {
        return button == Button.PLAY ? PLAY : BUTTON;
    }

    private @Nullable Button buttonAt(double mouseX, double mouseY) {
        for (Button button : Button.values()) {
            int x = buttonX(button);
            int y = buttonY(button);
            int size = size(button);
            // Hit boxes reach a pixel past each side of the drawn square.
            if (mouseX >= x - 1 && mouseX < x + size + 1 && mouseY >= y - 1 && mouseY < y + size + 1) {
                return button;
            }
        }
        return null;
    }

    /** The seek bar sits between the two timestamps, with a small gap either side. */
    private int barX(Font font, SpotifyState state) {
        return getX() + TEXT_X + labelWidth(font, state) + PAD;
    }

    private int barWidth(Font font, SpotifyState state) {
        // At least 10 wide, however long the timestamps get.
        return Math.max(10, textW - 2 * (labelWidth(font, state) + PAD));
    }

    private int labelWidth(Font font, SpotifyState state) {
        // Sized by the duration, not the position, so the bar does not shift as the time ticks.
        return Math.max(font.width("00:00"),
                font.width(time(state.durationMs())));
    }

    private boolean overBar(Font font, SpotifyState state, double mouseX, double mouseY) {
        int x = barX(font, state);
        int y = getY() + BAR_Y;
        return mouseX >= x - 3 && mouseX < x + barWidth(font, state) + 3
                && mouseY >= y - 4 && mouseY < y + BAR_H + 4;
    }

    private long msAt(Font font, SpotifyState state, double mouseX) {
        // The ratio is clamped to 0..1, so a drag past either end seeks to the start or the end.
        // barWidth is never below 10, so the division is never by zero.
        double ratio = (mouseX - barX(font, state)) / barWidth(font, state);
        return Math.round(Math.max(0.0, Math.min(1.0, ratio)) * (double) state.durationMs());
    }

    private static boolean enabled(Button button, SpotifyState state) {
        if (!state.hasSession()) {
            return false;
        }
        return switch (button) {
            case SHUFFLE -> state.canShuffle();
            case PREVIOUS -> state.canPrev();
            case PLAY -> state.canToggle();
            case NEXT -> state.canNext();
            case REPEAT -> state.canRepeat();
        };
    }

    /** Seeking needs a known duration to map the bar onto. */
    private static boolean seekable(SpotifyState state) {
        return state.hasSession() && state.canSeek() && state.durationMs() > 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button counts, and only while the pointer is inside the panel.
        if (!visible || !active || event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        SpotifyState state = SpotifyController.state();
        Font font = Minecraft.getInstance().font;

        // Buttons are tested before the seek bar, queue button, speaker and volume bar, in that
        // order. A click on a disabled button is still swallowed, just with no sound or action.
        Button button = buttonAt(event.x(), event.y());
        if (button != null) {
            if (enabled(button, state)) {
                playDownSound(Minecraft.getInstance().getSoundManager());
                press(button);
            }
            return true;
        }
        if (seekable(state) && overBar(font, state, event.x(), event.y())) {
            dragging = true;
            // The seek is only recorded here; it is sent on release.
            dragMs = msAt(font, state, event.x());
            return true;
        }
        if (overQueueButton(event.x(), event.y())) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            toggleQueue();
            return true;
        }
        if (overSpeaker(event.x(), event.y())) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            // Until the volume is known there is nothing to mute; open the queue instead.
            if (SpotifyController.volume().known()) {
                // Muting needs a known volume; until then the speaker opens the queue instead.
                SpotifyController.toggleMute();
            } else {
                openQueue();
            }
            return true;
        }
        if (overVolume(event.x(), event.y())) {
            if (SpotifyController.volumeChangeable()) {
                volumeDragging = true;
                SpotifyController.beginVolumeDrag(percentAt(event.x()));
            } else if (!SpotifyController.volume().known()) {
                openQueue();
            }
            return true;
        }
        // Inside but on nothing: swallowing here keeps the click from reaching widgets behind.
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // A volume drag takes priority over a seek drag.
        if (volumeDragging) {
            SpotifyController.dragVolume(percentAt(event.x()));
            return true;
        }
        if (!dragging) {
            return false;
        }
        dragMs = msAt(Minecraft.getInstance().font, SpotifyController.state(), event.x());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (volumeDragging) {
            volumeDragging = false;
            SpotifyController.endVolumeDrag(percentAt(event.x()));
            return true;
        }
        if (!dragging) {
            return false;
        }
        dragging = false;
        SpotifyState state = SpotifyController.state();
        // Re-read at the release point so the seek goes where the pointer ended, even without a
        // final drag event.
        dragMs = msAt(Minecraft.getInstance().font, state, event.x());
        // The only place a seek is sent; dragging just moves the shown position.
        SpotifyController.seek(dragMs);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || scrollY == 0 || !(overVolume(mouseX, mouseY) || overSpeaker(mouseX, mouseY))) {
            return false;
        }
        // One notch, one step.
        SpotifyController.nudgeVolume(scrollY > 0 ? 1 : -1);
        return true;
    }

    private void toggleQueue() {
        SpotifyController.toggleQueue();
        if (queue != null) {
            // Keeps the popup's visibility in step with the controller's open state.
            queue.visible = SpotifyController.queueOpen();
        }
    }

    private void openQueue() {
        if (!SpotifyController.queueOpen()) {
            toggleQueue();
        }
    }

    /** The queue button only counts when there is a queue popup to toggle. */
    private boolean overQueueButton(double mouseX, double mouseY) {
        int x = queueButtonX();
        int y = getY() + BUTTONS_Y;
        // Without a popup, the queue button's area is not a target, and the click goes on to the
        // speaker and volume checks.
        return queue != null && mouseX >= x - 1 && mouseX < x + BUTTON + 1
                && mouseY >= y - 1 && mouseY < y + BUTTON + 1;
    }

    private boolean overSpeaker(double mouseX, double mouseY) {
        int x = speakerX();
        int y = getY() + BUTTONS_Y;
        return mouseX >= x - 1 && mouseX < x + SPEAKER + 1 && mouseY >= y - 1 && mouseY < y + BUTTON + 1;
    }

    private boolean overVolume(double mouseX, double mouseY) {
        int x = volumeX();
        int y = getY() + VOLUME_BAR_Y;
        return mouseX >= x - 3 && mouseX < x + volumeW + 3 && mouseY >= y - 5 && mouseY < y + BAR_H + 5;
    }

    private int percentAt(double mouseX) {
        // Clamped to 0..100. Example: 11 px into a 44-wide bar gives 25.
        double ratio = (mouseX - volumeX()) / volumeW;
        return (int) Math.round(Math.max(0.0, Math.min(1.0, ratio)) * 100.0);
    }

    static void press(Button button) {
        switch (button) {
            case SHUFFLE -> SpotifyController.toggleShuffle();
            case PREVIOUS -> {
                SpotifyController.previous();
            }
            case PLAY -> SpotifyController.togglePlay();
            case NEXT -> SpotifyController.next();
            case REPEAT -> SpotifyController.cycleRepeat();
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float unusedTickDelta) {
        Font font = Minecraft.getInstance().font;
        SpotifyState state = SpotifyController.state();
        int x = getX();
        int y = getY();

        SpotifyQueuePanel popup = queue;
        if (popup != null && popup.visible && popup.fullWidth()) {
            // A visible full-width popup shares one background with the panel, starting at
            // whichever of the two is higher.
            SkyMeUi.panel(graphics, x, Math.min(y, popup.getY()), width, HEIGHT + popup.getHeight());
        } else {
            SkyMeUi.panel(graphics, x, y, width, HEIGHT);
        }

        // The inset frame sits a pixel outside the art on every side.
        SkyMeUi.inset(graphics, x + PAD - 1, y + PAD - 1, COVER + 2, COVER + 2, SkyMeUi.SLOT);
        if (state.hasSession() && SpotifyCover.prepare(SpotifyController.cover())) {
            SpotifyCover.draw(graphics, x + PAD, y + PAD, COVER, SkyMeUi.SLOT);
        } else {
            // A note glyph (9x9) centred where the art would be.
            musicNote(graphics, x + PAD + (COVER - 9) / 2, y + PAD + (COVER - 9) / 2, SkyMeUi.TEXT_MUTED);
        }

        int textX = x + TEXT_X;

        if (state.hasSession()) {
            // An empty title falls back to the translated unknown-title text.
            marquee(graphics, font, state.title().isEmpty()
                    ? Component.translatable("skyme.misc.spotify.unknownTitle").getString()
                    : state.title(), textX, y + TITLE_Y, SkyMeUi.TEXT);
            graphics.text(font, ellipsize(font, state.artist(), textW), textX, y + ARTIST_Y, SkyMeUi.TEXT_MUTED, false);
        } else {
            // One message per connection state, each with a hint line below it.
            String key = switch (state.connection()) {
                case OFFLINE -> "skyme.misc.spotify.connecting";
                case UNAVAILABLE -> "skyme.misc.spotify.unavailable";
                default -> "skyme.misc.spotify.noSession";
            };
            graphics.text(font, ellipsize(font, Component.translatable(key).getString(), textW),
                    textX, y + TITLE_Y, SkyMeUi.TEXT, false);
            graphics.text(font, ellipsize(font, Component.translatable(key + ".hint").getString(), textW),
                    textX, y + ARTIST_Y, SkyMeUi.TEXT_MUTED, false);
        }

        // Hover effects are off during either drag, so the drag owns the highlight.
        boolean hovered = isMouseOver(mouseX, mouseY) && !dragging && !volumeDragging;
        Button hoveredButton = hovered ? buttonAt(mouseX, mouseY) : null;
        for (Button button : Button.values()) {
            drawButton(graphics, button, state, button == hoveredButton);
        }
        if (hoveredButton != null) {
            graphics.setTooltipForNextFrame(font, tooltip(hoveredButton, state), mouseX, mouseY);
        }

        drawRightGroup(graphics, font, mouseX, mouseY, hovered);
        drawProgress(graphics, font, state, mouseX, mouseY);
    }

    private void drawButton(GuiGraphicsExtractor graphics, Button button, SpotifyState state, boolean hovered) {
        int x = buttonX(button);
        int y = buttonY(button);
        int size = size(button);
        boolean enabled = enabled(button, state);

        if (button == Button.PLAY) {
            // A filled disc built from a rounded square and a cross of fills.
            int fill = !enabled ? SkyMeUi.PANEL_BORDER
                    : hovered ? SkyMeUi.ACCENT_WARM : SkyMeUi.ACCENT;
            SkyMeUi.roundedFill(graphics, x + 1, y + 1, size - 2, size - 2, fill);
            graphics.fill(x, y + 4, x + size, y + size - 4, fill);
            graphics.fill(x + 4, y, x + size - 4, y + size, fill);
            int icon = enabled ? SkyMeUi.PANEL : SkyMeUi.TEXT_MUTED;
            if (state.playing()) {
                Icons.drawCentred(graphics, Icons.PAUSE, x, y, size, size, 0.0f, 0.0f, icon);
            } else {
                // Nudged right: a triangle looks off-centre when its box is centred.
                Icons.drawCentred(graphics, Icons.PLAY, x, y, size, size, 0.75f, 0.0f, icon);
            }
            return;
        }

        if (hovered && enabled) {
            SkyMeUi.roundedFill(graphics, x, y, size, size, SkyMeUi.HOVER);
        }
        boolean on = switch (button) {
            // A null shuffle or repeat counts as off.
            case SHUFFLE -> Boolean.TRUE.equals(state.shuffle());
            case REPEAT -> state.repeat() != null && state.repeat() != SpotifyState.Repeat.NONE;
            default -> false;
        };
        int colour = !enabled ? SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 144)
                : on ? SkyMeUi.ACCENT : SkyMeUi.TEXT;
        boolean[][] glyph = switch (button) {
            case SHUFFLE -> Icons.SHUFFLE;
            case PREVIOUS -> Icons.PREVIOUS;
            case NEXT -> Icons.NEXT;
            // Repeat shows the "1" variant only for TRACK.
            case REPEAT -> state.repeat() == SpotifyState.Repeat.TRACK ? Icons.REPEAT_ONE : Icons.REPEAT;
            case PLAY -> Icons.PLAY;
        };
        // An active mode's glyph is lifted a pixel to make room for the dot underneath.
        Icons.drawCentred(graphics, glyph, x, y, size, size, 0.0f, on ? -1.0f : 0.0f, colour);

        if (on && enabled) {
            // A dot under an active mode.
            graphics.fill(x + size / 2 - 1, y + size - 2, x + size / 2 + 1, y + size - 1, SkyMeUi.ACCENT);
        }
    }

    /** The queue toggle and the volume control, on the transport row's right. */
    private void drawRightGroup(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, boolean hovered) {
        int y = getY() + BUTTONS_Y;

        if (queue != null) {
            int qx = queueButtonX();
            boolean open = queue.visible;
            boolean qHovered = hovered && overQueueButton(mouseX, mouseY);
            if (qHovered) {
                SkyMeUi.roundedFill(graphics, qx, y, BUTTON, BUTTON, SkyMeUi.HOVER);
            }
            Icons.drawCentred(graphics, Icons.QUEUE, qx, y, BUTTON, BUTTON, 0.0f, open ? -1.0f : 0.0f,
                    open ? SkyMeUi.ACCENT : SkyMeUi.TEXT);
            if (open) {
                graphics.fill(qx + BUTTON / 2 - 1, y + BUTTON - 2, qx + BUTTON / 2 + 1, y + BUTTON - 1, SkyMeUi.ACCENT);
            }
            if (qHovered) {
                graphics.setTooltipForNextFrame(font,
                        Component.translatable(open ? "skyme.misc.spotify.queue.hide" : "skyme.misc.spotify.queue.show"),
                        mouseX, mouseY);
            }
        }

        SpotifyController.Volume volume = SpotifyController.volume();
        boolean volumeChangeable = SpotifyController.volumeChangeable();

        int speakerX = speakerX();
        boolean onSpeaker = hovered && overSpeaker(mouseX, mouseY);
        if (onSpeaker) {
            SkyMeUi.roundedFill(graphics, speakerX, y, SPEAKER, BUTTON, SkyMeUi.HOVER);
        }
        // An unknown volume shows the loudest speaker. Otherwise below 34 shows low, below 67 mid,
        // and above that high.
        Icons.drawCentred(graphics, !volume.known()
                ? Icons.SPEAKER_HIGH : volume.muted() ? Icons.SPEAKER_MUTED
                : volume.percent() < 34 ? Icons.SPEAKER_LOW
                : volume.percent() < 67 ? Icons.SPEAKER_MID : Icons.SPEAKER_HIGH,
                speakerX, y, SPEAKER, BUTTON, 0.0f, 0.0f,
                !volumeChangeable ? SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 144)
                : volume.muted() ? SkyMeUi.TEXT_MUTED : SkyMeUi.TEXT);
        if (onSpeaker) {
            graphics.setTooltipForNextFrame(font, speakerTooltip(volume), mouseX, mouseY);
        }

        int x = volumeX();
        int barY = getY() + VOLUME_BAR_Y;
        SkyMeUi.roundedFill(graphics, x, barY, volumeW, BAR_H, SkyMeUi.SLOT);

        if (!volume.known()) {
            // An empty track with no fill or knob: there is no level to show yet.
            if (hovered && overVolume(mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(font, speakerTooltip(volume), mouseX, mouseY);
            }
            return;
        }

        boolean onVolume = volumeDragging || (volumeChangeable && hovered && overVolume(mouseX, mouseY));
        // Example: 50 % of a 44-wide bar fills 22 pixels. A fill of 0 or 1 draws only the knob.
        int filled = Math.round(volume.percent() / 100.0f * volumeW);
        int fillColour = !volumeChangeable ? SkyMeUi.TEXT_MUTED
                : onVolume ? SkyMeUi.ACCENT_WARM : SkyMeUi.ACCENT;
        // The first column is a pixel shorter at each end, rounding the left edge.
        if (filled > 1) {
            graphics.fill(x, barY + 1, x + 1, barY + BAR_H - 1, fillColour);
            graphics.fill(x + 1, barY, x + filled, barY + BAR_H, fillColour);
        }

        // The knob, a pixel taller than the track at each side.
        SkyMeUi.roundedFill(graphics, x + filled - KNOB / 2, barY - 1, KNOB, KNOB,
                !volumeChangeable ? SkyMeUi.TEXT_MUTED
                        : onVolume ? SkyMeUi.ACCENT_WARM : SkyMeUi.TEXT);

        if (onVolume || (hovered && overVolume(mouseX, mouseY))) {
            graphics.setTooltipForNextFrame(font,
                    !volumeChangeable ? speakerTooltip(volume)
                            : Component.translatable("skyme.misc.spotify.volume", volume.percent()),
                    mouseX, mouseY);
        }
    }

    /** Why the volume cannot be changed, if it cannot; otherwise what clicking the speaker does. */
    private static Component speakerTooltip(SpotifyController.Volume volume) {
        // The checks run in a set order: not allowed, then unknown volume, no device, fixed
        // volume, and premium needed. Only the first reason that applies is shown.
        SpotifyRemote remote = SpotifyController.remote();
        if (remote.notAllowed()) {
            return Component.translatable("skyme.misc.spotify.volume.notAllowed");
        }
        if (!volume.known()) {
            return Component.translatable("skyme.misc.spotify.volume.connect");
        }
        if (remote.noDevice()) {
            return Component.translatable("skyme.misc.spotify.volume.noDevice");
        }
        if (!remote.supportsVolume()) {
            return Component.translatable("skyme.misc.spotify.volume.fixed");
        }
        if (remote.premiumNeeded()) {
            return Component.translatable("skyme.misc.spotify.volume.premium");
        }
        return volume.muted()
                ? Component.translatable("skyme.misc.spotify.unmute", SpotifyController.unmuteVolume())
                : Component.translatable("skyme.misc.spotify.mute");
    }

    private void drawProgress(GuiGraphicsExtractor graphics, Font font, SpotifyState state, int mouseX, int mouseY) {
        int x = getX() + TEXT_X;
        int y = getY() + TIME_Y;
        boolean durationKnown = state.hasSession() && state.durationMs() > 0;
        // While dragging, the time shown is the dragged point, not the playing position.
        long ms = dragging ? dragMs : state.positionAt(System.nanoTime());
        String current = durationKnown ? time(ms) : "--:--";
        String total = durationKnown ? time(state.durationMs()) : "--:--";

        graphics.text(font, current, x, y, SkyMeUi.TEXT_MUTED, false);
        // Right-aligned to the end of the text column.
        graphics.text(font, total, x + textW - font.width(total), y, SkyMeUi.TEXT_MUTED, false);

        int barX = barX(font, state);
        int barWidth = barWidth(font, state);
        int barY = getY() + BAR_Y;
        SkyMeUi.roundedFill(graphics, barX, barY, barWidth, BAR_H, SkyMeUi.SLOT);

        if (!durationKnown) {
            return;
        }
        double ratio = Math.max(0.0, Math.min(1.0, (double) ms / state.durationMs()));
        // Snapped to whole physical pixels, so the fill and knob move smoothly without blurring.
        double scale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        // Example: a ratio of 0.3337 on a 100-wide bar at GUI scale 2 rounds 66.74 to 67 physical
        // pixels, so the fill is 33.5 GUI pixels wide.
        float filled = (float) (Math.round(ratio * barWidth * scale) / scale);

        boolean onBar = dragging || (seekable(state) && isMouseOver(mouseX, mouseY)
                && overBar(font, state, mouseX, mouseY));
        int colour = onBar ? SkyMeUi.ACCENT_WARM : SkyMeUi.ACCENT;
        // Rounded left edge as on the volume bar; the rest is one column scaled to the fractional width.
        if (filled > 1.0f) {
            graphics.fill(barX, barY + 1, barX + 1, barY + BAR_H - 1, colour);
            graphics.pose().pushMatrix();
            graphics.pose().translate(barX + 1, barY);
            // A single column stretched to filled - 1 gives the fill a fractional width, which
            // whole-pixel fills could not.
            graphics.pose().scale(filled - 1.0f, 1.0f);
            graphics.fill(0, 0, 1, BAR_H, colour);
            graphics.pose().popMatrix();
        }

        // Centres the knob on the end of the fill, snapped the same way so the knob and fill stay
        // aligned.
        float knobX = (float) (Math.round((barX + filled - KNOB / 2.0) * scale) / scale);
        graphics.pose().pushMatrix();
        graphics.pose().translate(knobX, barY - 1);
        SkyMeUi.roundedFill(graphics, 0, 0, KNOB, KNOB, seekable(state)
                ? (onBar ? SkyMeUi.ACCENT_WARM : SkyMeUi.TEXT) : SkyMeUi.TEXT_MUTED);
        graphics.pose().popMatrix();
    }

    /**
     * Draws the title, scrolling it back and forth when it is wider than the text column; the scroll
     * restarts whenever the title changes.
     */
    private void marquee(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int colour) {
        // The scroll clock restarts only when the title text changes, not on every frame.
        if (!text.equals(marqueeTitle)) {
            marqueeTitle = text;
            marqueeStart = Util.getMillis();
        }
        int overflow = font.width(text) - textW;
        if (overflow <= 0) {
            graphics.text(font, text, x, y, colour, false);
            return;
        }

        double elapsed = (Util.getMillis() - marqueeStart) / 1000.0;
        double shift = marqueeOffset(overflow, elapsed);

        // Snapped to whole physical pixels: text drawn at a fractional coordinate blurs.
        double scale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        float offset = (float) (Math.round(shift * scale) / scale);

        // Clips to the text column so the scrolled title never runs into the right-hand side of
        // the panel.
        graphics.enableScissor(x, y - 1, x + textW, y + font.lineHeight);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x - offset, y);
        graphics.text(font, text, 0, 0, colour, false);
        graphics.pose().popMatrix();
        graphics.disableScissor();
    }

    /**
     * The scroll offset after {@code seconds}: hold at the start, scroll out, hold at the far end, and
     * scroll back – repeating with a period of {@code 2 * (SCROLL_PAUSE + overflow / SCROLL_SPEED)}.
     */
    public static double marqueeOffset(int overflow, double seconds) {
        // Example: an overflow of 32 scrolls for 2 s, so the period is 7.2 s. At 2.6 s the offset
        // is 16, from 3.6 to 5.2 s it holds at 32, and at 6.2 s it is back to 16. A negative
        // elapsed time gives a negative phase and holds at 0.
        double scrollSeconds = overflow / SCROLL_SPEED;
        double period = 2.0 * (SCROLL_PAUSE + scrollSeconds);
        double phase = seconds % period;
        if (phase < SCROLL_PAUSE) {
            return 0;
        }
        if (phase < SCROLL_PAUSE + scrollSeconds) {
            return (phase - SCROLL_PAUSE) * SCROLL_SPEED;
        }
        if (phase < 2 * SCROLL_PAUSE + scrollSeconds) {
            return overflow;
        }
        return overflow - (phase - 2 * SCROLL_PAUSE - scrollSeconds) * SCROLL_SPEED;
    }

    private static Component tooltip(Button button, SpotifyState state) {
        return switch (button) {
            case SHUFFLE -> Component.translatable(Boolean.TRUE.equals(state.shuffle())
                    ? "skyme.misc.spotify.shuffle.on" : "skyme.misc.spotify.shuffle.off");
            case PREVIOUS -> Component.translatable("skyme.misc.spotify.previous");
            case PLAY -> Component.translatable(state.playing()
                    ? "skyme.misc.spotify.pause" : "skyme.misc.spotify.play");
            case NEXT -> Component.translatable("skyme.misc.spotify.next");
            case REPEAT -> Component.translatable(switch (state.repeat() == null
                    ? SpotifyState.Repeat.NONE : state.repeat()) {
                case NONE -> "skyme.misc.spotify.repeat.off";
                case TRACK -> "skyme.misc.spotify.repeat.one";
                case LIST -> "skyme.misc.spotify.repeat.all";
            });
        };
    }

    /** Minutes and seconds, with hours in front only when there are any. */
    public static String time(long ms) {
        // Negative times show as zero. Example: 3,725,000 ms gives "1:02:05" and 65,000 ms gives
        // "01:05"; below an hour, minutes are not wrapped.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The text cut to {@code maxWidth} with a trailing ellipsis. */
    static String ellipsize(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "\u2026";
        // Room is kept for the ellipsis. If maxWidth is narrower than the ellipsis, only the
        // ellipsis is left. Trailing spaces are removed so the ellipsis follows the last
        // character.
        String cut = font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis)));
        return cut.stripTrailing() + ellipsis;
    }

    /**
     * The panel's glyphs, drawn from bitmaps rather than text so they look the same whatever font or
     * resource pack is active. X = set, . = empty.
     */
    static final class Icons {
        static final boolean[][] PLAY = mask(
                "X....",
                "XX...",
                "XXX..",
                "XXXX.",
                "XXX..",
                "XX...",
                "X....");
        static final boolean[][] PAUSE = mask(
                "XX.XX",
                "XX.XX",
                "XX.XX",
                "XX.XX",
                "XX.XX",
                "XX.XX",
                "XX.XX");
        static final boolean[][] NEXT = mask(
                "X...X",
                "XX..X",
                "XXX.X",
                "XXXXX",
                "XXX.X",
                "XX..X",
                "X...X");
        static final boolean[][] PREVIOUS = mask(
                "X...X",
                "X..XX",
                "X.XXX",
                "XXXXX",
                "X.XXX",
                "X..XX",
                "X...X");
        static final boolean[][] SHUFFLE = mask(
                "........X.",
                "XX....XXXX",
                "..X..X..X.",
                "...XX.....",
                "...XX.....",
                "..X..X..X.",
                "XX....XXXX",
                "........X.");
        static final boolean[][] REPEAT = mask(
                "........X..",
                ".XXXXXXXXX.",
                "X.......X..",
                "X..........",
                "X.........X",
                "..........X",
                "..X.......X",
                ".XXXXXXXXX.",
                "..X........");
        /** The repeat loop with a "1" inside. */
        static final boolean[][] REPEAT_ONE = mask(
                "........X..",
                ".XXXXXXXXX.",
                "X....X..X..",
                "X...XX.....",
                "X....X....X",
                ".....X....X",
                "..X.XXX...X",
                ".XXXXXXXXX.",
                "..X........");
        static final boolean[][] QUEUE = mask(
                "XXXXXXXXX",
                ".........",
                "XXXXXXXXX",
                ".........",
                "XXXXX.X..",
                ".......X.",
                "XXXXX.X..");
        static final boolean[][] SPEAKER_MUTED = mask(
                "...X.......",
                "..XX.X...X.",
                "XXXX..X.X..",
                "XXXX...X...",
                "XXXX..X.X..",
                "..XX.X...X.",
                "...X.......");
        static final boolean[][] SPEAKER_LOW = mask(
                "...X.......",
                "..XX.X.....",
                "XXXX..X....",
                "XXXX..X....",
                "XXXX..X....",
                "..XX.X.....",
                "...X.......");
        static final boolean[][] SPEAKER_MID = mask(
                "...X...X...",
                "..XX.X..X..",
                "XXXX..X.X..",
                "XXXX..X.X..",
                "XXXX..X.X..",
                "..XX.X..X..",
                "...X...X...");
        static final boolean[][] SPEAKER_HIGH = mask(
                "...X...X.X.",
                "..XX.X..X.X",
                "XXXX..X.X.X",
                "XXXX..X.X.X",
                "XXXX..X.X.X",
                "..XX.X..X.X",
                "...X...X.X.");

        static final boolean[][] NOTE = mask(
                "...XXXXXX",
                "...XXXXXX",
                "...X....X",
                "...X....X",
                "...X....X",
                ".XXX..XXX",
                "XXXX.XXXX",
                "XXXX.XXXX",
                ".XX...XX.");

        private Icons() {}

        private static boolean[][] mask(String... rows) {
            boolean[][] mask = new boolean[rows.length][];
            for (int y = 0; y < rows.length; y++) {
                mask[y] = new boolean[rows[y].length()];
                for (int x = 0; x < rows[y].length(); x++) {
                    mask[y][x] = rows[y].charAt(x) == 'X';
                }
            }
            return mask;
        }

        /** {@code dx}/{@code dy} nudge the glyph off the box's centre. */
        static void drawCentred(GuiGraphicsExtractor graphics, boolean[][] mask, int x, int y, int width, int height, float dx, float dy, int colour) {
            // Snapped to whole physical pixels so every cell lands on a pixel edge.
            double scale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
            // Centring uses the first row's length as the glyph's width, so every row of a glyph
            // must be that long. An empty mask would throw here.
            float placeX = (float) (Math.round((x + (width - mask[0].length) / 2.0 + dx) * scale) / scale);
            float placeY = (float) (Math.round((y + (height - mask.length) / 2.0 + dy) * scale) / scale);
            graphics.pose().pushMatrix();
            graphics.pose().translate(placeX, placeY);
            draw(graphics, mask, 0, 0, colour);
            graphics.pose().popMatrix();
        }

        /** Runs of set cells in a row, one fill each. */
        static void draw(GuiGraphicsExtractor graphics, boolean[][] mask, int x, int y, int colour) {
            for (int row = 0; row < mask.length; row++) {
                int column = 0;
                while (column < mask[row].length) {
                    if (!mask[row][column]) {
                        column++;
                        continue;
                    }
                    int start = column;
                    // Merges each run of set cells into one fill, so a solid row costs one fill,
                    // not one per cell.
                    while (column < mask[row].length && mask[row][column]) {
                        column++;
                    }
                    graphics.fill(x + start, y + row, x + column, y + row + 1, colour);
                }
            }
        }
    }

    static void musicNote(GuiGraphicsExtractor graphics, int x, int y, int colour) {
        Icons.draw(graphics, Icons.NOTE, x, y, colour);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        SpotifyState state = SpotifyController.state();
        output.add(NarratedElementType.TITLE, state.hasSession()
                ? Component.translatable("skyme.misc.spotify.narration", state.title(), state.artist())
                : Component.translatable("skyme.misc.spotify.noSession"));
    }

    /** Testing seam: where each transport button is, so a test can click it for real. */
    public int[] buttonCentreForTesting(String name) {
        // The name must match a Button constant exactly; any other name throws
        // IllegalArgumentException.
        Button button = Button.valueOf(name);
        return new int[] {buttonX(button) + size(button) / 2, buttonY(button) + size(button) / 2};
    }

    /** Testing seam: the volume track at {@code fraction}. */
    public int[] volumePointForTesting(double fraction) {
        return new int[] {volumeX() + (int) Math.round(fraction * volumeW), getY() + VOLUME_BAR_Y + BAR_H / 2};
    }

    /** Testing seam: the speaker's centre. */
    public int[] speakerCentreForTesting() {
        return new int[] {speakerX() + SPEAKER / 2, getY() + BUTTONS_Y + BUTTON / 2};
    }

    /** Testing seam: the queue button's centre. */
    public int[] queueButtonCentreForTesting() {
        return new int[] {queueButtonX() + BUTTON / 2, getY() + BUTTONS_Y + BUTTON / 2};
    }

    /** Testing seam: the queue popup. */
    public @Nullable SpotifyQueuePanel queueForTesting() {
        return queue;
    }

    /** Testing seam: the seek bar at {@code fraction}. */
    public int[] barPointForTesting(double fraction) {
        Font font = Minecraft.getInstance().font;
        SpotifyState state = SpotifyController.state();
        return new int[] {barX(font, state) + (int) Math.round(fraction * barWidth(font, state)), getY() + BAR_Y + BAR_H / 2};
    }
}
