/*
 * Static pass-throughs that let tests drive the HanniMisc features without a running game: they
 * feed chat lines, menu slot maps, tooltips and tick calls into the feature classes and read back
 * their state. Hooks that need a controlled input (the shift key, the Jerry state) set a static
 * override field on the feature, make the call, then clear the field in a finally block. Feature
 * state is static and shared between calls, so the reset hooks (storage, restart title,
 * Perkpocalypse) clear it between test cases. The display hooks flatten a chest-list display into
 * plain strings for comparison.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Test-only entry points for the HanniMisc features. Kept out of the feature classes so they stay free of test-only API.
 */
public final class HanniMiscTestHooks {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private HanniMiscTestHooks() {}

    public static void importSettings(JsonObject json, HanniMiscConfig config) {
        HanniMisc.importSettings(json, config);
    }

    public static String formatDuration(long millis) {
        return HanniMisc.formatDuration(millis);
    }

    /**
     * May return null, passed straight through from the overlay.
     */
    public static @Nullable String brewingTip(int itemNumber, String phaseName) {
        return BrewingStandOverlay.stackTip(itemNumber, phaseName);
    }

    public static void xpInInventory(List<Component> tooltip) {
        HanniTooltips.xpInInventory(tooltip);
    }

    public static void wizardPortal(ItemStack stack, List<Component> tooltip) {
        HanniTooltips.wizardPortal(stack, tooltip);
    }

    // pass shift explicitly so tests do not depend on the physical key state
    public static void petExp(ItemStack stack, List<Component> tooltip, boolean shift) {
        // The override wins over the real key state inside petExp.
        HanniTooltips.shiftForTesting = shift;
        try {
            HanniTooltips.petExp(stack, tooltip);
        } finally {
            // Cleared in finally so a throwing petExp cannot leave later tooltips stuck on the
            // test's shift value.
            HanniTooltips.shiftForTesting = null;
        }
    }

    public static void chJoinChat(String stripped) {
        JoinCrystalHollows.onChat(stripped);
    }

    public static boolean chJoinWaypointShown() {
        return JoinCrystalHollows.waypointShownForTesting();
    }

    public static void restartCheck(List<String> strippedLines) {
        ServerRestartTitle.check(strippedLines);
    }

    // start a fresh title the way the server-switch event does
    public static void restartServerSwitch() {
        // Uses the wall clock as the switch time, so the title starts at the moment of the call.
        ServerRestartTitle.onServerSwitch(System.currentTimeMillis());
    }

    // the stripped text currently set as the title, or null when none
    public static @Nullable String restartTitle() {
        String text = ServerRestartTitle.currentTextForTesting();
        // Strips formatting codes so tests compare plain text; a null title stays null.
        return text == null ? null : ChatFormatting.stripFormatting(text);
    }

    public static void restartReset() {
        ServerRestartTitle.resetForTesting();
    }

    public static void upgradeMenu(String containerName, Map<Integer, ItemStack> slots) {
        UpgradeReminder.onInventoryFullyOpened(containerName, slots);
    }

    public static void upgradeChat(String stripped) {
        UpgradeReminder.onChat(stripped);
    }

    public static void upgradeSecond() {
        // The reminder time is cleared before the tick, so each call runs the tick against a reset
        // reminder time.
        UpgradeReminder.resetReminderTimeForTesting();
        UpgradeReminder.onSecond();
    }

    public static long durationMillis(String duration) {
        return UpgradeReminder.durationMillis(duration);
    }

    public static void resetStorage() {
        HanniMiscStorage.resetForTesting();
    }

    // the tracked account upgrade name
    public static @Nullable String accountUpgradeName() {
        HanniMiscStorage.PlayerData data = HanniMiscStorage.player();
        // Null when no player data is loaded or no account upgrade is tracked.
        return data == null || data.accountUpgrade == null ? null : data.accountUpgrade.name;
    }

    public static void setLimbo(boolean inLimbo, long storedPlaytimeMillis) {
        LimboTimeTracker.setInLimboForTesting(inLimbo, storedPlaytimeMillis);
    }

    public static void limboServerChange(String newServer, @Nullable String previousServer) {
        LimboTimeTracker.onServerChange(newServer, previousServer);
    }

    public static boolean inLimbo() {
        return LimboTimeTracker.inLimbo();
    }

