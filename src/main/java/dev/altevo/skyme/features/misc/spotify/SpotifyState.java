package dev.altevo.skyme.features.misc.spotify;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * What SkyMe knows about the player, as an immutable value.
 *
 * <p>Text fields are stripped of control characters and the formatting sign before they are
 * stored, and cut to {@link #MAX_TEXT} characters.
 */
public record SpotifyState(Connection connection, String title, String artist, String album, String albumArtist, Status status, @Nullable Boolean shuffle, @Nullable Repeat repeat,
        long positionMs, long durationMs, long atNanos, long updatedMillis, boolean canToggle, boolean canNext, boolean canPrev,
        boolean canShuffle, boolean canRepeat, boolean canSeek) {

    /** Whether there is a session to show, and if not, why. */
    public enum Connection {
        OFFLINE,
        UNAVAILABLE,
        NO_SESSION,
        /** There is a session. {@link #status} can still be {@code CLOSED}. */
        SESSION
    }

    /** The playback status, sent by ordinal; an unknown ordinal reads as {@code STOPPED}. */
    public enum Status {
        /**
         * Parsed by ordinal, so reordering these constants changes what every received number
         * means.
         */
        CLOSED, OPENED, CHANGING, STOPPED, PLAYING, PAUSED;

        static Status of(int ordinal) {
            Status[] all = values();
            // A negative or too-large ordinal falls back to STOPPED instead of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : STOPPED;
        }
    }

    /** The repeat mode; nullable in the state, where unknown is not none. */
    public enum Repeat {
        NONE, TRACK, LIST;

        /** The mode a click moves to. */
        public Repeat next() {
            return switch (this) {
                // The cycle runs none, list, track, then back to none.
                case NONE -> LIST;
                case LIST -> TRACK;
                case TRACK -> NONE;
            };
        }

        static @Nullable Repeat of(int ordinal) {
            // The numbers are mapped explicitly. Anything else is null, meaning unknown rather
            // than none.
            return switch (ordinal) {
                case 0 -> NONE;
                case 1 -> TRACK;
                case 2 -> LIST;
                default -> null;
            };
        }
    }

    /**
     * Most characters kept per text field, counted after dropped characters are removed.
     */
    static final int MAX_TEXT = 300;
    /** Six hours: the oldest sample age trusted. */
    private static final long MAX_AGE_MS = 6L * 60 * 60 * 1000;

    /** Empty states, one per connection without a session. */
    public static final SpotifyState OFFLINE = empty(Connection.OFFLINE);
    public static final SpotifyState UNAVAILABLE = empty(Connection.UNAVAILABLE);
    public static final SpotifyState NO_SESSION = empty(Connection.NO_SESSION);

    private static SpotifyState empty(Connection connection) {
        // Empty states have no text, CLOSED status, unknown shuffle and repeat, and no controls
        // enabled.
        return new SpotifyState(connection, "", "", "", "", Status.CLOSED, null, null, 0L, 0L, 0L, 0L, false, false, false, false, false, false);
    }

    /** Whether there is a session to show. */
    public boolean hasSession() {
        return connection == Connection.SESSION;
    }

    /** Whether the session is playing. */
    public boolean playing() {
        return hasSession() && status == Status.PLAYING;
    }

    /** The position at {@code nanos}: extrapolated while playing, and kept within the track. */
    public long positionAt(long nanos) {
        long estimate = positionMs;
        if (playing()) {
            // For example, position 10,000 ms with 2.5 s elapsed since atNanos gives 12,500.
            estimate += (nanos - atNanos) / 1_000_000L;
        }
        if (durationMs > 0) {
            // A zero duration means no known length, so no upper bound is applied.
            estimate = Math.min(estimate, durationMs);
        }
        return Math.max(0L, estimate);
    }

    /** Identifies the current track by title, artist and album; empty without a session or title. */
    public String trackKey() {
        if (!hasSession() || title.isEmpty()) {
            return "";
        }
        // Parsed text never holds a newline, since text() drops control characters, so the
        // separator cannot be confused with field content.
        return title + '\n' + artist + '\n' + album;
    }

    /** Whether the album looks like a single: named like the track, or ending in " - Single". */
    public boolean single() {
        String release = album.strip();
        // For example, album "Song - Single" or an album named exactly like the title counts.
        return !release.isEmpty()
                && (release.equalsIgnoreCase(title.strip()) || release.toLowerCase(Locale.ROOT).endsWith(" - single"));
    }

    // Copies with some fields replaced and the track's fields kept.
    SpotifyState withStatus(Status status, long positionMs, long atNanos) {
        return new SpotifyState(connection, title, artist, album, albumArtist, status, shuffle, repeat, positionMs, durationMs,
                atNanos, updatedMillis, canToggle, canNext, canPrev, canShuffle, canRepeat, canSeek);
    }

    SpotifyState withShuffle(boolean shuffle) {
        return new SpotifyState(connection, title, artist, album, albumArtist, status, shuffle, repeat, positionMs, durationMs,
                atNanos, updatedMillis, canToggle, canNext, canPrev, canShuffle, canRepeat, canSeek);
    }

    SpotifyState withRepeat(Repeat repeat) {
        return new SpotifyState(connection, title, artist, album, albumArtist, status, shuffle, repeat, positionMs, durationMs,
                atNanos, updatedMillis, canToggle, canNext, canPrev, canShuffle, canRepeat, canSeek);
    }

    SpotifyState withPosition(long positionMs, long atNanos) {
        return new SpotifyState(connection, title, artist, album, albumArtist, status, shuffle, repeat, positionMs, durationMs,
                atNanos, updatedMillis, canToggle, canNext, canPrev, canShuffle, canRepeat, canSeek);
    }

    /**
     * Reads a {@code state} object.
     *
     * <p>{@code nowNanos} anchors the position: while playing, the sample's age is taken off it.
     * Numbers are clamped rather than trusted.
     */
    public static SpotifyState parse(JsonObject state, long nowNanos) {
        // Without a session nothing else in the object is read.
        if (!bool(state, "session")) {
            return NO_SESSION;
        }

        // The duration is capped at four times MAX_AGE_MS, which is 24 hours.
        long durationMs = Math.max(0L, Math.min(number(state, "end", 0L), MAX_AGE_MS * 4));
        long positionMs = Math.max(0L, number(state, "pos", 0L));
        long ageMs = number(state, "age", 0L);
        // For example, an age of -5 or of 7 hours reads as 0, a fresh sample.
        if (ageMs < 0 || ageMs > MAX_AGE_MS) {
            // An implausible age is ignored.
            ageMs = 0;
        }

        Status status = Status.of((int) number(state, "status", Status.STOPPED.ordinal()));
        // Only while playing is atNanos moved back by the sample's age. An age of 1,500 ms puts it
        // 1.5 s before now, so positionAt adds that time.
        long atNanos = status == Status.PLAYING ? nowNanos - ageMs * 1_000_000L : nowNanos;
        if (durationMs > 0) {
            positionMs = Math.min(positionMs, durationMs);
        }

        long repeat = number(state, "repeat", -1);
        // A missing value gives -1, which becomes null. Otherwise only 1 means on; 0, 2 and other
        // values mean off.
        long shuffle = number(state, "shuffle", -1);
        return new SpotifyState(Connection.SESSION,
                text(state, "title"), text(state, "artist"), text(state, "album"), text(state, "albumArtist"),
                status,
                shuffle < 0 ? null : shuffle == 1,
                Repeat.of((int) repeat),
                positionMs, durationMs, atNanos, number(state, "updated", 0L),
                bool(state, "canToggle"), bool(state, "canNext"), bool(state, "canPrev"),
                bool(state, "canShuffle"), bool(state, "canRepeat"), bool(state, "canSeek"));
    }

    private static String text(JsonObject state, String key) {
        JsonElement field = state.get(key);
        if (field == null || !field.isJsonPrimitive() || !field.getAsJsonPrimitive().isString()) {
            return "";
        }
        String raw = field.getAsString();
        StringBuilder clean = new StringBuilder(Math.min(raw.length(), MAX_TEXT));
        // The cut counts kept characters, so at most MAX_TEXT remain. strip() may shorten that
        // further.
        for (int index = 0; index < raw.length() && clean.length() < MAX_TEXT; index++) {
            char c = raw.charAt(index);
            // Control characters and the formatting sign are dropped.
            if (c < 0x20 || c == 0x7F || c == '§') {
                continue;
            }
            clean.append(c);
        }
        return clean.toString().strip();
    }

    private static boolean bool(JsonObject state, String key) {
        JsonElement field = state.get(key);
        // Only a JSON true counts. The string "true" or the number 1 reads as false.
        return field != null && field.isJsonPrimitive() && field.getAsJsonPrimitive().isBoolean() && field.getAsBoolean();
    }

    private static long number(JsonObject state, String key, long otherwise) {
        JsonElement field = state.get(key);
        if (field == null || !field.isJsonPrimitive() || !field.getAsJsonPrimitive().isNumber()) {
            return otherwise;
        }
        // Huge values are clamped to 2^61 either way so they still convert to a long.
        try {
            double real = field.getAsDouble();
            if (Double.isNaN(real) || Double.isInfinite(real)) {
                return otherwise;
            }
            // 2^61 is exact as a double, so the clamped value always casts to a long without
            // overflow.
            return (long) Math.max(-((double) (1L << 61)), Math.min((double) (1L << 61), real));
        } catch (NumberFormatException tooLarge) {
            return otherwise;
        }
    }
}
