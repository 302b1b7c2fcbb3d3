/*
 * Tracks one running account upgrade and one running profile upgrade in HanniMiscStorage, and
 * reminds the player in chat once either has finished. Completion times come from three places:
 * the Community Shop menu when it fully opens, with the remaining time read from the lore; a click
 * on an upgrade item, which parks its name and duration in the pending fields; and the "You
 * started the ... upgrade!" chat line, which turns that parked click into a stored upgrade. The
 * completion chat line stamps the matching stored upgrade as done now. onSecond then posts a
 * clickable reminder at most every 20 minutes, and isBusy lets other reminders hold off for ten
 * seconds after one goes out.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Community Shop upgrade reminder: remembers the running account and profile upgrades (from the
 * Community Shop menu, the upgrade clicked and the start / finish chat lines) and, once one is
 * done, reminds the player every 20 minutes to start the next one.
 */
public final class UpgradeReminder {
    /**
     * Matched with find(), so any title that contains the phrase counts as the shop.
     */
    static final Pattern COMMUNITY_SHOP = Pattern.compile("Community Shop");
    /**
     * Applied with matches() to a trimmed lore line, so the label must begin the line; the
     * captured text is handed to durationMillis.
     */
    private static final Pattern DURATION = Pattern.compile("(?:Duration|Time left|Time Remaining): (?<time>.+)");
    private static final Pattern STARTED = Pattern.compile("You started the (?<name>.+) upgrade!");
    /**
     * "Your ", "has been " and the final "!" are all optional, so both "Your Foo upgrade has been
     * completed!" and "Foo upgrade completed" yield the name "Foo".
     */
    private static final Pattern COMPLETED = Pattern.compile("(?:Your )?(?<name>.+) upgrade (?:has been )?completed!?");
    /**
     * 20 × 60 × 1000 = 1,200,000 ms between reminders.
     */
    private static final long REMINDER_INTERVAL = 20 * 60 * 1000L;
    /** How long after a reminder another reminder waits its turn. */
    private static final long BUSY_MILLIS = 10_000L;

    /**
     * A clicked upgrade waits here until the start chat line arrives; null means no click is
     * waiting.
     */
    private static @Nullable String pendingName = null;
    private static long pendingDuration = 0;
    private static boolean pendingAccount = false;
    /**
     * Shared by onSecond, for its throttle, and by isBusy; 0 means no reminder has gone out yet.
     */
    private static long lastReminder = 0;

    private UpgradeReminder() {}

