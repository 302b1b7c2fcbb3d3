/*
 * Shows Crux Talisman kill progress and bonuses from the talisman's lore. onTick runs every 20th
 * call. Outside the Rift or with no player it clears the lines. Otherwise it finds the first
 * inventory item whose internal name starts with CRUX_TALISMAN and passes its cleaned lore to
 * read. The HUD from createHud pulls the result through a supplier over the static lines field.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.hud.HudElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/** Progress of the Crux Talisman's crux kills and its bonuses, read from the talisman's lore. */
public final class CruxTalismanDisplay {
    /**
     * Matches lines such as "Shy: 4/10" or "Shy: 4/10 kills". The name takes word characters,
     * spaces and apostrophes.
     */
    static final Pattern PROGRESS = Pattern.compile("^\\s*(?<name>[\\w ']+): (?<done>\\d+)/(?<max>\\d+)(?: kills)?$");
    static final Pattern MAXED = Pattern.compile("^\\s*(?<name>[\\w ']+): MAXED$");

    private static List<String> lines = List.of();
    private static int ticks = 0;

    private CruxTalismanDisplay() {
    }

    static RiftEverywhereConfig.CruxTalisman config() {
        return RiftEverywhere.config().cruxTalisman;
    }

    static HudElement createHud() {
        return new RiftLinesHud("rift_crux_talisman", "skyme.rift.hud.cruxTalisman", () -> config().enabled,
                RiftApi::inRift, () -> lines, List.of("§dCrux Talisman Progress", " §bShy: §a4/10"), 10, 80);
    }

    static void onTick(Minecraft client) {
        // ticks counts every call, so the inventory is scanned about once a second at 20 ticks per
        // second.
        if (++ticks % 20 != 0) return;
        if (!RiftApi.inRift() || client.player == null) {
            lines = List.of();
            return;
        }
        ItemStack talisman = null;
        for (ItemStack stack : client.player.getInventory().getNonEquipmentItems()) {
            String id = MiscItems.internalName(stack);
            if (id != null && id.startsWith("CRUX_TALISMAN")) {
                talisman = stack;
                break;
            }
        }
        // With no talisman the list is empty, so nothing stale stays on screen.
        lines = talisman == null ? List.of() : read(MiscItems.cleanLore(talisman));
    }

    static List<String> read(List<String> lore) {
        List<String> progress = new ArrayList<>();
        List<String> bonuses = new ArrayList<>();
        // allMaxed begins true, and any unfinished progress line clears it.
        boolean allMaxed = true;
        boolean inBonuses = false;
        for (String raw : lore) {
            String line = MiscText.removeColor(raw).strip();
            // The bonus section runs from this header to the next blank line. Its lines are kept
            // as text and never tested against the progress patterns.
            if (line.startsWith("Total Bonuses")) {
                inBonuses = true;
                continue;
            }
            if (inBonuses) {
                if (line.isEmpty()) inBonuses = false;
                else bonuses.add(" §7" + line);
                continue;
            }
            Matcher matcher = PROGRESS.matcher(line);
            if (matcher.matches()) {
                allMaxed = false;
                progress.add(" §b" + matcher.group("name") + ": §a" + matcher.group("done") + "§7/§a" + matcher.group("max"));
            } else if ((matcher = MAXED.matcher(line)).matches()) {
                progress.add(" §b" + matcher.group("name") + ": §6MAXED");
            }
        }
        // With no progress lines the lore isn't in the expected form, so nothing is shown even if
        // bonuses were read.
        if (progress.isEmpty()) return List.of();
        List<String> result = new ArrayList<>();
        result.add("§dCrux Talisman Progress");
        // Example: every line says MAXED and compact mode is on, so the output is the header plus
        // " All MAXED".
        if (allMaxed && config().compactWhenMaxed) result.add(" §6All MAXED");
        else result.addAll(progress);
        if (config().showBonuses && !bonuses.isEmpty()) {
            result.add("§dBonuses");
            result.addAll(bonuses);
        }
        return result;
    }
}
