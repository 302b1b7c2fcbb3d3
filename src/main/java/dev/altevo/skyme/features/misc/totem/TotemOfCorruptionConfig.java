/*
 * Mutable totem settings. TotemOfCorruption reads them through config() each time it needs one, so
 * changes take effect without reloading.
 */
package dev.altevo.skyme.features.misc.totem;

import net.minecraft.client.resources.language.I18n;

/**
 * Totem of Corruption settings held in public mutable fields, with their defaults set here.
 */
public class TotemOfCorruptionConfig {
    /** The HUD overlay with the nearest totem's remaining time and owner. */
    public boolean showOverlay = true;
    /** Only the player's own totems count for the overlay, outline and warnings. */
    public boolean ownTotemOnly = true;
    /** Totems further away than this many blocks are ignored. */
    public int distanceThreshold = 16;
    /** Hides the particles the totem gives off. */
    public boolean hideParticles = true;
    /**
     * NONE turns the world outline off; FILLED draws a sphere and EMPTY a ring.
     */
    public OutlineType outlineType = OutlineType.NONE;
    /** Outline colour as a chroma string: speed:alpha:red:green:blue. */
    public String color = "0:77:104:255:255";
    /** Seconds left at which to warn, comma separated. */
    public String warnTimes = "10";
    public boolean warnWhenExpired = true;

    public enum OutlineType {
        NONE,
        FILLED,
        EMPTY;

        @Override
        public String toString() {
            // The display name is looked up by translation key on every call, for example
            // skyme.misc.totem.outlineType.FILLED.
            return I18n.get("skyme.misc.totem.outlineType." + name());
        }
    }
}
