package dev.altevo.skyme.features.misc.spotify;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

import org.jspecify.annotations.Nullable;

/**
 * Spotify Controller: the pause-menu panel that mirrors and drives the current
 * media session. Controls are optimistic: after a command is sent we keep
 * showing what we asked for during a grace window, so the panel doesn't
 * flicker back to the old state.
 *
 * <p>Source and transport are split: the {@link SpotifySource} supplies the
 * session state and playback commands, and the {@link SpotifyRemote} handles
 * the account connection, volume and queue.
 */
public final class SpotifyController {
    /** How long a clicked action overrides the state readings. */
    private static final long OPTIMISTIC_MS = 1_500;

    /** Hard cap on holding a dragged-to seek position. */
    private static final long SEEK_HOLD_MS = 8_000;

    /**
     * Once a playing track change is seen, the pop-up waits at most this long
     * for the new cover before showing anyway.
     */
    private static final long POPUP_COVER_WAIT_MS = 700;

    /** A cover that changed this shortly before the track did is taken as the new track's art. */
    private static final long COVER_BEFORE_SONG_MS = 1_000;

    /** A pending pop-up is dropped if the track doesn't start playing within this time. */
    private static final long POPUP_PLAY_WAIT_MS = 10_000;

    /**
     * A missing os.name reads as "", which counts as not Windows.
     */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    /** A GameTest client never launches the helper; tests inject their own source instead. */
    private static final boolean GAME_TEST = System.getProperty("fabric.client.gametest") != null;

    private static SpotifySource source = new SmtcHelper();
    private static SpotifyRemote remote = new SpotifyWeb();

    /** Unit tests inject a source with no helper process behind it. */
    private static boolean testSource;

    private static final long VOLUME_HOLD_MS = 2_500;
    private static final long VOLUME_SEND_MS = 200;

    /** Used when neither a heard level nor a valid configured level is available. */
    private static final int DEFAULT_UNMUTE = 50;

    /** A scroll click, in percentage points. Twenty steps from silence to full. */
    private static final int VOLUME_STEP = 5;

    /**
     * -1 means no optimistic level is held.
     */
    private static int wantedVolume = -1;
    private static long wantedVolumeUntil;

    /** Set for the whole drag, including the frames before the first drag event. */
    private static boolean volumeDragging;
    private static int dragVolume;

    /** Level when the drag began (-1 while that wasn't known, or it was silence). */
    private static int dragStartVolume = -1;

    private static long volumeSentAt;
    private static int volumeSent = -1;

    /** Last real audible level on the device, for restoring after mute. -1 until known. */
    private static int lastAudible = -1;

    private static SpotifyState.@Nullable Status wantedStatus;
    private static long wantedStatusUntil;
    private static long wantedStatusPosition;
    private static long wantedStatusNanos;

    private static @Nullable Boolean wantedShuffle;
    private static long wantedShuffleUntil;

    private static SpotifyState.@Nullable Repeat wantedRepeat;
    private static long wantedRepeatUntil;

    /** Held seek target and track, or -1 when not holding. */
    private static long seekTarget = -1;
    private static long seekAtNanos;
    private static long seekStartedAt;

    /** Source position timestamp when the seek was sent, to detect the first fresh read. */
    private static long seekUpdatedMillis;

    private static String seekTrack = "";

    /**
     * Song pop-up change detector, driven by track changes. The first observed
     * track is only a baseline, so logging in doesn't pop.
     */
    private static boolean trackKnown;
    private static String lastTrack = "";

    /** Track whose pop-up is waiting on cover art, or "" when nothing is pending. */
    private static String pendingTrack = "";
    private static long pendingSince;

    /** Cover version when the pending change was noticed, and whether that cover already fit. */
    private static int pendingCoverVersion;
    private static boolean pendingCoverReady;

    /** Last seen cover version and when it changed. */
    private static int seenCoverVersion = Integer.MIN_VALUE;
    private static long coverChangedAt;

