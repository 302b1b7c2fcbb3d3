/*
 * Turns George's pet checklist into a list overlay. On each fully opened menu, onOpen gathers the
 * cleaned lore of every item that has at least one checklist line. constructDisplay then keeps
 * only the lines that match, counts ticks and crosses, and lists the crossed pets. The overlay
 * shows only while the stored display is not EMPTY, so a menu with no checklist lines hides it.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Taming 60 helper at George: reads the pet checklist pane ("✔ Bee", "✖ Rock") and lists the pets
 * still missing, with the count done so far.
 */
public final class GeorgeHelper {
    public static final String HUD_ID = "misc_hanni_taming_sixty";
    /**
     * Leading whitespace is allowed, exactly one space separates the mark from the pet, and the
     * pet group takes the rest of the line.
     */
    private static final Pattern PANE_LINE = Pattern.compile("\\s*(?<mark>[✔✖]) (?<pet>.+)");

    private static ChestListOverlay overlay;
    private static ChestListOverlay.Display current = ChestListOverlay.Display.EMPTY;

    private GeorgeHelper() {}

    static void init() {
        overlay = new ChestListOverlay(HUD_ID, Component.translatable("skyme.misc.hud.tamingSixty"),
                () -> HanniMisc.config().tamingSixty.enabled,
                () -> HanniMisc.onSkyblock() && current != ChestListOverlay.Display.EMPTY,
                200, 2, 24);
        overlay.setPreview(() -> constructDisplay(List.of("✔ Bee", "✖ Rock", "✖ Jellyfish")));
        MiscInventory.onFullyOpened(inventory -> HanniMisc.safe("george", () -> onOpen(inventory.items())));
    }

    static void onOpen(Map<Integer, ItemStack> items) {
        List<String> paneLines = new ArrayList<>();
        for (ItemStack stack : items.values()) {
            List<String> lore = MiscItems.cleanLore(stack);
            // The whole lore of a qualifying item is added, including its other lines, which
            // constructDisplay later skips.
            if (lore.stream().noneMatch(line -> PANE_LINE.matcher(line).matches())) continue;
            paneLines.addAll(lore);
        }
        current = constructDisplay(paneLines);
        overlay.setDisplay(current);
    }

    static ChestListOverlay.Display currentDisplay() {
        return current;
    }

    /** Header with the count done, one row per missing pet. */
    static ChestListOverlay.Display constructDisplay(List<String> petPaneLines) {
        int done = 0;
        int total = 0;
        List<ChestListOverlay.Row> rows = new ArrayList<>();
        for (String line : petPaneLines) {
            Matcher matcher = PANE_LINE.matcher(line);
            if (!matcher.matches()) continue;
            total++;
            if (matcher.group("mark").equals("✔")) {
                done++;
            } else {
                // The pet name is trimmed because the greedy group keeps any trailing spaces.
                rows.add(new ChestListOverlay.Row(null, "§c✖ §f" + matcher.group("pet").trim(), List.of(), null));
            }
        }
        // With no matching lines the result is EMPTY rather than a 0/0 header, which also hides
        // the overlay through its visibility check.
        if (total == 0) return ChestListOverlay.Display.EMPTY;
        List<String> footer = rows.isEmpty() ? List.of("§aAll pets given!") : List.of("§7Give these pets to George.");
        // For the preview lines with Bee ticked and Rock and Jellyfish crossed, this gives 1/3,
        // with Rock and Jellyfish listed.
        return new ChestListOverlay.Display(List.of("§eTaming 60: §a" + done + "§7/§f" + total), rows, footer);
    }
}
