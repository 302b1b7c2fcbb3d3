/*
 * Mutable settings for the warning features, read through Warnings.config and written by the
 * WarningsOptions screen and by the SkyblockAddons import.
 */
package dev.altevo.skyme.features.misc.warnings;

public class WarningsConfig {
    public boolean fullInventoryWarning = true;
    public boolean repeatingFullInventoryWarning = false;
    /**
     * Colors are packed ARGB ints; 0xFFFF5555 is fully opaque, with red FF, green 55 and blue 55.
     */
    public int fullInventoryWarningColor = 0xFFFF5555;

    public boolean minionFullWarning = true;
    public int minionFullWarningColor = 0xFFFF5555;
    public boolean minionStopWarning = true;
    public int minionStopWarningColor = 0xFFFF5555;
    public boolean disableMinionLocationWarning = true;

    public boolean summoningEyeAlert = true;
    public int summoningEyeAlertColor = 0xFFFF5555;
    public boolean specialZealotAlert = true;
    public int specialZealotAlertColor = 0xFFFF5555;
    public boolean legendarySeaCreatureWarning = true;
    public int legendarySeaCreatureWarningColor = 0xFFFF5555;
    public boolean bossApproachAlert = true;
    public boolean repeatingBossApproachAlert = false;
    public boolean broodMotherAlert = true;
    public boolean balBossAlert = true;

    /** Seconds a warning title stays up. */
    public int warningTime = 4;
}
