package dev.altevo.skyme.features.misc.spotify;

/**
 * Player settings for the Spotify controller; the account accepts a Client ID only as 32 hex
 * digits.
 */
public class SpotifyConfig {

    /** True while the control panel shows on screen. */
    public boolean panel = true;

    /** True while every new track pops up on screen. */
    public boolean songPopup = false;

    /** The Spotify Developer app's Client ID. Empty until the player pastes one in. */
    public String clientId = "";

    /** True while the queue and history lists show inside the panel. */
    public boolean queueOpen = false;

    /** The volume to put Spotify back on when you unmute it. */
    public int unmuteVolume = 0;

}
