/*
 * Exposes package-private economy logic to tests through public static methods. Most methods
 * forward directly. tradeDisplay and verdict also pass the current market guard config, so test
 * results depend on the loaded configuration.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.features.misc.hannimisc.ChestListOverlay;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Test access to the economy features' package-private verdict and highlight
 * logic, checkable without a live screen, connection or price feed.
 */
public final class EconomyTestHooks {

    private EconomyTestHooks() {
    }

    /**
     * Each of these three returns the display the feature currently holds, with no screen needed.
     */
    public static ChestListOverlay.Display sackDisplay() {
        return SackDisplay.currentDisplay();
    }

    public static ChestListOverlay.Display marketGuardDisplay() {
        return MarketGuard.currentDisplay();
    }

    public static ChestListOverlay.Display tradeGuardDisplay() {
        return TradeGuard.currentDisplay();
    }

    public static ChestListOverlay.Display tradeDisplay(List<ItemStack> myStuff, List<ItemStack> theirStuff) {
        return TradeGuard.display(myStuff, theirStuff, EconomyFeatures.config().marketGuard);
    }

    public static boolean isTrade(String title) {
        return TradeGuard.isTrade(title);
    }

    /**
     * Clears the underbid state, so a test can make the next update copy a price again.
     */
    public static void resetUnderbid() {
        CopyUnderbidPrice.reset();
    }

    public static String verdict(double price, boolean bazaarItem, boolean hasReference,
            String referenceLabel, boolean timedOut) {
        return MarketGuard.verdict(price, bazaarItem, hasReference, referenceLabel, timedOut,
                EconomyFeatures.config().marketGuard);
    }

    /**
     * Formats the selected reference as the value truncated to a whole number, a space and its
     * quality, so 1234.9 becomes "1234 " followed by the quality; returns an empty string when
     * nothing is selected.
     */
    public static String reference(Double listed, Double average, Double vendor) {
        return MarketGuard.select(listed, average, vendor)
                .map(selected -> (long) selected.value() + " " + selected.quality())
                .orElse("");
    }
}
