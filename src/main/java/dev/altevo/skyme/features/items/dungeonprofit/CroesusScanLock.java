package dev.altevo.skyme.features.items.dungeonprofit;

import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Decides whether the Croesus chest list has to be scanned again. Until a scan locks it, every new list
 * rescans. Once locked, a new list only rescans when the cursor is empty, every chest head seen in the locked
 * scan is still in its slot, and the names or lore of the list changed.
 *
 * <p>Guarded on the identity of the exact list so the same list is never read twice.
 */
final class CroesusScanLock {
    private boolean locked = false;
    private int identity = 0;
    private int contentKey = 0;
    private boolean[] chestSlots = new boolean[0];

    /**
     * @param inventory the current list of stacks
     * @param packetShadowed the cursor stack; a non-empty one blocks a rescan while locked
     */
    boolean shouldRescan(List<ItemStack> inventory, ItemStack packetShadowed) {
        // Compares the stack objects themselves, not their contents, so a list built from fresh
        // stacks counts as new even when it looks identical.
        int currentIdentity = identity(inventory);
        if (currentIdentity == identity) {
            return false;
        }
        // Stored before the lock check, so a list that is declined while locked is not
        // reconsidered on later calls.
        identity = currentIdentity;
        if (!locked) {
            return true;
        }
        boolean shadowPresent = !packetShadowed.isEmpty();
        return rescanWhileLocked(inventory, shadowPresent);
    }

    private boolean rescanWhileLocked(List<ItemStack> inventory, boolean shadowPresent) {
        if (shadowPresent) {
            return false;
        }
        for (int i = 0; i < chestSlots.length; i++) {
            if (!chestSlots[i]) {
                continue;
            }
            if (i >= inventory.size() || !CroesusProfit.isChestHead(inventory.get(i))) {
                // A chest head from the locked scan is gone, so keep the locked result.
                return false;
            }
        }
        // Rescans only when the hover names or lore differ from those seen at lock time.
        return contentKey(inventory) != contentKey;
    }

    /** Records that the scan just ran on {@code inventory} and whether its result is locked. */
    void scanned(List<ItemStack> inventory, boolean shadowPresent) {
        // The result locks only when the cursor held a stack during the scan.
        locked = shadowPresent;
        identity = identity(inventory);
        contentKey = contentKey(inventory);
        // Sized to the scanned list, so a later, shorter list that drops a recorded chest slot
        // keeps the lock.
        chestSlots = new boolean[inventory.size()];
        for (int i = 0; i < inventory.size(); i++) {
            chestSlots[i] = CroesusProfit.isChestHead(inventory.get(i));
        }
    }

    boolean isLocked() {
        return locked;
    }

    void reset() {
        locked = false;
        identity = 0;
        contentKey = 0;
        chestSlots = new boolean[0];
    }

    private static int identity(List<ItemStack> inventory) {
        int hash = 1;
        for (ItemStack stack : inventory) {
            hash = 31 * hash + System.identityHashCode(stack);
        }
        return hash;
    }

    private static int contentKey(List<ItemStack> inventory) {
        int hash = 1;
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            if (stack.isEmpty()) {
                continue;
            }
            // Each slot index is mixed in, so the same item moved to another slot changes the key.
            hash = 31 * (31 * hash + i) + stack.getHoverName().getString().hashCode();
            for (Component line : ItemsItemUtils.getLore(stack)) {
                hash = 31 * hash + line.getString().hashCode();
            }
        }
        return hash;
    }
}