    private SpotifyController() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((screen, screens, width, height) -> {
            // A panel failure is logged, and the pause screen still opens without it.
            try {
                if (screens instanceof PauseScreen pause && pause.showsPauseMenu() && panelEnabled()) {
                    SpotifyPanel.addTo(pause, width, height);
                }
            } catch (RuntimeException exception) {
                SkyMe.LOGGER.error("[SkyMe] Spotify Controller: couldn't add the panel", exception);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(SpotifyController::tick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Both are shut down when the client stops.
            source.shutdown();
            remote.shutdown();
        });
    }

    public static SpotifyConfig config() {
        SkyMeConfig config = SkyMeConfigManager.get();
        // Any missing config section yields a fresh default object rather than null.
        if (config == null || config.misc == null || config.misc.spotify == null) return new SpotifyConfig();
        return config.misc.spotify;
    }

    /** The helper is Windows-only, and a GameTest client never launches it. */
    public static boolean supported() {
        // An injected test source enables the feature regardless of platform.
        return testSource || (WINDOWS && !GAME_TEST);
    }

    static boolean panelEnabled() {
        return supported() && config().panel;
    }

    private static boolean panelOpen(Minecraft client) {
        return client.gui.screen() instanceof PauseScreen pause && pause.showsPauseMenu() && panelEnabled();
    }

    /**
     * Poll the source while something consumes it — the panel when it is
     * shown, or the pop-up otherwise.
     */
    private static void tick(Minecraft client) {
        // A failure is logged and that tick is skipped, so one bad poll doesn't throw out of the
        // client tick event.
        try {
            if (!supported()) return;
            boolean watch = panelOpen(client);
            boolean popup = config().songPopup;
            source.tick(watch || popup, watch);
            SpotifyConfig config = config();
            remote.tick(config.clientId, watch, watch && config.queueOpen, source.state().trackKey());
            watchVolume(config);
            watchTrack(client, popup);
        } catch (RuntimeException exception) {
            SkyMe.LOGGER.error("[SkyMe] Spotify Controller tick failed", exception);
        }
    }

    /** What the panel renders: source readings with any unconfirmed action held over. */
    public static SpotifyState state() {
        SpotifyState raw = source.state();
        if (!raw.hasSession()) {
            // Without a session, all held actions are discarded so none can carry over onto the
            // next session.
            clearWanted();
            return raw;
        }
        SpotifyState result = raw;
        long now = System.currentTimeMillis();

        if (wantedStatus != null) {
            // The held value is dropped as soon as the source agrees or the window lapses, so a
            // later real change made elsewhere is never overridden. Shuffle and repeat below
            // follow the same rule.
            if (now <= wantedStatusUntil && result.status() != wantedStatus) {
                result = result.withStatus(wantedStatus, wantedStatusPosition, wantedStatusNanos);
            } else {
                wantedStatus = null;
            }
        }
        if (wantedShuffle != null) {
            if (now <= wantedShuffleUntil && !wantedShuffle.equals(result.shuffle())) {
                result = result.withShuffle(wantedShuffle);
            } else {
                wantedShuffle = null;
            }
        }
        if (wantedRepeat != null) {
            if (now <= wantedRepeatUntil && result.repeat() != wantedRepeat) {
                result = result.withRepeat(wantedRepeat);
            } else {
                wantedRepeat = null;
            }
        }
        if (seekTarget >= 0) {
            boolean sameTrack = result.trackKey().equals(seekTrack);
            long nowNanos = System.nanoTime();
            long elapsed = (nowNanos - seekAtNanos) / 1_000_000;
            // The prediction advances with elapsed time only while playing. When paused it stays
            // at the target.
            long predicted = seekTarget + (result.playing() ? elapsed : 0);
            // A reading counts as fresh only once the source timestamp has moved past the one
            // captured at send time. It must then land within 3 s of where the seek should be by
            // now, or the seek must be over 1.5 s old. Example: a seek to 60 000 while playing
            // predicts 60 500 after 500 ms. A fresh 61 000 releases the hold, but a fresh 10 000
            // keeps it until the 1.5 s mark.
            boolean fresh = result.updatedMillis() != seekUpdatedMillis
                    && (Math.abs(result.positionAt(nowNanos) - predicted) < 3_000 || now - seekStartedAt > 1_500);
            // The hold ends when the track changes, a fresh reading arrives, or SEEK_HOLD_MS
            // passes, whichever comes first.
            if (!sameTrack || fresh || now - seekStartedAt > SEEK_HOLD_MS) {
                seekTarget = -1;
            } else {
                // The position is anchored at the send time, so the panel keeps counting on from
                // the target rather than from the stale reading.
                result = result.withPosition(seekTarget, seekAtNanos);
            }
        }
        return result;
    }

    public static SpotifyCover.@Nullable Image cover() {
        return source.cover();
    }

    private static void clearWanted() {
        wantedStatus = null;
        wantedShuffle = null;
        wantedRepeat = null;
        seekTarget = -1;
    }

    public static void togglePlay() {
        SpotifyState shown = state();
        if (!shown.hasSession() || !shown.canToggle()) return;
        source.send("toggle");
        // The wanted status is the opposite of what is shown, including any held value, so quick
        // repeated clicks alternate.
        wantedStatus = shown.playing() ? SpotifyState.Status.PAUSED : SpotifyState.Status.PLAYING;
        wantedStatusUntil = System.currentTimeMillis() + OPTIMISTIC_MS;
        wantedStatusNanos = System.nanoTime();
        // The position is frozen at the click, so a pause shows where it was clicked even before
        // the source confirms.
        wantedStatusPosition = shown.positionAt(wantedStatusNanos);
    }

    public static void next() {
        SpotifyState shown = state();
        if (shown.hasSession() && shown.canNext()) source.send("next");
    }

    public static void previous() {
        SpotifyState shown = state();
        if (shown.hasSession() && shown.canPrev()) source.send("prev");
    }

    public static void toggleShuffle() {
        SpotifyState shown = state();
        if (!shown.hasSession() || !shown.canShuffle()) return;
        // An unknown (null) shuffle counts as off, so the first click turns it on.
        boolean wanted = !Boolean.TRUE.equals(shown.shuffle());
        source.send("shuffle " + (wanted ? 1 : 0));
        wantedShuffle = wanted;
        wantedShuffleUntil = System.currentTimeMillis() + OPTIMISTIC_MS;
    }

    public static void cycleRepeat() {
        SpotifyState shown = state();
        if (!shown.hasSession() || !shown.canRepeat()) return;
        // An unknown repeat counts as NONE. The mode is sent by ordinal, so the enum order is the
        // value the source receives.
        SpotifyState.Repeat wanted = (shown.repeat() == null ? SpotifyState.Repeat.NONE : shown.repeat()).next();
        source.send("repeat " + wanted.ordinal());
        wantedRepeat = wanted;
        wantedRepeatUntil = System.currentTimeMillis() + OPTIMISTIC_MS;
    }

    public static void seek(long millis) {
        SpotifyState shown = state();
        // No seek without a positive duration. The target is clamped to 0..duration, e.g. -500
        // becomes 0.
        if (!shown.hasSession() || !shown.canSeek() || shown.durationMs() <= 0) return;
        long clamped = Math.max(0, Math.min(shown.durationMs(), millis));
        source.send("seek " + clamped);
        seekTarget = clamped;
        seekAtNanos = System.nanoTime();
        seekStartedAt = System.currentTimeMillis();
        seekTrack = shown.trackKey();
        // This is taken from the raw source reading, because `fresh` in state() compares against
        // that same raw timestamp.
        seekUpdatedMillis = source.state().updatedMillis();
    }

    /**
     * The volume readout. {@code known} is false when the remote reports no
     * level; the percent is whatever should be shown right now (held drag
     * value, else optimistic, else confirmed).
     */
    public record Volume(boolean known, int percent) {
        /** Silent on purpose, but distinct from a level that can't be reported. */
        public boolean muted() {
            return known && percent == 0;
        }
    }

    /** The transport behind volume, queue and the account connection. */
    public static SpotifyRemote remote() {
        return remote;
    }

    /** What the slider renders: drag value, else optimistic, else confirmed. */
    public static Volume volume() {
        int api = remote.volume();
        // With no level reported, any optimistic level is cleared too, so a stale one can't
        // reappear when reporting resumes.
        if (api < 0) {
            wantedVolume = -1;
            return new Volume(false, 0);
        }
        if (volumeDragging) return new Volume(true, dragVolume);
        int shown = api;
        if (wantedVolume >= 0) {
            // A reading within 1 point of the wanted level counts as confirmed, and the hold ends.
            if (System.currentTimeMillis() <= wantedVolumeUntil && Math.abs(api - wantedVolume) > 1) {
                shown = wantedVolume;
            } else {
                wantedVolume = -1;
            }
        }
        return new Volume(true, shown);
    }

    /** Whether the volume is known and can be set on a device right now. */
    public static boolean volumeChangeable() {
        return volume().known() && remote.supportsVolume() && !remote.noDevice();
    }

    /** Level to restore on unmute: the last audible level, else the configured one, else the default. */
    public static int unmuteVolume() {
        if (lastAudible > 0) return lastAudible;
        int configured = config().unmuteVolume;
        // A configured level outside 1..100, e.g. 0 or 150, falls back to DEFAULT_UNMUTE.
        return configured >= 1 && configured <= 100 ? configured : DEFAULT_UNMUTE;
    }

    /** Silenced means set to zero, and pressing again comes back to where it was. */
    public static void toggleMute() {
        if (!volumeChangeable()) return;
        Volume shown = volume();
        if (shown.muted()) {
            applyVolume(unmuteVolume());
        } else {
            // Remembered before sending 0, so the next toggle returns to this level.
            remember(shown.percent());
            applyVolume(0);
        }
    }

    public static void beginVolumeDrag(int percent) {
        if (!volumeChangeable()) return;
        Volume shown = volume();
        // A start at 0 is stored as -1, so dragging up from silence never records 0 as the restore
        // point.
        dragStartVolume = shown.percent() > 0 ? shown.percent() : -1;
        volumeDragging = true;
        dragVolume(percent);
    }

    public static void dragVolume(int percent) {
        if (!volumeDragging) return;
        dragVolume = clampVolume(percent);
        long now = System.currentTimeMillis();
        // Sends are throttled to one per VOLUME_SEND_MS and skipped when unchanged. endVolumeDrag
        // always sends the final level.
        if (dragVolume != volumeSent && now - volumeSentAt >= VOLUME_SEND_MS) {
            send(dragVolume, now);
        }
    }

    public static void endVolumeDrag(int percent) {
        if (!volumeDragging) return;
        volumeDragging = false;
        int landed = clampVolume(percent);

        // All the way down is a mute: remember the level the drag started
        // from. With no known start, the mute button's memory is left alone.
        if (landed == 0 && dragStartVolume > 0) {
            remember(dragStartVolume);
        }
        dragStartVolume = -1;
        applyVolume(landed);
    }

    /** One scroll click per step of VOLUME_STEP percentage points. */
    public static void nudgeVolume(int clicks) {
        if (!volumeChangeable() || clicks == 0) return;
        int base = volume().percent();
        // Example: base 47 with -10 clicks gives -3, clamped to 0 (a mute). With +3 clicks it
        // gives 62.
        int wanted = clampVolume(base + clicks * VOLUME_STEP);

        // Same capture rule as dragging: reaching zero is a mute.
        if (wanted == 0 && base > 0) remember(base);
        applyVolume(wanted);
    }

    public static boolean volumeDragging() {
        return volumeDragging;
    }

    /** The level is sent now, and is shown for a moment until confirmed. */
    private static void applyVolume(int percent) {
        int clamped = clampVolume(percent);
        send(clamped, System.currentTimeMillis());
        wantedVolume = clamped;
        wantedVolumeUntil = System.currentTimeMillis() + VOLUME_HOLD_MS;
    }

    private static void send(int percent, long now) {
        remote.setVolume(percent);
        volumeSent = percent;
        volumeSentAt = now;
    }

    /** Persist the restore point. A real level only; idempotent. */
    private static void remember(int percent) {
        if (percent <= 0) return;
        lastAudible = percent;
        SpotifyConfig config = config();
        // The config is saved only when the stored level actually changes, so repeated calls don't
        // rewrite the file.
        if (config.unmuteVolume != percent) {
            config.unmuteVolume = percent;
            SkyMeConfigManager.save();
        }
    }

    /** Track the device level while no drag or sent level of ours is in flight. */
    private static void watchVolume(SpotifyConfig config) {
        int api = remote.volume();
        // Readings are skipped during a drag or while a sent level is held, so our own in-flight
        // values never become the restore point.
        if (api < 0 || volumeDragging || wantedVolume >= 0) return;

        if (api > 0) {
            lastAudible = api;
        } else if (lastAudible > 0 && config.unmuteVolume != lastAudible) {
            // Muted from elsewhere: keep what we heard, so unmuting can
            // return to it instead of falling back to the default.
            remember(lastAudible);
        }
    }

    private static int clampVolume(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    public static boolean queueOpen() {
        return config().queueOpen;
    }

    public static void toggleQueue() {
        SpotifyConfig config = config();
        config.queueOpen = !config.queueOpen;
        SkyMeConfigManager.save();
    }

    public static void connectAccount() {
        remote.connect(config().clientId);
    }

    public static void disconnectAccount() {
        remote.disconnect();
        // Volume memory must not outlive the connection.
        lastAudible = -1;
        wantedVolume = -1;
    }

    /** Observe track changes; pop the toast once the new track plays and its cover is ready. */
    private static void watchTrack(Minecraft client, boolean popup) {
        if (!popup) {
            // Clearing trackKnown makes the next observed track a fresh baseline, so re-enabling
            // the pop-up or the source coming back never pops.
            trackKnown = false;
            pendingTrack = "";
            return;
        }
        if (!source.live()) {
            trackKnown = false;
            pendingTrack = "";
            return;
        }
        SpotifyState state = source.state();
        long now = System.currentTimeMillis();
        SpotifyCover.Image image = source.cover();
        // Integer.MIN_VALUE stands for no cover, so losing the art also counts as a cover change.
        // The initial seenCoverVersion matches it, so starting without art doesn't.
        int coverVersion = image == null ? Integer.MIN_VALUE : image.version();
        if (coverVersion != seenCoverVersion) {
            seenCoverVersion = coverVersion;
            coverChangedAt = now;
        }
        switch (state.connection()) {
            case OFFLINE, UNAVAILABLE -> {
                // Outage, not a logout: don't false-pop on recovery.
                trackKnown = false;
                pendingTrack = "";
                return;
            }
            case NO_SESSION -> {
                // Reset the baseline so the next session's first track can pop.
                lastTrack = "";
                trackKnown = true;
                pendingTrack = "";
                return;
            }
            default -> {
            }
        }
        String key = state.trackKey();
        if (key.isEmpty()) return;
        if (!trackKnown) {
            trackKnown = true;
            lastTrack = key;
        } else if (!key.equals(lastTrack)) {
            // A real change — the first observation is only a baseline.
            pendingTrack = key;
            pendingSince = now;
            // A cover that changed under COVER_BEFORE_SONG_MS before the change was noticed is
            // taken as the new art. Example: cover at t=9 500 and track at t=10 000 gives
            // ready.
            pendingCoverReady = now - coverChangedAt < COVER_BEFORE_SONG_MS;
            pendingCoverVersion = coverVersion;
            lastTrack = key;
        }

        if (pendingTrack.isEmpty()) return;
        if (!pendingTrack.equals(key) || now - pendingSince > POPUP_PLAY_WAIT_MS) {
            // Skipped past, or didn't start playing in time: never pop.
            pendingTrack = "";
            return;
        }
        // Wait for either the cover to change or the wait floor, since the
        // artwork can arrive after the track change.
        boolean coverReady = pendingCoverReady || coverVersion != pendingCoverVersion;
        // A pop only happens while the track is playing. A paused pending track waits until
        // POPUP_PLAY_WAIT_MS drops it.
        if (state.playing() && (coverReady || now - pendingSince >= POPUP_COVER_WAIT_MS)) {
            pendingTrack = "";
            SpotifyToast.show(client.gui.toastManager(), state);
        }
    }

    /** Unit tests inject a source with no helper process behind it. */
    public static void useSourceForTesting(@Nullable SpotifySource injected) {
        // The previous source is shut down before replacement. The track detector is reset so the
        // new source's first track is only a baseline.
        source.shutdown();
        // The app filter is cleared only when returning to a real helper.
        if (injected == null) SmtcHelper.appForTesting = null;
        source = injected == null ? new SmtcHelper() : injected;
        testSource = injected != null;
        clearWanted();
        trackKnown = false;
        lastTrack = "";
        pendingTrack = "";
    }

    /** Sets the helper's app filter for tests and switches to a fresh helper. */
    public static SmtcHelper useHelperForTesting(String appFilter) {
        SmtcHelper.appForTesting = appFilter;
        SmtcHelper helper = new SmtcHelper();
        useSourceForTesting(helper);
        return helper;
    }

    /** Tests swap in their own volume remote. */
    public static void useRemoteForTesting(@Nullable SpotifyRemote injected) {
        remote.shutdown();
        // A null argument restores a real SpotifyWeb. All volume memory is reset so nothing from
        // the previous remote carries over.
        remote = injected == null ? new SpotifyWeb() : injected;
        wantedVolume = -1;
        volumeDragging = false;
        dragStartVolume = -1;
        volumeSent = -1;
        lastAudible = -1;
    }

    public static SpotifySource sourceForTesting() {
        return source;
    }
}
