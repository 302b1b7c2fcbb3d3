package dev.altevo.skyme.features.hunting.safari;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Safari run tracking: counts the player's critter capsules in their inventory,
 * and infers that a run started from the visit itself - capsules showing up in
 * the inventory, or the Safari Manager's greeting in chat. The reward summary
 * ends the run.
 *
 * <p>Capsules are split into normal and masterful; the highest masterful count
 * seen shortly after capsules first appear is kept as the starting amount.
 */
public final class SafariRun {
    static final String LEADER_START = "[NPC] Safari Manager: I already saw your ticket, so you're free to go.";
    static final String MEMBER_START = "[NPC] Safari Manager: Looks good to me. Have fun out there!";
    static final Set<String> START_LINES = Set.of(LEADER_START, MEMBER_START);
    static final String REWARD_SUMMARY = "SAFARI REWARD SUMMARY";

    static final String CAPSULE_ID = "CRITTER_CAPSULE";
    static final String MASTERFUL_CAPSULE_ID = "MASTERFUL_CRITTER_CAPSULE";

    /**
     * How long after capsules first appear the masterful count keeps being observed
     * before its highest value is taken as the starting amount.
     */
    static final long STARTING_ITEMS_SETTLE_MS = 1_000L;

    /**
     * Capsule counts split by kind. total() is what opens the settling window, so masterful
     * capsules alone can open it, though only normal ones start a run.
     */
    record Capsules(int normal, int masterful) {
        int total() {
            return normal + masterful;
        }
    }

    private static boolean active = false;
    private static boolean endedThisVisit = false;
    private static boolean capsulesSeenThisVisit = false;
    private static String startedBy = "";

    /**
     * Settling window for the starting items (see {@link #STARTING_ITEMS_SETTLE_MS}):
     * when capsules were first seen, whether the window has closed, and the highest
     * masterful count seen within it.
     */
    private static long firstCapsulesAt = 0L;
    private static boolean startingItemsRead = false;
    private static int startingMasterful = 0;
    private static int maxMasterfulWhileSettling = 0;

    private static Capsules current = new Capsules(0, 0);

    /**
     * Test seam for the inventory count, which needs a live client player.
     */
    static @Nullable Capsules capsulesForTesting = null;

    private SafariRun() {}

    static void init() {
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((mc, level) -> onVisitStart());
        // Action-bar messages are skipped. The listener always returns true, so chat is never
        // hidden, and a failure is logged instead of leaving the event handler.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay && MiningUtil.isInSafari()) {
                try {
                    String text = MiscText.removeColor(MiscText.chatMessage(message));
                    onChat(text);
                    SafariAnnouncer.onChat(text);
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Safari run chat handling failed", e);
                }
            }
            return true;
        });
    }

    /**
     * A fresh visit resets the run, clears the ended flag, and drops the
     * holdings so the first reading counts the real starting stock.
     */
    static void onVisitStart() {
        active = false;
        endedThisVisit = false;
        capsulesSeenThisVisit = false;
        current = new Capsules(0, 0);
        clearRunState();
    }

    static void onChat(String message) {
        // A greeting starts a run even after the summary ended one this visit. endedThisVisit only
        // blocks the capsule heuristic.
        if (START_LINES.contains(message)) {
            if (!active) {
                start("Safari Manager");
            }
        } else if (message.equals(REWARD_SUMMARY) && active) {
            active = false;
            endedThisVisit = true;
        }
    }

    /**
     * Counts the inventory and runs the start heuristics.
     */
    static void tick(long nowMs) {
        // Leaving the Safari resets state once. The guard keeps later ticks outside from resetting
        // again.
        if (!MiningUtil.isInSafari()) {
            if (active || capsulesSeenThisVisit) {
                onVisitStart();
            }
            return;
        }
        current = capsulesForTesting != null ? capsulesForTesting : countInventory();
        // Only normal capsules start a run. Once capsulesSeenThisVisit is set, capsules that
        // reappear later in the visit, or stay after the summary, never start a second run.
        if (current.normal() > 0) {
            if (!active && !endedThisVisit && !capsulesSeenThisVisit) {
                start("capsule allocation");
            }
            capsulesSeenThisVisit = true;
        }
        if (active && !startingItemsRead) {
            // Zero marks the window as not yet opened. It stays unopened until a capsule of either
            // kind is held.
            if (firstCapsulesAt == 0L) {
                if (current.total() == 0) {
                    return;
                }
                firstCapsulesAt = nowMs;
            }
            // The tick that closes the window still counts. Example: capsules first appear at 5000
            // ms, so readings up to and including 6000 ms count. At 6000 ms the difference 1000 is
            // no longer below the limit.
            maxMasterfulWhileSettling = Math.max(maxMasterfulWhileSettling, current.masterful());
            if (nowMs - firstCapsulesAt < STARTING_ITEMS_SETTLE_MS) {
                return;
            }
            startingItemsRead = true;
            startingMasterful = maxMasterfulWhileSettling;
        }
    }

    private static void start(String source) {
        active = true;
        startedBy = source;
        // Each run settles its starting items anew.
        clearRunState();
        SafariAnnouncer.onRunStart();
        SkyMe.LOGGER.info("[SkyMe] Safari run started ({})", source);
    }

    private static void clearRunState() {
        firstCapsulesAt = 0L;
        startingItemsRead = false;
        startingMasterful = 0;
        maxMasterfulWhileSettling = 0;
    }

    /**
     * With no player the counts are zero rather than a failure.
     */
    private static Capsules countInventory() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return new Capsules(0, 0);
        }
        Inventory inventory = player.getInventory();
        int normal = 0;
        int masterful = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            Capsules capsules = count(List.of(inventory.getItem(slot)));
            normal += capsules.normal();
            masterful += capsules.masterful();
        }
        // The stack held on the cursor is counted too, so a capsule being moved in a menu does not
        // drop out of the total.
        Capsules carried = count(List.of(player.containerMenu.getCarried()));
        return new Capsules(normal + carried.normal(), masterful + carried.masterful());
    }

    static Capsules count(List<ItemStack> stacks) {
        int normal = 0;
        int masterful = 0;
        for (ItemStack stack : stacks) {
            // Empty stacks are skipped before their id is read.
            if (stack.isEmpty()) {
                continue;
            }
            String id = ItemUtils.getItemId(stack);
            if (id.equals(CAPSULE_ID)) {
                normal += stack.getCount();
            } else if (id.equals(MASTERFUL_CAPSULE_ID)) {
                masterful += stack.getCount();
            }
        }
        return new Capsules(normal, masterful);
    }

    static boolean active() {
        return active;
    }

    static String startedBy() {
        return startedBy;
    }

    static boolean startingItemsRead() {
        return startingItemsRead;
    }

    static int startingMasterful() {
        return startingMasterful;
    }

    static Capsules capsules() {
        return current;
    }
}
