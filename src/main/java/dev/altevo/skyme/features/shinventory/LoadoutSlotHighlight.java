/*
 * Tracks which loadout is equipped in the paged Loadouts menu and draws a highlight behind its
 * icon. onInventoryUpdated parses the page from the menu title and scans that page's icon slots to
 * store the equipped loadout id. onBackgroundDrawn reads the stored page and id to highlight the
 * matching menu slot. onClose clears the page, so nothing is drawn until the next update. All of
 * this state lives in static fields shared by these calls.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class LoadoutSlotHighlight {
    /**
     * Matches titles like "(2/3) Loadouts"; only the first number is captured, as the page.
     */
    private static final Pattern INVENTORY = Pattern.compile("\\((?<currentPage>\\d+)/\\d+\\) Loadouts");
    private static final Pattern UNEQUIPPED_SLOT = Pattern.compile("Left-click to equip!");
    private static final Pattern UNUSED_SLOT = Pattern.compile("You must customize this loadout");
    private static final Pattern LOCKED_SLOT = Pattern.compile("Loadout \\d+ Locked");

    private static final int FIRST_ICON_SLOT = 14;
    /**
     * Pages 1 and 2 hold 12 loadouts each and page 3 holds 3, so ids run from 0 to 26.
     */
    private static final int[] ROWS_PER_PAGE = {4, 4, 1};
    private static final int SLOTS_PER_ROW = 3;

    private record Slot(int id, int page, int inventorySlot) {
    }

    private static final List<Slot> SLOTS = new ArrayList<>();

    // Maps every loadout id to its page and container slot (rows are 9 slots wide)
    static {
        int id = 0;
        for (int page = 1; page <= ROWS_PER_PAGE.length; page++) {
            for (int row = 1; row <= ROWS_PER_PAGE[page - 1]; row++) {
                for (int column = 0; column < SLOTS_PER_ROW; column++) {
                    // Example: page 1, row 2, column 1 gives id 4 in slot 14 + 9 + 1 = 24.
                    SLOTS.add(new Slot(id++, page, FIRST_ICON_SLOT + (row - 1) * 9 + column));
                }
            }
        }
    }

    private static @Nullable Integer currentPage = null;
    private static @Nullable Integer currentSlot = null;

    private LoadoutSlotHighlight() {
    }

    private static boolean inLoadouts() {
        return currentPage != null && INVENTORY.matcher(ShInvUtil.openInventoryName()).matches();
    }

    static void onInventoryUpdated(MiscInventory.Inventory inventory) {
        Matcher matcher = INVENTORY.matcher(inventory.title);
        if (!matcher.matches()) return;

        currentPage = Integer.parseInt(matcher.group("currentPage"));
        boolean found = false;
        for (Slot slot : SLOTS) {
            if (slot.page() != currentPage) continue;
            // If several icons look equipped, the last one scanned wins; a null stack counts as
            // not equipped.
            if (isCurrentSelectedLoadout(inventory.items().get(slot.inventorySlot()))) {
                currentSlot = slot.id();
                found = true;
            }
        }

        if (!found) {
            currentSlot = null;
        }
    }

    /**
     * A loadout counts as equipped by elimination: an unlocked icon whose lore offers neither
     * equipping nor customizing.
     */
    private static boolean isCurrentSelectedLoadout(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (LOCKED_SLOT.matcher(stack.getHoverName().getString()).matches()) return false;
        for (Component component : MiscItems.loreComponents(stack)) {
            String string = component.getString();
            if (UNEQUIPPED_SLOT.matcher(string).find() || UNUSED_SLOT.matcher(string).find()) {
                return false;
            }
        }

        return true;
    }

    static boolean hasEquippedLoadout() {
        return currentPage != null && currentSlot != null && INVENTORY.matcher(ShInvUtil.openInventoryName()).matches();
    }

    static void onClose() {
        // Only the page is cleared, and currentSlot keeps its last value. Even so, inLoadouts and
        // hasEquippedLoadout both return false until the next matching update.
        currentPage = null;
    }

    static void onBackgroundDrawn(GuiGraphicsExtractor extractor, AbstractContainerScreen<?> screen) {
        ShInvConfig.LoadoutHighlighting loadoutHighlighting = ShInventory.config().loadoutHighlighting;
        if (!loadoutHighlighting.enabled || !inLoadouts()) return;

        for (Slot slot : SLOTS) {
            if (slot.page() != currentPage) continue;
            // Skips icon slots that the open menu does not have.
            if (slot.inventorySlot >= screen.getMenu().slots.size()) continue;
            net.minecraft.world.inventory.Slot menuSlot = screen.getMenu().getSlot(slot.inventorySlot);

            if (loadoutHighlighting.currentlyEquipped && currentSlot != null && currentSlot == slot.id()) {
                ShInvUtil.highlight(extractor, menuSlot, loadoutHighlighting.equippedColor);
            }
        }
    }

    public static @Nullable Integer currentSlotForTesting() {
        return currentSlot;
    }
}
