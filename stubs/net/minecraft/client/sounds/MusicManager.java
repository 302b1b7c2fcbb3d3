// Stand-in for the game's music player (game not available here): keeps the music asked to play and the delay to the next song; plays nothing; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;
import org.jspecify.annotations.Nullable;

public class MusicManager implements dev.altevo.skyme.mixin.misc.hudqol.HudQolMusicManagerAccessor {
    private int nextSongDelay = 100;
    private @Nullable Music playing;

    public void startPlaying(@Nullable Music music) {
        this.playing = music;
    }

    public void stopPlaying() {
        this.playing = null;
    }

    public boolean isPlayingMusic(Music music) {
        // Identity check; the game compares the playing sound's id instead, so an equal but
        // separately built Music counts there and not here.
        return playing == music;
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public int skyme$getNextSongDelay() {
        return nextSongDelay;
    }

    @Override
    public void skyme$setNextSongDelay(int delay) {
        this.nextSongDelay = delay;
    }
}
