// Stand-in for the game's music player (game not available here): keeps the music asked to play and the delay to the next song; plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;
import org.jspecify.annotations.Nullable;

public class MusicManager {
    private int nextSongDelay = 100;
    private @Nullable Music playing;

    public void startPlaying(@Nullable Music music) {
        this.playing = music;
    }

    public void stopPlaying() {
        this.playing = null;
    }

    public boolean isPlayingMusic(Music music) {
        return playing == music;
    }
}
