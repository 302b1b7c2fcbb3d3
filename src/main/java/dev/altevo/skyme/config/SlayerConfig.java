/*
 * Holds the slayer feature settings as a tree of mutable public fields, where each nested class
 * groups the options for one boss or feature area and the field initializers supply the defaults.
 * fillNulls repairs a loaded instance by walking that tree and replacing null references with
 * values taken from a freshly built default instance. After that, nested options can be read
 * without null checks. Each nested object is restored before its own members are inspected, and
 * the method depends on that order. Primitive options are left exactly as loaded, since they
 * cannot be null.
 */
package dev.altevo.skyme.config;

public class SlayerConfig {
    public boolean importedSkyblockerData = false;

    /**
     * Minibosses and bosses take separate OFF, GLOW or HITBOX choices, and both start at GLOW.
     */
    public HighlightSlayerEntities highlightMinis = HighlightSlayerEntities.GLOW;
    public HighlightSlayerEntities highlightBosses = HighlightSlayerEntities.GLOW;
    public int highlightColor = 0xFFFF4800;
    public boolean displayBossbar = true;
    public boolean bossSpawnAlert = true;
    public boolean miniBossSpawnAlert = true;
    public boolean alertOtherMinibosses = false;
    public boolean showMiniBossNameInAlert = true;
    public boolean slainTime = true;
    public boolean enableHud = true;

    public boolean focusMode = true;
    public int focusOpacity = 0;

    public boolean highlightUnclaimedRewards = true;
    public BossLine bossLine = new BossLine();

    /**
     * Gives each alert category its own choice between showing it for the player's own slayer only
     * or for everyone.
     */
    public AlertFilter alertFilter = new AlertFilter();

    public CallMaddox callMaddox = new CallMaddox();
    public EndermanSlayer endermanSlayer = new EndermanSlayer();
    public VampireSlayer vampireSlayer = new VampireSlayer();
    public BlazeSlayer blazeSlayer = new BlazeSlayer();
    public WolfSlayer wolfSlayer = new WolfSlayer();
    public SpiderSlayer spiderSlayer = new SpiderSlayer();
    public SkyHanni skyhanni = new SkyHanni();

    /**
     * Returns a new default instance when config is null. Otherwise it mutates the given instance
     * in place and returns it. def is built fresh on each call, so the sub-objects taken from it
     * are not shared with any other config. A null nested group that holds only primitives is
     * replaced whole and needs no deeper pass.
     */
    public static SlayerConfig fillNulls(SlayerConfig config) {
        SlayerConfig def = new SlayerConfig();
        if (config == null) return def;

        if (config.highlightMinis == null) config.highlightMinis = def.highlightMinis;
        if (config.highlightBosses == null) config.highlightBosses = def.highlightBosses;
        if (config.bossLine == null) config.bossLine = def.bossLine;
        if (config.alertFilter == null) config.alertFilter = def.alertFilter;
        // This runs after the null check above, so alertFilter is non-null here. It fills each
        // enum field one by one, so any scopes that were loaded are kept.
        config.alertFilter.fillNulls();
        if (config.callMaddox == null) config.callMaddox = def.callMaddox;

        if (config.endermanSlayer == null) config.endermanSlayer = def.endermanSlayer;

        if (config.vampireSlayer == null) config.vampireSlayer = def.vampireSlayer;

        if (config.blazeSlayer == null) config.blazeSlayer = def.blazeSlayer;
        // This is checked only once blazeSlayer is known to be non-null. A restored default group
        // already holds SOUND_AND_VISUAL, so this line changes only a loaded group whose enum was
        // null.
        if (config.blazeSlayer.firePillarCountdown == null) config.blazeSlayer.firePillarCountdown = def.blazeSlayer.firePillarCountdown;

        if (config.wolfSlayer == null) config.wolfSlayer = def.wolfSlayer;

        if (config.spiderSlayer == null) config.spiderSlayer = def.spiderSlayer;

        if (config.skyhanni == null) config.skyhanni = def.skyhanni;
        // The SkyHanni group is restored first and then each of its reference members, so none of
        // the dereferences below can reach a null group.
        if (config.skyhanni.activeBossTransparency == null) config.skyhanni.activeBossTransparency = def.skyhanni.activeBossTransparency;
        if (config.skyhanni.timeMessages == null) config.skyhanni.timeMessages = def.skyhanni.timeMessages;
        if (config.skyhanni.spider == null) config.skyhanni.spider = def.skyhanni.spider;
        if (config.skyhanni.vampire == null) config.skyhanni.vampire = def.skyhanni.vampire;
        if (config.skyhanni.beacon == null) config.skyhanni.beacon = def.skyhanni.beacon;
        if (config.skyhanni.itemsOnGround == null) config.skyhanni.itemsOnGround = def.skyhanni.itemsOnGround;
        if (config.skyhanni.rngMeterDisplay == null) config.skyhanni.rngMeterDisplay = def.skyhanni.rngMeterDisplay;
        if (config.skyhanni.profitTracker == null) config.skyhanni.profitTracker = def.skyhanni.profitTracker;
        // The tracker object is restored before the local variable below reads its enum fields.
        if (config.skyhanni.profitTracker.tracker == null) config.skyhanni.profitTracker.tracker = def.skyhanni.profitTracker.tracker;
        var tracker = config.skyhanni.profitTracker.tracker;
        // These two enums are filled from named CombatConfig constants rather than from def, so a
        // null becomes REMEMBER_LAST and BAZAAR_INSTANT_BUY respectively.
        if (tracker.defaultDisplayMode == null) tracker.defaultDisplayMode = CombatConfig.DefaultDisplayMode.REMEMBER_LAST;
        if (tracker.priceSource == null) tracker.priceSource = CombatConfig.PriceSource.BAZAAR_INSTANT_BUY;
        // vampire was null-checked above, so it is non-null here. Each of its three boss slots is
        // then restored from the default when null.
        SkyHanniVampire vampire = config.skyhanni.vampire;
        if (vampire.ownBoss == null) vampire.ownBoss = def.skyhanni.vampire.ownBoss;
        if (vampire.othersBoss == null) vampire.othersBoss = def.skyhanni.vampire.othersBoss;
        if (vampire.coopBoss == null) vampire.coopBoss = def.skyhanni.vampire.coopBoss;
        // The coop slot's member string falls back to the empty string, and only after coopBoss
        // itself has been made non-null.
        if (vampire.coopBoss.coopMembers == null) vampire.coopBoss.coopMembers = "";

        // Returns the same object that was passed in, with every field checked above now set.
        return config;
    }

