/*
 * Finds which slot of a pets menu holds the summoned pet and paints a background behind it. When a
 * menu fully opens, the window id is recorded and onInventoryFullyOpened clears the slot. It then
 * checks the title against the pets-menu pattern and compares each item's petInfo uuid with the
 * current pet's. extractBehindSlots draws only while the drawn menu's container id matches the
 * recorded window, so a slot found in one menu is never painted in another.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.pet.Pet;
import dev.altevo.skyme.features.misc.pet.PetManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Highlights the summoned pet in the Pets menu: the slot whose pet UUID is the current pet's gets a
 * coloured background.
 */
public final class HighlightCurrentPet {
    /**
     * Matches a bare Pets title, or one with a page counter before or after it, such as (1/3) Pets
     * or Pets (1/3).
     */
    private static final Pattern PETS_MENU = Pattern.compile("(?:\\(\\d+/\\d+\\) )?Pets(?: \\(\\d+/\\d+\\))?");

    /**
     * When set, this value is used in place of the PetManager lookup in currentUuid.
     */
    static @Nullable String currentPetUuidForTesting = null;
    private static int highlightSlot = -1;
    private static int highlightWindow = -1;

    private HighlightCurrentPet() {}

    static void init() {
        MiscInventory.onFullyOpened(inventory -> {
            // Recorded outside the safe call, so the window id updates even if the scan throws.
            highlightWindow = inventory.windowId;
            HanniMisc.safe("highlight pet", () -> onInventoryFullyOpened(inventory.title, inventory.items()));
        });
    }

    private static @Nullable String currentUuid() {
        if (currentPetUuidForTesting != null) return currentPetUuidForTesting;
        Pet pet = PetManager.displayedPet();
        return pet == null || pet.petInfo == null ? null : pet.petInfo.uuid;
    }

    static void onInventoryFullyOpened(String title, Map<Integer, ItemStack> items) {
        // Cleared first, so a non-pet menu, a missing uuid or no match leaves no highlight.
        highlightSlot = -1;
        if (!PETS_MENU.matcher(title).matches()) return;
        String uuid = currentUuid();
        if (uuid == null) return;
        for (var entry : items.entrySet()) {
            String petInfo = MiscItems.customData(entry.getValue()).getStringOr("petInfo", "");
            if (petInfo.isEmpty()) continue;
            try {
                var json = JsonParser.parseString(petInfo).getAsJsonObject();
                // The first entry in the map's iteration order whose uuid matches wins, and the
                // scan stops there.
                if (json.has("uuid") && uuid.equals(json.get("uuid").getAsString())) {
                    highlightSlot = entry.getKey();
                    return;
                }
            } catch (Exception ignored) {
                // malformed petInfo: not the current pet
            }
        }
    }

    /** Slot hook, before the slots are drawn: the highlight sits behind the pet item. */
    public static void extractBehindSlots(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        var config = HanniMisc.config().highlightPet;
        if (!config.enabled || highlightSlot < 0 || screen.getMenu().containerId != highlightWindow) return;
        // Guards the index when the drawn menu has fewer slots than the recorded key.
        if (highlightSlot >= screen.getMenu().slots.size()) return;
        Slot slot = screen.getMenu().slots.get(highlightSlot);
        // Covers the 16 by 16 item area at the slot's position in the configured colour.
        graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, config.color);
    }

    static int highlightSlotForTesting() {
        return highlightSlot;
    }
}
