/*
 * Holds the Kuudra settings as public mutable fields whose initializers act as defaults, with the
 * chest-profit settings in a nested ChestProfit object; KuudraCategory turns these fields into
 * settings-screen options. fillNulls patches an instance whose reference fields are null, copying
 * values from a freshly built default. Primitive fields are left alone because they cannot be
 * null.
 */
package dev.altevo.skyme.config;

import net.minecraft.ChatFormatting;

public class KuudraConfig {
    // Waypoints
    public boolean supplyWaypoints = true;
    public boolean fuelWaypoints = true;
    public DungeonsExtraConfig.WaypointType suppliesAndFuelWaypointType = DungeonsExtraConfig.WaypointType.WAYPOINT;
    public boolean ballistaBuildWaypoints = true;
    public boolean safeSpotWaypoints = true;
    public boolean pearlWaypoints = true;

    // Warnings
    public boolean noArrowPoisonWarning = true;
    /**
     * Edited through an unbounded integer field, so any int value, negatives included, can end up
     * here.
     */
    public int arrowPoisonThreshold = 32;
    public boolean kuudraGlow = true;
    public boolean dangerWarning = true;

    // Supply helper
    public boolean supplyPileWaypoints = true;
    public boolean supplyTimeMessages = true;
    public boolean supplyPickupLabels = true;

    public boolean supplyHelperHud = true;

    // Build helper
    public boolean buildHelperHud = true;
    public boolean buildHelperOnBallista = false;
    public boolean unfinishedPileWaypoints = true;
    public boolean hideDefaultPileTag = true;
    /**
     * Shown as a 0–100 slider where 0 displays as "Off".
     */
    public int stunNotificationPercent = 93;

    // Kuudra info
    public boolean kuudraHpHud = true;
    public boolean kuudraHpInWorld = true;
    /**
     * The screen limits this to 3.0–8.0 in steps of 0.1; the field itself has no bound.
     */
    public float kuudraHpSize = 4.0f;
    public boolean kuudraHpScaled = true;

    // Splits
    public boolean splitsHud = true;
    public boolean splitsChat = true;
    public boolean splitsTickTime = true;

    // Chest profit
    public ChestProfit chestProfit = new ChestProfit();

    /**
     * A separate object, so it can be null on its own; fillNulls checks it before its colours.
     */
    public static class ChestProfit {
        public boolean enableProfitCalculator = true;
        public boolean includeKismet = true;
        public boolean includeEssence = true;
        public int neutralThreshold = 1000;
        public ChatFormatting neutralColor = ChatFormatting.DARK_GRAY;
        public ChatFormatting profitColor = ChatFormatting.DARK_GREEN;
        public ChatFormatting lossColor = ChatFormatting.RED;
        public ChatFormatting incompleteColor = ChatFormatting.BLUE;
    }

    /**
     * A null argument yields a brand-new default instance; any other argument is patched in place
     * and returned as the same reference.
     */
    public static KuudraConfig fillNulls(KuudraConfig kuudra) {
        // Built on every call, so a ChestProfit taken from it is not shared with any other config.
        KuudraConfig def = new KuudraConfig();

        if (kuudra == null) {
            return def;
        }

        if (kuudra.suppliesAndFuelWaypointType == null) {
            kuudra.suppliesAndFuelWaypointType = def.suppliesAndFuelWaypointType;
        }

        // Must run before the colour checks, which dereference chestProfit; when it substitutes
        // the default block, those checks find nothing null.
        if (kuudra.chestProfit == null) {
            kuudra.chestProfit = def.chestProfit;
        }
        if (kuudra.chestProfit.neutralColor == null) {
            kuudra.chestProfit.neutralColor = def.chestProfit.neutralColor;
        }
        if (kuudra.chestProfit.profitColor == null) {
            kuudra.chestProfit.profitColor = def.chestProfit.profitColor;
        }
        if (kuudra.chestProfit.lossColor == null) {
            kuudra.chestProfit.lossColor = def.chestProfit.lossColor;
        }
        if (kuudra.chestProfit.incompleteColor == null) {
            kuudra.chestProfit.incompleteColor = def.chestProfit.incompleteColor;
        }

        return kuudra;
    }
}
