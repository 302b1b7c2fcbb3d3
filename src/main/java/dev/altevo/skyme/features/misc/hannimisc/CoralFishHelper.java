/*
 * Builds a list overlay for coral menus. Whenever the inventory tracker reports a menu fully
 * opened or updated, onOpen collects the coral item names in slot order and finds the first equal
 * pair. It stores the resulting display both in current and in the ChestListOverlay, and a title
 * without Coral resets both to the empty display. The overlay's visibility check reads the open
 * inventory name, but its content comes only from the last onOpen call. init must therefore create
 * the overlay before onOpen can run.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Coral fish helper: over a coral menu, lists the corals it holds and marks the first two of the
 * same kind, the pair that can be combined.
 */
public final class CoralFishHelper {
    public static final String HUD_ID = "misc_hanni_coral_fish";

    /**
     * Set in init; onOpen calls setDisplay on it, so it must exist before any menu event arrives.
     */
    private static ChestListOverlay overlay;
    private static ChestListOverlay.Display current = ChestListOverlay.Display.EMPTY;

    private CoralFishHelper() {}

    static void init() {
        overlay = new ChestListOverlay(HUD_ID, Component.translatable("skyme.misc.hud.coralFish"),
                () -> HanniMisc.config().coralFishHelper,
                () -> HanniMisc.onSkyblock() && MiscInventory.openInventoryName().contains("Coral"),
                160, 2, 24);
        overlay.setPreview(() -> constructDisplay(List.of("Red Coral", "Blue Coral", "Red Coral"), 0, 2));
        MiscInventory.onFullyOpened(inventory -> HanniMisc.safe("coral fish", () -> onOpen(inventory.title, inventory.items())));
        MiscInventory.onUpdated(inventory -> HanniMisc.safe("coral fish", () -> onOpen(inventory.title, inventory.items())));
    }

    static void onOpen(String title, Map<Integer, ItemStack> items) {
        if (!title.contains("Coral")) {
            current = ChestListOverlay.Display.EMPTY;
            overlay.setDisplay(current);
            return;
        }
        List<String> names = new ArrayList<>();
        // Copying into a TreeMap orders the stacks by slot number, so list positions follow the
        // menu layout whatever order the incoming map had.
        for (ItemStack stack : new TreeMap<>(items).values()) {
            String name = MiscItems.cleanName(stack);
            if (name.contains("Coral")) names.add(name);
        }
        int slotA = -1;
        int slotB = -1;
        // The outer loop stops once slotB is set, because break only leaves the inner loop; for
        // Red, Blue, Red, Blue the pair found is positions 0 and 2.
        for (int i = 0; i < names.size() && slotB < 0; i++) {
            for (int j = i + 1; j < names.size(); j++) {
                if (names.get(i).equals(names.get(j))) {
                    slotA = i;
                    slotB = j;
                    break;
                }
            }
        }
        current = constructDisplay(names, slotA, slotB);
        overlay.setDisplay(current);
    }

    static ChestListOverlay.Display currentDisplay() {
        return current;
    }

    /** The corals in order, the ones at {@code slotA} and {@code slotB} marked (-1: none). */
    static ChestListOverlay.Display constructDisplay(List<String> coralNames, int slotA, int slotB) {
        if (coralNames.isEmpty()) return ChestListOverlay.Display.EMPTY;
        List<ChestListOverlay.Row> rows = new ArrayList<>();
        for (int i = 0; i < coralNames.size(); i++) {
            // slotA and slotB are positions in the name list, not menu slots; -1 never equals an
            // index, so nothing is marked when there is no pair.
            boolean marked = i == slotA || i == slotB;
            rows.add(new ChestListOverlay.Row(null, (marked ? "§a▶ " : "§7- ") + coralNames.get(i), List.of(), null));
        }
        // The green footer needs both positions set; any unpaired list gets the grey one.
        List<String> footer = slotA >= 0 && slotB >= 0 ? List.of("§aCombine the marked pair!") : List.of("§7No pair to combine.");
        return new ChestListOverlay.Display(List.of("§bCoral Fish Helper"), rows, footer);
    }
}
