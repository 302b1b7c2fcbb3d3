/*
 * Holds the combat feature settings as a tree of nested objects with public mutable fields, each
 * starting at its default value. Four sections (ghost counter, draconic sacrifice, ender node and
 * dragon profit) each own a separate TrackerSettings instance, one object per section. fillNulls
 * is the repair step: it takes an instance whose nested objects, collections or enum fields may be
 * null and fills each gap from a freshly built default instance. Fields of primitive type need no
 * repair, since they can never be null.
 */
package dev.altevo.skyme.config;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class CombatConfig {

    /**
     * Returns a fully populated config. A null argument yields a new default instance. Otherwise
     * the argument itself is changed in place and returned. Checks run parent first, then
     * children: each child check dereferences its parent, so the parent must already be non-null
     * or a NullPointerException would follow.
     */
    public static CombatConfig fillNulls(CombatConfig config) {
        // A new default instance is built on every call. Each gap therefore receives its own
        // object, and the repaired config shares no nested object with any other config.
        CombatConfig defaults = new CombatConfig();
        if (config == null) {
            return defaults;
        }

        // Example: if ghostCounter is null, it becomes the default GhostCounter, whose textLines
        // and tracker are already set. The next two checks then change nothing. They only matter
        // when ghostCounter was present but partly null.
        if (config.ghostCounter == null) config.ghostCounter = defaults.ghostCounter;
        if (config.ghostCounter.textLines == null) config.ghostCounter.textLines = defaults.ghostCounter.textLines;
        if (config.ghostCounter.tracker == null) config.ghostCounter.tracker = defaults.ghostCounter.tracker;

        if (config.endIsland == null) config.endIsland = defaults.endIsland;
        if (config.endIsland.draconicSacrificeTracker == null) config.endIsland.draconicSacrificeTracker = defaults.endIsland.draconicSacrificeTracker;
        if (config.endIsland.draconicSacrificeTracker.tracker == null) config.endIsland.draconicSacrificeTracker.tracker = defaults.endIsland.draconicSacrificeTracker.tracker;
        if (config.endIsland.dragon == null) config.endIsland.dragon = defaults.endIsland.dragon;

        // Mobs, Broodmother, CocoonOverlay and PartyMembers hold only primitive fields, so only
        // the section object itself is checked.
        if (config.mobs == null) config.mobs = defaults.mobs;

        if (config.deployable == null) config.deployable = defaults.deployable;
        // Only null is replaced, with the default four-family set. An empty set is kept as it is,
        // so it means that no deployable families are shown.
        if (config.deployable.displayTypes == null) config.deployable.displayTypes = defaults.deployable.displayTypes;

        if (config.broodmother == null) config.broodmother = defaults.broodmother;

        if (config.cocoonOverlay == null) config.cocoonOverlay = defaults.cocoonOverlay;

        if (config.damageIndicator == null) config.damageIndicator = defaults.damageIndicator;
        if (config.damageIndicator.bossName == null) config.damageIndicator.bossName = defaults.damageIndicator.bossName;
        // As with displayTypes, an empty bossesToShow set is kept rather than reset to the default
        // categories.
        if (config.damageIndicator.bossesToShow == null) config.damageIndicator.bossesToShow = defaults.damageIndicator.bossesToShow;

        if (config.flare == null) config.flare = defaults.flare;
        // The colour and number fields of Flare are ints and need no check. Only its three enum
        // fields can be null.
        if (config.flare.alertType == null) config.flare.alertType = defaults.flare.alertType;
        if (config.flare.displayType == null) config.flare.displayType = defaults.flare.displayType;
        if (config.flare.outlineType == null) config.flare.outlineType = defaults.flare.outlineType;

        if (config.enderNodeTracker == null) config.enderNodeTracker = defaults.enderNodeTracker;
        if (config.enderNodeTracker.tracker == null) config.enderNodeTracker.tracker = defaults.enderNodeTracker.tracker;

        if (config.dragonProfitTracker == null) config.dragonProfitTracker = defaults.dragonProfitTracker;
        if (config.dragonProfitTracker.tracker == null) config.dragonProfitTracker.tracker = defaults.dragonProfitTracker.tracker;

        if (config.partyMembers == null) config.partyMembers = defaults.partyMembers;

        // List.of throws on null elements, so this list can only be built after the lines above
        // have made all four trackers non-null.
        List<TrackerSettings> trackers = List.of(
            config.ghostCounter.tracker,
            config.endIsland.draconicSacrificeTracker.tracker,
            config.enderNodeTracker.tracker,
            config.dragonProfitTracker.tracker
        );
        for (TrackerSettings tracker : trackers) {
            // The values written here match the initialisers in TrackerSettings. A tracker with
            // missing enums ends up in the same state as a newly created one.
            if (tracker.defaultDisplayMode == null) tracker.defaultDisplayMode = DefaultDisplayMode.REMEMBER_LAST;
            if (tracker.priceSource == null) tracker.priceSource = PriceSource.BAZAAR_INSTANT_BUY;
        }

        // The same reference that was passed in comes back, so callers may ignore the return value
        // or reassign from it.
        return config;
    }

    // ================= Import Bookkeeping =================

    /** true once settings have been imported from SkyHanni */
    public boolean importedFromSkyHanni = false;

    // ================= Ghost Counter =================

    public GhostCounter ghostCounter = new GhostCounter();

    /**
     * The ghost counter settings. Its tracker is a separate instance from the other three
     * trackers.
     */
    public static class GhostCounter {
        public boolean enabled = true;
        // which lines the ghost counter shows
        public java.util.List<GhostLine> textLines = new java.util.ArrayList<>(java.util.List.of(GhostLine.values()));
        public TrackerSettings tracker = new TrackerSettings();
    }

    /**
     * The declaration order of these constants sets the default order of the textLines list.
     */
    public enum GhostLine {
        KILLS,
        GHOSTS_SINCE_SORROW,
        MAX_KILL_COMBO,
        COMBAT_XP_GAINED,
        AVERAGE_MAGIC_FIND,
        BESTIARY_KILLS
    }

    // ================= The End =================

    public EndIsland endIsland = new EndIsland();

    /**
     * The End settings: a chat toggle plus two nested sections. fillNulls repairs both nested
     * sections.
     */
    public static class EndIsland {
        public boolean endstoneProtectorChat = true;
        public DraconicSacrificeTracker draconicSacrificeTracker = new DraconicSacrificeTracker();
        public Dragon dragon = new Dragon();
    }

    /**
     * Draconic sacrifice tracking settings. The onlyInVoidSlate flag narrows where tracking
     * applies.
     */
    public static class DraconicSacrificeTracker {
        public boolean enabled = true;
        public boolean onlyInVoidSlate = true;
        public TrackerSettings tracker = new TrackerSettings();
    }

    /**
     * Only primitive fields, so fillNulls checks just the Dragon object itself.
     */
    public static class Dragon {
        // notify about Superior Dragons
        public boolean superiorNotify = true;
        // per-dragon chat messages
        public boolean chat = true;
        // prefix dragon chat notifications with the mod's tag
        public boolean messagePrefix = true;
    }

    // ================= Mobs =================

    public Mobs mobs = new Mobs();

    public static class Mobs {
        public boolean areaBossHighlight = true;
        public boolean arachneKeeperHighlight = true;
        public boolean corleoneHighlighter = true;
        public boolean specialZealotHighlighter = true;
        public boolean arachneBossHighlighter = true;
        public boolean showArachneSpawnTimer = true;
        public boolean arachneKillTimer = true;
        public boolean endermanTeleportationHider = true;
        public boolean hideNameTagArachneMinis = true;
    }

    // ================= Deployable =================

    public Deployable deployable = new Deployable();

    public static class Deployable {
        public boolean enabled = true;
        // for stacking tiers of the same family only the highest tier is shown
        public boolean highestTierOnly = true;
        public boolean removedAlert = true;
        // which deployable families to show
        public Set<DeployableType> displayTypes = EnumSet.of(DeployableType.FLUX, DeployableType.LANTERN, DeployableType.UMBERELLA, DeployableType.BLACK_HOLE);
    }

    public enum DeployableType {
        FLUX,
        LANTERN,
        UMBERELLA,
        BLACK_HOLE
    }

    // ================= Broodmother =================

    public Broodmother broodmother = new Broodmother();

    public static class Broodmother {
        public boolean countdown = true;
    }

    // ================= Cocoon Overlay =================
    // Whether to show a hatch countdown and the contained-mob name for cocoons.
    public CocoonOverlay cocoonOverlay = new CocoonOverlay();

    public static class CocoonOverlay {
        public boolean showCocoonTimerTillHatch = true;
        public boolean showCocoonContainedMobName = true;
    }

    // ================= Damage Indicator =================

    public DamageIndicator damageIndicator = new DamageIndicator();

    /**
     * The damage indicator settings. fillNulls checks its two non-primitive fields, bossName and
     * bossesToShow.
     */
    public static class DamageIndicator {
        public boolean enabled = true;
        /**
         * HIDDEN is the default. fillNulls restores this value when the field is null.
         */
        public NameVisibility bossName = NameVisibility.HIDDEN;
        // every boss category except DUMMY and HEADLESS_HORSEMAN by default
        public Set<BossCategory> bossesToShow = EnumSet.complementOf(EnumSet.of(BossCategory.DUMMY, BossCategory.HEADLESS_HORSEMAN));
        public boolean hideDamageSplash = true;
        public boolean showDamageOverTime = false;
        public boolean hideVanillaNametag = false;
        public boolean shurikenIndicator = true;
        public boolean twilightIndicator = true;
        public boolean compactStatusEffects = false;

        // Boss-specific indicators.
        public boolean bossHpBox = true;
        public boolean timeToKillSlayer = true;
        public boolean spiderShowInvincible = true;
        public boolean spiderPhaseDisplay = true;
        public boolean zombieBoomDisplay = true;
        public boolean endermanPhaseDisplay = true;
        public boolean laserPhaseTimer = true;
        // keep the health shown during the laser phase
        public boolean showHealthDuringLaser = false;
        public boolean blazePhaseDisplay = true;
        public boolean blazeShieldName = false;
        public boolean vampireHpTillSteak = true;
        public boolean vampireManiaCircles = true;
        public boolean vampirePercentage = true;
        public boolean magmaBossDisplay = true;
    }

    /**
     * HIDDEN, FULL_NAME and SHORT_NAME are the choices for DamageIndicator.bossName.
     */
    public enum NameVisibility {
        HIDDEN,
        FULL_NAME,
        SHORT_NAME
    }

    /**
     * The set of boss categories that bossesToShow selects from.
     */
    public enum BossCategory {
        NETHER_MINI_BOSSES,
        VANQUISHER,
        ENDERSTONE_PROTECTOR,
        ENDER_DRAGON,
        REVENANT_HORROR,
        TARANTULA_BROODFATHER,
        SVEN_PACKMASTER,
        VOIDGLOOM_SERAPH,
        INFERNO_DEMONLORD,
        HEADLESS_HORSEMAN,
        DUNGEON_FLOOR_1,
        DUNGEON_FLOOR_2,
        DUNGEON_FLOOR_3,
        DUNGEON_FLOOR_4,
        DUNGEON_FLOOR_5,
        DUNGEON_FLOOR_6,
        DIANA_MOBS,
        SEA_CREATURES,
        DUMMY,
        ARACHNE,
        THE_RIFT_BOSSES,
        RIFTSTALKER_BLOODFIEND,
        REINDRAKE,
        GARDEN_PESTS,
        BROODMOTHER,
        KUUDRA
    }

    // ================= Party Members =================
    // Highlight fellow party members with an outline.
    public PartyMembers partyMembers = new PartyMembers();

    public static class PartyMembers {
        public boolean enabled = true;
        // ARGB colour of the outline
        public int outlineColor = 0xF555FF55;
    }

    // ================= Flare =================
    public Flare flare = new Flare();

    /**
     * All flare settings. fillNulls repairs only the three enum fields.
     */
    public static class Flare {
        public boolean enabled = true;

        // Expiration alerts.
        public FlareAlertType alertType = FlareAlertType.CHAT;
        public boolean expireSound = true;
        public int warnWhenAboutToExpire = 5;

        public boolean flashScreen = false;
        /**
         * This holds the same value as sosColor.
         */
        public int flashColor = 0x999F0005;

        // Display.
        public FlareDisplayType displayType = FlareDisplayType.GUI;
        public FlareOutlineType outlineType = FlareOutlineType.NONE;
        // ARGB colours of each flare type
        public int warningColor = 0x991DFF88;
        public int alertColor = 0x99009F89;
        public int sosColor = 0x999F0005;

        public boolean showManaBuff = true;
        public boolean hideParticles = false;
    }

    /**
     * BOTH combines the GUI and WORLD choices, as the names show.
     */
    public enum FlareDisplayType {
        GUI,
        WORLD,
        BOTH
    }

    /**
     * CHAT_TITLE combines the CHAT and TITLE alerts. NONE is the off choice.
     */
    public enum FlareAlertType {
        NONE,
        CHAT,
        TITLE,
        CHAT_TITLE
    }

    public enum FlareOutlineType {
        NONE,
        FILLED,
        WIREFRAME,
        CIRCLE
    }

    // ================= Ender Node Tracker =================

    public EnderNodeTracker enderNodeTracker = new EnderNodeTracker();

    /**
     * Ender node tracking settings with their own TrackerSettings instance.
     */
    public static class EnderNodeTracker {
        public boolean enabled = true;
        public boolean onlyPickaxe = false;
        public TrackerSettings tracker = new TrackerSettings();
    }

    // ================= Dragon Profit Tracker =================

    public DragonProfitTracker dragonProfitTracker = new DragonProfitTracker();

    /**
     * Dragon profit tracking settings with their own TrackerSettings instance.
     */
    public static class DragonProfitTracker {
        public boolean enabled = true;
        // count leeched dragon kills
        public boolean countLeechedDragons = true;
        public TrackerSettings tracker = new TrackerSettings();
    }

    // ================= Tracker Settings =================

    /**
     * Tracker configuration shared by the ghost, draconic sacrifice, ender node and dragon profit trackers.
     */
    public static class TrackerSettings {
        public boolean showRecentDrops = true;
        public boolean excludeHiddenItemsInPrice = false;
        // max items shown
        public int itemsShown = 10;
        public boolean profitPerHour = true;
        public boolean hideOutsideInventory = false;
        public boolean warningChat = true;
        /**
         * The threshold is an int. 5_000_000 fits well below the int maximum of 2,147,483,647, but
         * thresholds above that maximum cannot be stored.
         */
        public int minimumChat = 5_000_000;
        public boolean warningTitle = true;
        public int minimumTitle = 5_000_000;
        /**
         * This is one of the two TrackerSettings fields that fillNulls resets when null.
         */
        public DefaultDisplayMode defaultDisplayMode = DefaultDisplayMode.REMEMBER_LAST;
        public boolean showUptime = true;
        public boolean onlyShowSession = true;
        public int afkTimeout = 60;
        /**
         * The second field that fillNulls resets when null. Its default is BAZAAR_INSTANT_BUY.
         */
        public PriceSource priceSource = PriceSource.BAZAAR_INSTANT_BUY;
    }

    /**
     * REMEMBER_LAST is the default for every tracker, both here and in fillNulls.
     */
    public enum DefaultDisplayMode {
        TOTAL,
        SESSION,
        REMEMBER_LAST
    }

    /**
     * The choices for TrackerSettings.priceSource.
     */
    public enum PriceSource {
        BAZAAR_INSTANT_BUY,
        BAZAAR_INSTANT_SELL,
        NPC_SELL
    }
}
