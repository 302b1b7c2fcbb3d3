package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Croesus: in the run list, runs with no chest opened yet get a green background and runs already
 * looted a grey one, and each run shows its floor ("F7", "M5") as a tip; in a run's chest view the
 * chests a Kismet Feather was used on are tipped "K". At 60 unclaimed runs, counted over the pages
 * of one Croesus visit, a warning is posted once per visit.
 */
public final class CroesusChestTracker {
    private static final int MAX_RUNS = 60;
    private static final int UNOPENED = 0x8055FF55;
    private static final int OPENED = 0x80555555;
    private static boolean warned;
    /** The runs seen on each page of this visit; a page change opens a new Croesus screen and keeps them. */
    private static final Map<Integer, Integer> pageRuns = new HashMap<>();
    private static int page;
    private static boolean paging;

    private CroesusChestTracker() {
    }

    public static void init() {
    }

    private static boolean inCroesus(AbstractContainerScreen<?> screen) {
        return screen.getTitle().getString().strip().equals("Croesus");
    }

    private static boolean isRun(ItemStack stack) {
        String name = stack.getHoverName().getString();
        return name.contains("Catacombs");
    }

    /** Whether a run item's lore says no chest of it was opened. */
    static boolean unopened(ItemStack stack) {
        for (String line : MiscItems.cleanLore(stack)) {
            if (line.toLowerCase(Locale.ROOT).contains("no chests opened")) return true;
        }
        return false;
    }

    public static void extractBackground(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!ShDungeonChat.config().dungeon.croesusUnopenedChestTracker || !inCroesus(screen)) return;
        int runs = 0;
        for (Slot slot : screen.getMenu().slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty() || !isRun(stack)) continue;
            runs++;
            int colour = unopened(stack) ? UNOPENED : OPENED;
            graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, colour);
        }
        pageRuns.put(page, runs);
        runs = pageRuns.values().stream().mapToInt(Integer::intValue).sum();
        if (ShDungeonChat.config().dungeon.chest.croesusLimit && runs >= MAX_RUNS && !warned) {
            warned = true;
            ShChat.chat("§cCroesus holds " + runs + " runs: claim some before new runs are lost!");
        }
    }

    /** The tip of a slot of the open container, or null. */
    public static @Nullable String inventoryItemTip(Slot slot) {
        return itemTip(slot.getItem());
    }

    /** A run's floor, or "K" on a chest a Kismet Feather was used on; null otherwise. */
    public static @Nullable String itemTip(ItemStack stack) {
        if (stack.isEmpty()) return null;
        String name = stack.getHoverName().getString();
        if (isRun(stack)) return floor(name);
        if (ShDungeonChat.config().dungeon.chest.showUsedKismets && name.endsWith("Chest")) {
            List<String> lore = MiscItems.cleanLore(stack);
            for (String line : lore) {
                if (line.contains("Kismet Feather") && line.toLowerCase(Locale.ROOT).contains("used")) return "§dK";
            }
        }
        return null;
    }

    /** "Master Catacombs - Floor VII" gives "M7", "The Catacombs - Entrance" gives "E". */
    static @Nullable String floor(String name) {
        String prefix = name.contains("Master") ? "M" : "F";
        int at = name.lastIndexOf("Floor ");
        if (at < 0) return name.contains("Entrance") ? "§aE" : null;
        String roman = name.substring(at + "Floor ".length()).strip();
        int value = switch (roman) {
            case "I" -> 1;
            case "II" -> 2;
            case "III" -> 3;
            case "IV" -> 4;
            case "V" -> 5;
            case "VI" -> 6;
            case "VII" -> 7;
            default -> 0;
        };
        return value == 0 ? null : "§e" + prefix + value;
    }

    public static void onSlotClick(int slotId, ItemStack clicked) {
        // Claiming runs brings the count back under the limit, so the warning may come again.
        if (!clicked.isEmpty() && isRun(clicked)) warned = false;
        String name = clicked.getHoverName().getString();
        if (name.equals("Next Page") || name.equals("Previous Page")) {
            paging = true;
            page += name.equals("Next Page") ? 1 : -1;
        }
    }

    public static void onInventoryClose() {
        // The close of a page left by Next/Previous Page is no leaving of Croesus: the visit goes on.
        if (paging) {
            paging = false;
            return;
        }
        warned = false;
        pageRuns.clear();
        page = 0;
    }
}
