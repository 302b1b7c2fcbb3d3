// Stand-in for the game's audio channel (game not available here): keeps its volume and pitch; no OpenAL source is made (source 0).
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    private boolean playing = true;

    public Channel() {
        this.source = 0;
    }

    /**
     * Only stores the value, whereas the game's Channel also sets the gain on its OpenAL source.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void pause() {
        playing = false;
    }

    public void unpause() {
        playing = true;
    }

    public float getVolume() {
        return volume;
    }
}
