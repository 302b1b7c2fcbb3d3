package dev.altevo.skyme.features.misc.spotify;

import org.jspecify.annotations.Nullable;

/**
 * Where the {@linkplain SpotifyPanel Spotify panel} gets its state and sends commands: a seam, so
 * the panel draws without caring where the state came from.
 */
public interface SpotifySource {

    /** The state to draw. */
    SpotifyState state();

    /** A thumbnail, or {@code null} when there is none. */
    SpotifyCover.@Nullable Image cover();

    /** Sends a command. */
    void send(String verb);

    /** Advances the source. */
    void tick(boolean warm, boolean viewing);

    /** Whether the source's state is live; true unless an implementation says otherwise. */
    default boolean live() {
        return true;
    }

    /** Shuts the source down. */
    void shutdown();
}
