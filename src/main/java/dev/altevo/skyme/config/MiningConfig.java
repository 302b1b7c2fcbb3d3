/*
 * Mining feature settings kept as public mutable fields whose initializers supply the defaults,
 * with related switches grouped into nested static classes that hang off one root object. Code
 * elsewhere reads and writes the fields directly. After an instance is filled from an outside
 * source, fillNulls puts fresh default groups back wherever a nested group, or one of two
 * enum-typed fields inside them, came out null.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.mining.scatha.ScathaConfig;
import dev.altevo.skyme.features.mining.skyhanni.ShMiningConfig;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.DyeColor;

public class MiningConfig {
    public boolean enableDrillFuel = true;
    public boolean commissionHighlight = true;
    public boolean callMismyla = true;
    public boolean redialOnBadSignal = true;
    public PickobulusHelper pickobulusHelper = new PickobulusHelper();
    public Commissions commissions = new Commissions();
    public CommissionBlocks commissionBlocks = new CommissionBlocks();
    public CommissionRoute commissionRoute = new CommissionRoute();
    /**
     * Boxed Boolean whose default is null rather than true or false, and fillNulls does not touch
     * it, so code reading it must handle null as a separate third state.
     */
    public Boolean callMismylaContact = null;
    public DwarvenMines dwarvenMines = new DwarvenMines();
    public CommissionWaypoints commissionWaypoints = new CommissionWaypoints();
    public CrystalsHud crystalsHud = new CrystalsHud();
    public CrystalsWaypoints crystalsWaypoints = new CrystalsWaypoints();
    public boolean duplicateLobbyAlert = true;
    public CrystalHollows crystalHollows = new CrystalHollows();
    public DwarvenWaypoints dwarvenWaypoints = new DwarvenWaypoints();
    public Glacite glacite = new Glacite();
    public ShMiningConfig skyhanni = new ShMiningConfig();
    public ScathaConfig scatha = new ScathaConfig();

    public static class CrystalsHud {
        public boolean enabled = true;
        public boolean showLocations = true;
        /**
         * Plain int with no range check here; 8 is only the starting value.
         */
        public int locationSize = 8;
    }

    public static class CrystalsWaypoints {
        public boolean enabled = true;
        public boolean findInChat = true;
        public boolean wishingCompassSolver = true;
        public boolean namesOnlyWhenLookedAt = true;
        public boolean fairyGrottoSharePrompt = false;
        public boolean shareWithSkyMePlayers = true;
        public boolean receiveFromSkyMePlayers = true;
        public boolean skyblockerNetwork = true;
        public boolean postFoundInChat = true;
        public boolean allPlacesFoundAlert = true;
        public boolean zoneEntrances = true;
        public boolean waypointList = true;
        public boolean distanceWhenLookedAt = true;
    }

    public static class CrystalHollows {
        public boolean metalDetectorHelper = true;
        public boolean professorRobotParts = true;
        public boolean kingYolkarEgg = true;
    }

    public static class DwarvenWaypoints {
        public boolean enabled = true;
        public boolean findInChat = true;
    }

    public static class PickobulusHelper {
        public boolean enablePickobulusHelper = true;
        public boolean hideHudOnCooldown = false;
        public boolean cooldownHud = true;
        public boolean readyAlert = true;
        public boolean bestSpotMarker = true;
    }

    public static class Commissions {
        public boolean glowKillTargets = true;
        public boolean completeAlert = true;
    }

    public static class CommissionBlocks {
        public boolean enabled = true;
        public boolean sneakQuickToggle = false;
        /**
         * An enum reference, so unlike the boolean fields it can come out null; fillNulls restores
         * LIME in that case.
         */
        public DyeColor color = DyeColor.LIME;
        public boolean oreColors = true;
    }

    public static class CommissionRoute {
        public boolean enabled = true;
    }

    public static class DwarvenMines {
        public boolean solveFetchur = true;
        public boolean redCarpets = true;
        public boolean solvePuzzler = true;
        public boolean enableCarpetHighlighter = true;
        /**
         * Packed int colour; read as 0xAARRGGBB, 0x4CFF0000 is alpha 0x4C (76 of 255, about 30%)
         * over pure red.
         */
        public int carpetHighlightColor = 0x4CFF0000;
    }

    /**
     * Waypoint mode whose toString gives a localized label rather than the constant name.
     */
    public enum CommissionWaypointMode {
        OFF, DWARVEN, GLACITE, BOTH;

        @Override
        public String toString() {
            // Looks up a translation key built from the constant name, e.g. BOTH gives
            // "skyme.mining.config.commissionWaypoints.mode.BOTH", so renaming a constant also
            // changes the key it needs.
            return I18n.get("skyme.mining.config.commissionWaypoints.mode." + name());
        }
    }

    public static class CommissionWaypoints {
        /**
         * Can come out null like any enum field; fillNulls resets it to BOTH.
         */
        public CommissionWaypointMode mode = CommissionWaypointMode.BOTH;
        public boolean useColor = true;
        public boolean showBaseCamp = true;
        public boolean showEmissary = true;
        public boolean hideEmissaryOnPigeon = true;
        public boolean tracerToClosest = true;
    }

    public static class Glacite {
        public boolean coldOverlay = true;
        public boolean fossilSolver = true;
        public boolean solveFossilMuncher = true;
        public boolean enableCorpseFinder = true;
        public boolean enableParsingChatCorpseFinder = true;
        public boolean corpseShareButton = false;
        public boolean enableCorpseProfitTracker = true;
        public boolean forceEnglishCorpseProfitTracker = true;
        public boolean coldOverlayInSafari = true;
    }

    /**
     * Returns a brand-new default instance when given null; otherwise it changes the given object
     * in place and returns that same object. Missing groups are taken from a single throwaway
     * defaults instance, so no two configs share a group object. Only the groups checked below are
     * repaired; primitive fields inside groups cannot be null and need no check.
     */
    public static MiningConfig fillNulls(MiningConfig config) {
        MiningConfig defaults = new MiningConfig();
        if (config == null) return defaults;
        if (config.crystalsHud == null) config.crystalsHud = defaults.crystalsHud;
        if (config.crystalsWaypoints == null) config.crystalsWaypoints = defaults.crystalsWaypoints;
        if (config.crystalHollows == null) config.crystalHollows = defaults.crystalHollows;
        if (config.dwarvenWaypoints == null) config.dwarvenWaypoints = defaults.dwarvenWaypoints;
        if (config.glacite == null) config.glacite = defaults.glacite;
        if (config.pickobulusHelper == null) config.pickobulusHelper = defaults.pickobulusHelper;
        if (config.dwarvenMines == null) config.dwarvenMines = defaults.dwarvenMines;
        if (config.commissionWaypoints == null) config.commissionWaypoints = defaults.commissionWaypoints;
        if (config.commissions == null) config.commissions = defaults.commissions;
        if (config.commissionBlocks == null) config.commissionBlocks = defaults.commissionBlocks;
        // Must stay after the commissionBlocks check above, or a null group would throw here
        // instead of being replaced.
        if (config.commissionBlocks.color == null) config.commissionBlocks.color = defaults.commissionBlocks.color;
        if (config.commissionRoute == null) config.commissionRoute = defaults.commissionRoute;
        // Relies on the commissionWaypoints check above having already run, for the same reason.
        if (config.commissionWaypoints.mode == null) config.commissionWaypoints.mode = CommissionWaypointMode.BOTH;
        // The skyhanni section repairs itself, and its return value is stored back, so whatever
        // object ShMiningConfig.fillNulls returns becomes the field.
        config.skyhanni = ShMiningConfig.fillNulls(config.skyhanni);
        return config;
    }
}
