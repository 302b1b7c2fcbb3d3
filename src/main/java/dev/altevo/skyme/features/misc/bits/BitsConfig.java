/*
 * Holds the bits feature switches read by BitsApi, BitsPerCookieVisual and NoBitsWarning, with
 * their defaults.
 */
package dev.altevo.skyme.features.misc.bits;

/**
 * Bits settings held in public mutable fields, with their defaults set here.
 */
public class BitsConfig {
    /** Booster Cookie tooltip: how long a stack of cookies lasts. */
    public boolean bulkBuyCookieTime = true;
    /** Booster Cookie tooltip: the bits one cookie gives at the player's fame rank. */
    public boolean showBitsOnCookie = true;
    /** Booster Cookie tooltip: the available bits before and after eating it. */
    public boolean showBitsChangeOnCookie = false;
    /** Warn when the available bits run out while bits are still being earned. */
    public boolean enableWarning = true;
    /**
     * Read by NoBitsWarning: when true, the warning title is passed with the NO_BITS sound; when
     * false, only the title is shown.
     */
    public boolean notificationSound = true;
    /** Chat message when the bits counter on the sidebar goes up. */
    public boolean bitsGainChatMessage = true;
    /** Gains smaller than this are not messaged. */
    public int messageThreshold = 400;
}
