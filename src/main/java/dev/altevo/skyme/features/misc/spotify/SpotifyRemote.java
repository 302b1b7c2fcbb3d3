package dev.altevo.skyme.features.misc.spotify;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The user's Spotify account, as opposed to {@link SpotifySource}: its connection status, the
 * playing device's volume, and the queue.
 */
public interface SpotifyRemote {

    /**
     * One queued item.
     *
     * @param title name, as Spotify shows it
     * @param artist the artists' names joined with commas, or the show's name
     * @param durationMs track length, or zero when the response did not say
     * @param coverUrl the URL of the smallest image listed, or {@code null}
     */
    record QueueItem(String title, String artist, long durationMs, @Nullable String coverUrl) {

        /**
         * Reads one queue entry. An entry without a name gives {@code null}; any other missing or
         * mistyped field only loses that field. The duration is clamped to between zero and a day.
         */
        static @Nullable QueueItem of(JsonObject track) {
            String title = SpotifyWeb.text(track, "name");
            // The name is the only required field.
            if (title.isEmpty()) {
                return null;
            }
            StringBuilder artists = new StringBuilder();
            JsonElement list = track.get("artists");
            if (list != null && list.isJsonArray()) {
                for (JsonElement artist : list.getAsJsonArray()) {
                    if (!artist.isJsonObject()) {
                        continue;
                    }
                    String name = SpotifyWeb.text(artist.getAsJsonObject(), "name");
                    if (name.isEmpty()) {
                        continue;
                    }
                    // Commas go only between names that were kept, so skipped artists leave no
                    // empty slots.
                    if (!artists.isEmpty()) {
                        artists.append(", ");
                    }
                    artists.append(name);
                }
            }
            JsonObject show = SpotifyWeb.object(track, "show");
            // The show's name is used only when no artist name was read.
            if (artists.isEmpty() && show != null) {
                artists.append(SpotifyWeb.text(show, "name"));
            }
            long duration = 0L;
            JsonElement raw = track.get("duration_ms");
            if (raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isNumber()) {
                // Clamped to 0 to 86,400,000 ms.
                duration = Math.max(0L, Math.min(24L * 3600L * 1000L, raw.getAsLong()));
            }
            /* Without an album, the item's own images are used. */
            JsonObject album = SpotifyWeb.object(track, "album");
            return new QueueItem(title, artists.toString(), duration, smallestImage(album != null ? album : track));
        }

        /** The URL of the smallest image listed; an image without a width counts as 640 wide. */
        private static @Nullable String smallestImage(JsonObject holder) {
            JsonElement list = holder.get("images");
            if (list == null || !list.isJsonArray()) {
                return null;
            }
            String best = null;
            int smallest = Integer.MAX_VALUE;
            for (JsonElement image : list.getAsJsonArray()) {
                if (!image.isJsonObject()) {
                    continue;
                }
                String url = SpotifyWeb.text(image.getAsJsonObject(), "url");
                JsonElement width = image.getAsJsonObject().get("width");
                // Example: widths 640, 300 and 64 pick the 64-pixel URL. Ties keep the first
                // image, and an image without a width beats only those wider than 640.
                int px = width != null && width.isJsonPrimitive() && width.getAsJsonPrimitive().isNumber()
                    ? width.getAsInt()
                    : 640;
                // An image without a URL is never chosen, however small.
                if (!url.isEmpty() && px < smallest) {
                    best = url;
                    smallest = px;
                }
            }
            return best;
        }
    }

    /** The account's connection status. */
    SpotifyAccount.Status status();

    /** Why {@link #status()} is {@code DISCONNECTED}, as a key suffix, or {@code null}. */
    @Nullable String problem();

    /** The playing device's volume. */
    int volume();

    /** Whether the playing device accepts a volume change. */
    boolean supportsVolume();

    /** Whether Premium is needed. */
    boolean premiumNeeded();

    /** Whether no device is available. */
    boolean noDevice();

    /** Whether the account may not be used here; false unless an implementation says otherwise. */
    default boolean notAllowed() {
        return false;
    }

    /** The tracks still to play, in order. Empty and unknown differ: see {@link #queueKnown()}. */
    List<QueueItem> queue();

    /** False until a queue has been received. */
    boolean queueKnown();

    /** The cover at {@code url} as ARGB pixels, or {@code null} while it is not available. */
    int @Nullable [] cover(String url);

    /** Connects the account. */
    void connect(String account);

    /** Disconnects the account. */
    void disconnect();

    /** Sets the playing device's volume. */
    void setVolume(int percent);

    /** Called regularly to keep the remote in step with the player. */
    void tick(String target, boolean prompt, boolean switched, String smtcTitle);

    // --- lifecycle -----------------------------------------------------------------------

    /** Stops the remote. */
    void shutdown();
}