    // {playtime, personal best}
    public static int[] limboStats() {
        HanniMiscStorage.PlayerData data = HanniMiscStorage.player();
        // Zeros stand in for both values when no player data is loaded.
        return data == null ? new int[]{0, 0} : new int[]{data.limbo.playtime, data.limbo.personalBest};
    }

    public static void limboPlaytimeMinutes(int minutes) {
        LimboPlaytime.setMinutesForTesting(minutes);
    }

    public static void limboTooltip(List<Component> tooltip, int shiftState) {
        LimboPlaytime.modifyTooltip(tooltip, shiftState);
    }

    public static String minutesAsHours(int minutes) {
        return LimboPlaytime.formatMinutesAsHours(minutes);
    }

    public static @Nullable String chargeBottleMessage(List<String> hands) {
        return ChargeBottleNotification.message(hands);
    }

    public static void perkpocalypseCalendar(String containerName, Map<Integer, ItemStack> slots) {
        PerkpocalypseWarning.onInventoryFullyOpened(containerName, slots);
    }

    public static @Nullable String perkpocalypseMayor() {
        return PerkpocalypseWarning.knownMayorForTesting();
    }

    // run one second tick with an explicit jerry state
    public static void perkpocalypseSecond(boolean jerryActive) {
        // The override replaces the real Jerry check for this one tick only.
        PerkpocalypseWarning.jerryActiveForTesting = jerryActive;
        try {
            PerkpocalypseWarning.onSecond();
        } finally {
            // Cleared in finally even if onSecond throws.
            PerkpocalypseWarning.jerryActiveForTesting = null;
        }
    }

    public static void perkpocalypseReset() {
        PerkpocalypseWarning.resetForTesting();
    }

    /**
     * Takes the current time as a parameter so tests choose the reference instant.
     */
    public static @Nullable Long perkpocalypseExpire(long now) {
        return PerkpocalypseWarning.expireTime(now);
    }

    public static boolean gfsPiggyChat(String stripped) {
        return GfsPiggyBank.onChat(stripped);
    }

    public static List<String> coralDisplay() {
        return texts(CoralFishHelper.currentDisplay());
    }

    public static List<String> coralDisplayFor(List<String> coralNames, int slotA, int slotB) {
        return texts(CoralFishHelper.constructDisplay(coralNames, slotA, slotB));
    }

    public static List<String> georgeDisplay() {
        return texts(GeorgeHelper.currentDisplay());
    }

    public static List<String> georgeDisplayFor(List<String> petPaneLines) {
        return texts(GeorgeHelper.constructDisplay(petPaneLines));
    }

    // header, row texts and footer of a display, in order
    private static List<String> texts(ChestListOverlay.Display display) {
        // Copies the header into a new list, then appends each row's text, then the footer lines;
        // header [A], rows r1 and r2, footer [F] gives [A, r1, r2, F].
        List<String> result = new ArrayList<>(display.header());
        for (ChestListOverlay.Row row : display.rows()) result.add(row.text());
        result.addAll(display.footer());
        return result;
    }

    public static void setCurrentPetUuid(@Nullable String uuid) {
        HighlightCurrentPet.currentPetUuidForTesting = uuid;
    }

    public static void petMenu(String containerName, Map<Integer, ItemStack> slots) {
        HighlightCurrentPet.onInventoryFullyOpened(containerName, slots);
    }

    public static int highlightedPetSlot() {
        return HighlightCurrentPet.highlightSlotForTesting();
    }

    public static String rewriteViewRecipe(String message) {
        return HanniCommands.rewriteViewRecipe(message);
    }

    public static String rewriteGfs(String message) {
        return HanniCommands.rewriteGfs(message);
    }

    // inject recipe item, item id and sack name data for isolated tests
    public static void setNeuData(List<String> viewRecipeItems, Set<String> itemIds, Set<String> sackNames) {
        // Copies the three collections over the repo-loaded ones; display names and level-200 pets
        // keep their loaded or default values.
        HanniNeuData.setForTesting(viewRecipeItems, itemIds, sackNames);
    }

    public static void castRod() {
        // Marks a rod cast so the fishing state can be read back through isFishing.
        ChargeBottleNotification.castForTesting();
    }

    public static boolean isFishing() {
        return ChargeBottleNotification.isFishing();
    }
}