    /**
     * Holds ten alert categories, each with its own scope, and all of them start at
     * YOUR_OWN_SLAYER_ONLY.
     */
    public static class AlertFilter {
        public AlertScope daggerTitles = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope firePillars = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope attunementHighlights = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope beacons = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope nukekubiHeads = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope lazerTimer = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope vampireAlerts = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope tarantulaHighlights = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope bossHighlight = AlertScope.YOUR_OWN_SLAYER_ONLY;
        public AlertScope damageIndicator = AlertScope.YOUR_OWN_SLAYER_ONLY;

        /**
         * This is package-private and called from SlayerConfig.fillNulls. It resets only the null
         * fields, using the same value as each initializer, so a field loaded as EVERYONE stays
         * EVERYONE.
         */
        void fillNulls() {
            if (daggerTitles == null) daggerTitles = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (firePillars == null) firePillars = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (attunementHighlights == null) attunementHighlights = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (beacons == null) beacons = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (nukekubiHeads == null) nukekubiHeads = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (lazerTimer == null) lazerTimer = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (vampireAlerts == null) vampireAlerts = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (tarantulaHighlights == null) tarantulaHighlights = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (bossHighlight == null) bossHighlight = AlertScope.YOUR_OWN_SLAYER_ONLY;
            if (damageIndicator == null) damageIndicator = AlertScope.YOUR_OWN_SLAYER_ONLY;
        }
    }

    public enum AlertScope {
        YOUR_OWN_SLAYER_ONLY,
        EVERYONE
    }

    public static class CallMaddox {
        public boolean sendMessageOnFail = true;
        public boolean sendMessageOnKill = true;
    }

    public static class EndermanSlayer {
        public boolean enableYangGlyphsNotification = true;
        public boolean highlightBeacons = true;
        public boolean highlightNukekubiHeads = true;
        public boolean lazerTimer = true;
    }

    public static class VampireSlayer {
        public boolean enableEffigyWaypoints = true;
        public boolean compactEffigyWaypoints = false;
        public int effigyUpdateFrequency = 5;

        public boolean enableHolyIceIndicator = true;
        public int holyIceIndicatorTickDelay = 5;
        public int holyIceUpdateFrequency = 5;
        public boolean holyIceReminder = true;

