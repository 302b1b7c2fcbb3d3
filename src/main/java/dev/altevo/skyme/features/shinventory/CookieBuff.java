/*
 * Tracks when the profile's Booster Cookie buff ends, stored as an epoch-millisecond expiry in
 * ShInvStorage profile data; hasCookieBuff compares it with the clock. The consume chat message
 * pushes the expiry four days forward. Lore is re-read to re-sync it whenever the SkyBlock Menu,
 * Community Shop or Fame Rank screen has fully opened. Every write goes through setExpiry, which
 * does nothing when there is no profile.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

public final class CookieBuff {
    private static final Pattern BOOSTER_COOKIE_ATE = Pattern.compile("§eYou consumed a §6Booster Cookie§e!.*");
    private static final Pattern COOKIE_DURATION = Pattern.compile("\\s*§7Duration: §a(?<time>.*)");
    private static final Pattern NO_COOKIE_ACTIVE_SB_MENU = Pattern.compile(" §7Status: §cNot active!");
    /**
     * Each of the two alternatives must match a whole lore line, since this notice is split over
     * two consecutive lines.
     */
    private static final Pattern NO_COOKIE_ACTIVE_COOKIE_MENU = Pattern.compile("§7§cYou do not currently have a|§cBooster Cookie active!");
    private static final Pattern COOKIE_GUI_STACK = Pattern.compile("^Booster Cookie$");
    private static final Pattern SKYBLOCK_MENU = Pattern.compile("SkyBlock Menu");
    /**
     * Used with matches(), so the title must be exactly "Community Shop" or "Fame Rank".
     */
    private static final Pattern FAME_RANK_GUI = Pattern.compile("^Community Shop|Fame Rank$");

    private static final long FOUR_DAYS = 1000L * 60 * 60 * 24 * 4;
    /**
     * An expiry of 1 ms is long past yet non-zero, which marks the buff as known to be inactive;
     * handleSkyBlockMenu overwrites a 0 expiry but not this one.
     */
    private static final long FAR_PAST = 1L;

    private CookieBuff() {
    }

    public static boolean hasCookieBuff() {
        ShInvStorage.ProfileData profile = ShInvStorage.profile();
        return profile != null && profile.boosterCookieExpiryTime > System.currentTimeMillis();
    }

    private static void setExpiry(long timestamp) {
        ShInvStorage.ProfileData profile = ShInvStorage.profile();
        if (profile == null) return;
        profile.boosterCookieExpiryTime = timestamp;
        // Flags the profile data as changed in ShInvStorage.
        ShInvStorage.markDirty();
    }

    static void onChat(String stripped) {
        if (!BOOSTER_COOKIE_ATE.matcher(stripped).matches()) {
            return;
        }
        ShInvStorage.ProfileData profile = ShInvStorage.profile();
        if (profile == null) return;
        // Extend a still-running buff; otherwise start counting from now.
        long expiry = profile.boosterCookieExpiryTime > System.currentTimeMillis()
                ? profile.boosterCookieExpiryTime
                : System.currentTimeMillis();
        // Example: with 1 day left, the new expiry is now plus 5 days; with an expired buff, it is
        // now plus 4 days (345,600,000 ms).
        setExpiry(expiry + FOUR_DAYS);
    }

    static void onFullyOpened(MiscInventory.Inventory inventory) {
        if (SKYBLOCK_MENU.matcher(inventory.title).matches()) {
            handleSkyBlockMenu(inventory.items());
        } else if (FAME_RANK_GUI.matcher(inventory.title).matches()) {
            processCookieStacks(inventory.items());
        }
    }

    private static void handleSkyBlockMenu(Map<Integer, ItemStack> items) {
        ItemStack stack = null;
        // There is no break, so the last stack named exactly "Booster Cookie" is used.
        for (ItemStack value : items.values()) {
            String name = value.getHoverName().getString();
            if (COOKIE_GUI_STACK.matcher(name).matches()) {
                stack = value;
            }
        }

        if (stack == null) {
            // The menu shows no cookie item, so the buff is recorded as inactive.
            setExpiry(FAR_PAST);
            return;
        }

        List<String> lore = MiscItems.lore(stack);

        Matcher durationMatch = ShInvUtil.firstMatcher(COOKIE_DURATION, lore);
        if (durationMatch != null) {
            Long duration = ShSkyBlockTime.durationMillis(durationMatch.group("time"));
            // A null duration leaves the stored expiry as it was.
            if (duration != null) {
                setExpiry(System.currentTimeMillis() + duration);
            }
        }

        // This check runs after the duration check, so a "Not active" line overrides an expiry
        // just set from a duration. The stored value is replaced only when it is 0 or still in the
        // future, so an expiry already in the past stays untouched.
        if (ShInvUtil.firstMatcher(NO_COOKIE_ACTIVE_SB_MENU, lore) != null) {
            ShInvStorage.ProfileData profile = ShInvStorage.profile();
            if (profile != null && (profile.boosterCookieExpiryTime == 0
                    || profile.boosterCookieExpiryTime > System.currentTimeMillis())) {
                setExpiry(FAR_PAST);
            }
        }
    }

    private static void processCookieStacks(Map<Integer, ItemStack> items) {
        ItemStack stack = null;
        for (ItemStack value : items.values()) {
            String name = value.getHoverName().getString();
            if (COOKIE_GUI_STACK.matcher(name).matches()) {
                stack = value;
                break;
            }
        }
        if (stack == null) return;

        List<String> lore = MiscItems.lore(stack);
        // Lines are read in order, and the first decisive line ends the scan. A duration line sets
        // the expiry; a "no cookie" line followed by the second half sets FAR_PAST.
        for (int i = 0; i < lore.size(); i++) {
            String s = lore.get(i);
            Matcher durationMatch = COOKIE_DURATION.matcher(s);
            if (durationMatch.matches()) {
                Long duration = ShSkyBlockTime.durationMillis(durationMatch.group("time"));
                if (duration != null) {
                    setExpiry(System.currentTimeMillis() + duration);
                }
                return;
            }
            // The i + 1 bound lets a matching final line fall through instead of reading past the
            // end of the list.
            if (NO_COOKIE_ACTIVE_COOKIE_MENU.matcher(s).matches() && i + 1 < lore.size()) {
                String next = lore.get(i + 1);
                if (NO_COOKIE_ACTIVE_COOKIE_MENU.matcher(next).matches()) {
                    setExpiry(FAR_PAST);
                }
                // This returns even when the next line does not match, leaving the expiry
                // unchanged.
                return;
            }
        }
    }
}
