/*
 * Holds the Profile Viewer's settings as public fields with defaults, read through
 * ProfileViewer.config(); open checks enabled and onlyOnHypixel on every "/pv".
 */
package dev.altevo.skyme.features.misc.profileviewer;

/** The Profile Viewer settings (Misc category, see {@link ProfileViewerOptions}). */
public class ProfileViewerConfig {
    public boolean enabled = true;
    /** Size of the viewer in percent, 75 to 150. */
    public int viewerScale = 100;
    public boolean rememberLastTab = true;
    public boolean colourBlindBars = false;
    public boolean keyboardHints = true;
    public boolean partyJoinLinks = true;
    public boolean hypixelMenuButton = true;
    /** The /pv command only answers on Hypixel. */
    public boolean onlyOnHypixel = false;
}