    /**
     * Action-bar (overlay) messages are ignored, colour codes are stripped before onChat, and both
     * handlers run inside HanniMisc.safe under their own labels.
     */
    static void init() {
        MiscInventory.onFullyOpened(inventory -> HanniMisc.safe("upgrade reminder menu",
                () -> onInventoryFullyOpened(inventory.title, inventory.items())));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) HanniMisc.safe("upgrade reminder chat", () -> onChat(MiscText.removeColor(message.getString())));
        });
    }

    /** Reads the upgrade in progress from the Community Shop; an open shop with none running clears it. */
    static void onInventoryFullyOpened(String title, Map<Integer, ItemStack> items) {
        if (!COMMUNITY_SHOP.matcher(title).find()) return;
        var player = HanniMiscStorage.player();
        if (player == null) return;
        // Every running item is stored, and each one overwrites the account or profile slot it
        // belongs to, so a later item of the same kind replaces an earlier one.
        for (ItemStack stack : items.values()) {
            List<String> lore = MiscItems.cleanLore(stack);
            boolean running = lore.stream().anyMatch(line -> line.contains("Currently upgrading") || line.contains("Time left"));
            if (!running) continue;
            // Stays 0 when no duration line is found, which stores a completion time of now, so
            // the upgrade already counts as finished.
            long left = 0;
            for (String line : lore) {
                Matcher duration = DURATION.matcher(line.trim());
                // If several lines match, the last one wins.
                if (duration.matches()) left = durationMillis(duration.group("time"));
            }
            set(isAccount(lore), MiscItems.cleanName(stack), System.currentTimeMillis() + left);
        }
    }

    /** A click on an upgrade: remembered until the game confirms it started. */
    public static void onSlotClick(ItemStack stack) {
        // Only items whose lore has a duration line are parked; clicks on any other item leave the
        // pending upgrade untouched.
        if (stack.isEmpty() || !COMMUNITY_SHOP.matcher(MiscInventory.openInventoryName()).find()) return;
        List<String> lore = MiscItems.cleanLore(stack);
        for (String line : lore) {
            Matcher duration = DURATION.matcher(line.trim());
            if (duration.matches()) {
                pendingName = MiscItems.cleanName(stack);
                pendingDuration = durationMillis(duration.group("time"));
                pendingAccount = isAccount(lore);
                return;
            }
        }
    }

    /**
     * Expects text with colour codes already removed.
     */
    static void onChat(String stripped) {
        String message = stripped.trim();
        Matcher started = STARTED.matcher(message);
        if (started.matches()) {
            String name = started.group("name");
            // The parked values are used only on an exact name match. Example: a click on "Foo"
            // with 2h in its lore, followed by "You started the Foo upgrade!", stores Foo with the
            // lore's account flag and a completion time of now + 7,200,000 ms. A different name is
            // stored as a profile upgrade that finishes now.
            boolean account = name.equals(pendingName) ? pendingAccount : false;
            long duration = name.equals(pendingName) ? pendingDuration : 0;
            set(account, name, System.currentTimeMillis() + duration);
            // Cleared after every start line, whether or not it matched the parked click.
            pendingName = null;
            return;
        }
        Matcher completed = COMPLETED.matcher(message);
        if (completed.matches()) {
            var player = HanniMiscStorage.player();
            var profile = HanniMiscStorage.profile();
            String name = completed.group("name");
            // The account slot is checked first, so when both slots hold the same name only the
            // account upgrade is stamped.
            if (player != null && player.accountUpgrade != null && player.accountUpgrade.name.equals(name)) {
                player.accountUpgrade.completionTime = System.currentTimeMillis();
            } else if (profile != null && profile.profileUpgrade != null && profile.profileUpgrade.name.equals(name)) {
                profile.profileUpgrade.completionTime = System.currentTimeMillis();
            }
            HanniMiscStorage.markDirty();
        }
    }

    /** Reminds once per interval while a finished upgrade waits for the next one. */
    static void onSecond() {
        if (!HanniMisc.config().accountUpgradeReminder || !HanniMisc.onSkyblock()) return;
        long now = System.currentTimeMillis();
        // Throttles reminders to one per REMINDER_INTERVAL.
        if (now - lastReminder < REMINDER_INTERVAL) return;
        var player = HanniMiscStorage.player();
        var profile = HanniMiscStorage.profile();
        HanniMiscStorage.Upgrade done = null;
        String kind = "";
        // A finished account upgrade takes precedence over a finished profile upgrade. Nothing
        // here clears the stored upgrade, so the reminder repeats every interval until set()
        // replaces it.
        if (player != null && player.accountUpgrade != null && player.accountUpgrade.completionTime <= now) {
            done = player.accountUpgrade;
            kind = "account";
        } else if (profile != null && profile.profileUpgrade != null && profile.profileUpgrade.completionTime <= now) {
            done = profile.profileUpgrade;
            kind = "profile";
        }
        if (done == null) return;
        lastReminder = now;
        // Clicking the message runs /cs; the third argument is its hover text.
        HanniMisc.clickableChat("The " + kind + " upgrade " + done.name + " has completed! Click here to start the next one.",
                "/cs", "§eClick to open the Community Shop!", true);
    }

    /** Whether a reminder just went out, so other reminders wait their turn. */
    static boolean isBusy() {
        return System.currentTimeMillis() - lastReminder < BUSY_MILLIS;
    }

    /**
     * Overwrites the single account or profile slot. The call does nothing when the matching
     * storage object is absent.
     */
    private static void set(boolean account, String name, long completionTime) {
        var upgrade = new HanniMiscStorage.Upgrade(name, completionTime);
        if (account) {
            var player = HanniMiscStorage.player();
            if (player == null) return;
            player.accountUpgrade = upgrade;
        } else {
            var profile = HanniMiscStorage.profile();
            if (profile == null) return;
            profile.profileUpgrade = upgrade;
        }
        HanniMiscStorage.markDirty();
    }

    private static boolean isAccount(List<String> lore) {
        // Compared in lower case, so any capitalisation of "account upgrade" in the lore marks it
        // as an account upgrade.
        return lore.stream().anyMatch(line -> line.toLowerCase(Locale.ROOT).contains("account upgrade"));
    }

    /** "1d 2h 30m" → millis; "Instant" and unreadable text → 0. */
    static long durationMillis(String duration) {
        // Adds up each number that is followed by a unit letter. Example: "1d 2h 30m" gives
        // 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000. Text with no digits, such as "Instant",
        // gives 0.
        long total = 0;
        // The input is lower-cased first so that upper-case units also match; whitespace is
        // allowed between the number and its unit.
        Matcher matcher = Pattern.compile("(\\d+)\\s*([ydhms])").matcher(duration.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            total += value * switch (matcher.group(2)) {
                case "y" -> 365L * 86_400_000L;
                case "d" -> 86_400_000L;
                case "h" -> 3_600_000L;
                case "m" -> 60_000L;
                // Only "s" can reach this branch, because the pattern accepts just y, d, h, m and
                // s.
                default -> 1_000L;
            };
        }
        return total;
    }

    /**
     * Lets tests make the next onSecond call remind again immediately.
     */
    static void resetReminderTimeForTesting() {
        lastReminder = 0;
    }
}
