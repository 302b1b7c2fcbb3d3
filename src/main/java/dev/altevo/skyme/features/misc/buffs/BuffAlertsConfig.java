package dev.altevo.skyme.features.misc.buffs;

/**
 * Settings for the God Potion and Booster Cookie alerts.
 */
public class BuffAlertsConfig {

    public boolean godPotionAlert = true;
    // God Potion warn threshold, in minutes.
    public int godPotionWarnMinutes = 60;

    public boolean cookieAlert = true;
    // Booster Cookie warn threshold, in minutes.
    public int cookieWarnMinutes = 24 * 60;

}
