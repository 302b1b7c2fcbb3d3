package dev.altevo.skyme.config;

public class ShEventsConfig {

    public Winter winter = new Winter();

    public static class Winter {
        public boolean newYearCakeReminder = true;
    }

    /**
     * Null input yields a fresh default. Otherwise the same instance is repaired in place and
     * returned.
     */
    public static ShEventsConfig fillNulls(ShEventsConfig config) {
        ShEventsConfig def = new ShEventsConfig();
        if (config == null) return def;
        // A missing section deserialises to null, so fall back to the default.
        if (config.winter == null) config.winter = def.winter;
        return config;
    }

}
