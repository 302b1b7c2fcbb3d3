/*
 * Gives callers outside the minion package one public static entry point to the state and hooks of
 * the minion features, the upgrade helper, the item data, the XP lookup, fuel routing and the
 * inferno profit tracker. Apart from matches and trackerLines, each method forwards to a single
 * call, and the class keeps no state of its own. A reset call clears both the feature state and
 * the upgrade helper's item state, so a case can start without leftovers from an earlier one.
 */
package dev.altevo.skyme.features.misc.minion;

import io.github.moulberry.repo.data.NEURecipe;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class MinionsTestAccess {
    public static final int FUEL_SLOT = 19;
    public static final int PICKUP_SLOT = 53;

    private MinionsTestAccess() {
    }

    /**
     * Clears the feature state first and then the upgrade helper's items. Call it before each case
     * so that earlier chat lines, clicks or item data don't carry over.
     */
    public static void reset() {
        MinionFeatures.resetForTesting();
        MinionUpgradeHelper.resetItems();
    }

    public static void setLastClickedEntity(@Nullable Vec3 position) {
        MinionFeatures.setLastClickedEntityForTesting(position);
    }

    public static void checkClosed() {
        MinionFeatures.checkClosed();
    }

    public static boolean minionInventoryOpen() {
        return MinionFeatures.minionInventoryOpen;
    }

    public static @Nullable String hopperDisplay() {
        return MinionFeatures.displayForTesting();
    }

    public static void chat(String message) {
        MinionFeatures.onChat(message);
    }

    public static String minionName(String name, int tier) {
        return MinionFeatures.getMinionName(name, tier);
    }

    public static String locationKey(Vec3 position) {
        return MinionFeatures.locationKey(position);
    }

    /**
     * Picks a pattern by key and tests the line against it. The title key uses find, so it can
     * match anywhere in the line. The other keys use matches, which needs the whole line. An
     * unknown key such as "foo" throws IllegalArgumentException.
     */
    public static boolean matches(String pattern, String line) {
        return switch (pattern) {
            case "title" -> MinionFeatures.MINION_TITLE.matcher(line).find();
            case "eyedrops" -> MinionFeatures.EYEDROPS_RAN_OUT.matcher(line).matches();
            case "place" -> MinionFeatures.MINION_PLACE.matcher(line).matches();
            case "pickup" -> MinionFeatures.MINION_PICKUP.matcher(line).matches();
            case "coin" -> MinionFeatures.MINION_COIN.matcher(line).matches();
            case "upgrade" -> MinionFeatures.MINION_UPGRADE.matcher(line).matches();
            case "inferno" -> InfernoMinionProfitTracker.INFERNO_MINION_TITLE.matcher(line).matches();
            // The line is split on newlines and passed through withWrappedLines first. The key
            // then succeeds if any resulting line fully matches REQUIRED_ITEMS.
            case "required" -> MinionUpgradeHelper.withWrappedLines(List.of(line.split("\n"))).stream()
                    .anyMatch(l -> MinionUpgradeHelper.REQUIRED_ITEMS.matcher(l).matches());
            default -> throw new IllegalArgumentException(pattern);
        };
    }

    public static @Nullable ItemStack upgradeButton() {
        return MinionUpgradeHelper.displayItemForTesting();
    }

    public static int upgradeItemsNeeded() {
        return MinionUpgradeHelper.itemsNeededForTesting();
    }

    public static @Nullable String upgradeItem() {
        return MinionUpgradeHelper.internalNameForTesting();
    }

    public static boolean clickUpgradeButton(int slot) {
        // Simulates a click on the given slot with an empty stack and zero for both trailing int
        // arguments. The result is whatever onClickSlot returns.
        return MinionUpgradeHelper.INSTANCE.onClickSlot(slot, ItemStack.EMPTY, 0, 0);
    }

    public static void setItems(Map<String, String> displayNames,
                                @Nullable Map<String, Set<NEURecipe>> recipes) {
        MinionItems.setForTesting(displayNames, recipes);
    }

    public static MinionItems.Primitive primitive(String item) {
        return MinionItems.primitiveMultiplier(item);
    }

    public static String xpSkill(String minionName) {
        return MinionXP.skillForTesting(minionName);
    }

    public static InfernoMinionProfitTracker.@Nullable Data trackerSession() {
        return InfernoMinionProfitTracker.TRACKER.sessionForTesting();
    }

    public static List<MinionItemTracker.Line> trackerLines(boolean perhour) {
        // The tracker is refreshed before its lines are read, so these two calls always run in
        // this order.
        InfernoMinionProfitTracker.TRACKER.update();
        return InfernoMinionProfitTracker.TRACKER.lines(perhour);
    }

    public static void resetTrackerMode() {
        InfernoMinionProfitTracker.TRACKER.resetDisplayModeForTesting();
    }

    public static void trackerChat(Component component) {
        InfernoMinionProfitTracker.onChat(component);
    }

    public static void fuelRoute(String item) {
        MinionFuel.route(item);
    }

    public static boolean trackerShown() {
        return InfernoMinionProfitTracker.shownForTesting();
    }

    public static void setTrackerLeftAt(long timestamp) {
        InfernoMinionProfitTracker.setCollectionTimeForTesting(timestamp);
    }

    public static Set<String> fuelIds() {
        return InfernoMinionProfitTracker.fuelIdsForTesting();
    }
}
