package dev.altevo.skyme.features.misc.profit;

public class ActivityProfitConfig {

    public boolean enabled = true;

    // Garden: shows the tab list's Farming Fortune value on the profit HUD.
    public boolean farmingFortune = true;

    /**
     * Stands in a fresh default config when the stored one is null, so callers never have to check
     * for null.
     */
    public static ActivityProfitConfig fillNulls(ActivityProfitConfig cfg) {
        return cfg == null ? new ActivityProfitConfig() : cfg;
    }
}