        public boolean enableHealingMelonIndicator = true;
        public float healingMelonHealthThreshold = 4.0f;

        public boolean enableSteakStakeIndicator = true;
        public int steakStakeUpdateFrequency = 5;

        public boolean enableManiaIndicator = true;
        public int maniaUpdateFrequency = 5;
    }

    public static class BlazeSlayer {
        /**
         * firePillarCountdown defaults to SOUND_AND_VISUAL. It is the one enum in this group that
         * fillNulls restores separately.
         */
        public enum FirePillar { OFF, VISUAL, SOUND_AND_VISUAL }

        public FirePillar firePillarCountdown = FirePillar.SOUND_AND_VISUAL;
        public boolean attunementHighlights = true;
        public boolean daggerAlert = true;
        public boolean daggerHotbarHighlight = true;
        public boolean clearView = true;
        public boolean hideDaggerWarning = true;
        public boolean muteBlazeSounds = true;
    }

    public static class WolfSlayer {
        public boolean hideSvenPupNametag = true;
        public boolean muteWolfSounds = true;
    }

    public static class SpiderSlayer {
        public boolean muteSpiderSounds = true;
    }

    /**
     * fillNulls restores each reference member of this group when it is null. The boolean flags
     * keep their loaded values.
     */
    public static class SkyHanni {
        public boolean blockNotSpawnable = true;

        public TimeMessages timeMessages = new TimeMessages();
        public SkyHanniSpider spider = new SkyHanniSpider();
        public SkyHanniVampire vampire = new SkyHanniVampire();

        public boolean questWarning = true;
        public boolean questWarningTitle = true;
        public boolean gummyWarning = true;

        public SkyHanniBeacon beacon = new SkyHanniBeacon();
        public ItemsOnGround itemsOnGround = new ItemsOnGround();
        public RngMeterDisplay rngMeterDisplay = new RngMeterDisplay();
        public ProfitTracker profitTracker = new ProfitTracker();

        public ActiveBossTransparency activeBossTransparency = new ActiveBossTransparency();
    }

    public static class ActiveBossTransparency {
        public boolean enabled = true;
        public int transparencyLevel = 35;
        public boolean applyToPlayers = false;
    }

    public static class TimeMessages {
        public boolean timeToKill = true;
        public boolean questComplete = true;
        public boolean compact = false;
    }

    public static class SkyHanniSpider {
        public boolean highlightInvincible = true;
        public int highlightInvincibleColor = 0x3CFFFF00;
        public boolean highlightEggSacs = true;
        public int eggSacHighlightColor = 0x78FFFF00;
    }

    /**
     * Holds three independent VampireBoss settings for the player's own, others' and coop bosses.
     * Each starts as its own instance with identical defaults.
     */
    public static class SkyHanniVampire {
        public VampireBoss ownBoss = new VampireBoss();
        public VampireBoss othersBoss = new VampireBoss();
        public VampireBoss coopBoss = new VampireBoss();
        public boolean changeColorWhenCanSteak = true;
        public int steakColor = 0xFFFF0058;

        public int twinclawsDelay = 0;
        public boolean killerSpringFixSoundSpam = true;
    }

    public static class VampireBoss {
        public boolean highlight = true;
        public int highlightColor =  0xF900FF58;
        public boolean steakAlert = true;
        public boolean twinClawsTitle = true;
        public String coopMembers = "";
    }

    public static class SkyHanniBeacon {
        public boolean highlightBeacon = true;
        public int beaconColor = 0xFFFF0058;
    }

    public static class ItemsOnGround {
        public boolean enabled = true;
        public int minimumPrice = 50000;
    }

    public static class RngMeterDisplay {
        public boolean enabled = false;
        public boolean warnEmpty = true;
        public boolean hideChat = true;
    }

    public static class ProfitTracker {
        public boolean enabled = true;
        /**
         * fillNulls restores this object when null and then explicitly defaults its display mode
         * and price source.
         */
        public CombatConfig.TrackerSettings tracker = new CombatConfig.TrackerSettings();
    }

    /**
     * Holds the choices used by highlightMinis and highlightBosses.
     */
    public enum HighlightSlayerEntities {
        OFF,
        GLOW,
        HITBOX
    }

    /**
     * Holds only primitives, so fillNulls replaces it whole when it is null and never looks
     * inside.
     */
    public static class BossLine {
        public boolean enabled = true;
        public int color = 0xFF55FFFF;
        public int width = 3;
        public boolean onlyWhenVisible = true;
    }
}
