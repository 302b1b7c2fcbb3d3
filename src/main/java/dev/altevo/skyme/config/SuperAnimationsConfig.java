/*
 * Holds the settings for drop and event cutscenes: global playback, visual effects, a minimum
 * drop-value threshold, and one Cutscene entry per event kind with its own switch and play
 * condition. fillNulls restores null references from a fresh default instance, handling each
 * cutscene before its playOn field. It then clamps the numeric sliders into fixed ranges. It
 * returns the instance it was given, or a new default one when given null.
 */
package dev.altevo.skyme.config;

public class SuperAnimationsConfig {

    public boolean enabled = true;
    public int speed = 70;
    public int volume = 70;
    public boolean simulateChat = true;
    public Busts busts = Busts.WHOLE;
    public boolean dropBanner = true;
    public boolean showPrice = true;
    public boolean gameInCorner = true;
    public boolean hideHud = true;
    public boolean stopOnDamage = true;
    public int size = 100;
    public int darkness = 80;
    public int particles = 100;
    public boolean whiteFlashes = true;
    public boolean lightRays = true;
    public boolean screenShake = true;

    public boolean oddsLine = true;
    /**
     * The default threshold is ONE_M, whose coins field is 1,000,000.
     */
    public MinValue minDropValue = MinValue.ONE_M;

    /**
     * lava, slayer and vault default to WINS_ONLY, while the other eleven cutscenes default to
     * EVERY_TIME.
     */
    public Cutscene nucleus = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene rareDrop = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene corpse = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene scatha = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene ghost = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene lava = new Cutscene(PlayOn.WINS_ONLY);
    public Cutscene diana = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene fishfest = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene titanoboa = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene tiki = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene slayer = new Cutscene(PlayOn.WINS_ONLY);
    public Cutscene dice = new Cutscene(PlayOn.EVERY_TIME);
    public Cutscene vault = new Cutscene(PlayOn.WINS_ONLY);
    public Cutscene chests = new Cutscene(PlayOn.EVERY_TIME);
    public boolean hideCroesusLoot = true;

    public enum Busts {OFF, SHORT, WHOLE}

    public enum PlayOn {WINS_ONLY, EVERY_TIME}

    /**
     * Each constant pairs a coin threshold with a short label. toString returns the label, so
     * FIVE_HUNDRED_K prints as 500k wherever the enum is turned into text.
     */
    public enum MinValue {
        ZERO(0L, "Any"),
        HUNDRED_K(100_000L, "100k"),
        FIVE_HUNDRED_K(500_000L, "500k"),
        ONE_M(1_000_000L, "1m"),
        FIVE_M(5_000_000L, "5m"),
        TEN_M(10_000_000L, "10m"),
        FIFTY_M(50_000_000L, "50m"),
        HUNDRED_M(100_000_000L, "100m");

        public final long coins;
        public final String label;

        MinValue(long coins, String label) {
            this.coins = coins;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static class Cutscene {
        public boolean enabled = true;
        public PlayOn playOn;

        /**
         * The no-argument constructor falls back to EVERY_TIME. fillNulls, in contrast, restores a
         * null playOn from that field's own default, which is WINS_ONLY for lava.
         */
        public Cutscene() {
            this(PlayOn.EVERY_TIME);
        }

        public Cutscene(PlayOn playOn) {
            this.playOn = playOn;
        }
    }

    /**
     * Unlike the slayer version, this returns early before building def when config is null.
     * Otherwise it mutates and returns the given instance.
     */
    public static SuperAnimationsConfig fillNulls(SuperAnimationsConfig config) {
        if (config == null) return new SuperAnimationsConfig();
        SuperAnimationsConfig def = new SuperAnimationsConfig();
        if (config.busts == null) config.busts = def.busts;
        if (config.minDropValue == null) config.minDropValue = def.minDropValue;
        if (config.nucleus == null) config.nucleus = def.nucleus;
        // Each cutscene is restored before its playOn is read, so the second check never
        // dereferences null. For example, a loaded lava entry with a null playOn gets WINS_ONLY,
        // not EVERY_TIME.
        if (config.nucleus.playOn == null) config.nucleus.playOn = def.nucleus.playOn;
        if (config.rareDrop == null) config.rareDrop = def.rareDrop;
        if (config.rareDrop.playOn == null) config.rareDrop.playOn = def.rareDrop.playOn;
        if (config.corpse == null) config.corpse = def.corpse;
        if (config.corpse.playOn == null) config.corpse.playOn = def.corpse.playOn;
        if (config.scatha == null) config.scatha = def.scatha;
        if (config.scatha.playOn == null) config.scatha.playOn = def.scatha.playOn;
        if (config.ghost == null) config.ghost = def.ghost;
        if (config.ghost.playOn == null) config.ghost.playOn = def.ghost.playOn;
        if (config.lava == null) config.lava = def.lava;
        if (config.lava.playOn == null) config.lava.playOn = def.lava.playOn;
        if (config.diana == null) config.diana = def.diana;
        if (config.diana.playOn == null) config.diana.playOn = def.diana.playOn;
        if (config.fishfest == null) config.fishfest = def.fishfest;
        if (config.fishfest.playOn == null) config.fishfest.playOn = def.fishfest.playOn;
        if (config.titanoboa == null) config.titanoboa = def.titanoboa;
        if (config.titanoboa.playOn == null) config.titanoboa.playOn = def.titanoboa.playOn;
        if (config.tiki == null) config.tiki = def.tiki;
        if (config.tiki.playOn == null) config.tiki.playOn = def.tiki.playOn;
        if (config.slayer == null) config.slayer = def.slayer;
        if (config.slayer.playOn == null) config.slayer.playOn = def.slayer.playOn;
        if (config.dice == null) config.dice = def.dice;
        if (config.dice.playOn == null) config.dice.playOn = def.dice.playOn;
        if (config.vault == null) config.vault = def.vault;
        if (config.vault.playOn == null) config.vault.playOn = def.vault.playOn;
        if (config.chests == null) config.chests = def.chests;
        if (config.chests.playOn == null) config.chests.playOn = def.chests.playOn;
        // Keep numeric options inside their supported ranges.
        config.speed = Math.clamp(config.speed, 50, 200);
        // Math.clamp pins each value to its bounds, so a loaded volume of 200 becomes 150 and a
        // size of 40 becomes 60. Every default value already lies inside these ranges.
        config.volume = Math.clamp(config.volume, 0, 150);
        config.size = Math.clamp(config.size, 60, 130);
        config.darkness = Math.clamp(config.darkness, 0, 150);
        config.particles = Math.clamp(config.particles, 0, 200);
        // Returns the same instance that was passed in, now with its null references filled and
        // its sliders in range.
        return config;
    }

}
