/*
 * Keeps a map from menu title to the items and counts still wanted. onInventory fills it when a
 * menu has fully opened, and the chat listener registered in initialize removes entries one at a
 * time. The HUD built in initialize calls lines, which sums every stored request into one list.
 * Entries are removed only by the acceptance message, so they stay until their offer is accepted.
 * They also stay while the feature is disabled, because only new menus are ignored then.
 */
package dev.altevo.skyme.features.garden.visitor;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.garden.GardenConfig;
import dev.altevo.skyme.features.garden.GardenFeatures;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Visitor helper: each visitor's wanted items are read from the "Accept Offer" button's
 * "Items Required:" lore when their menu opens; all outstanding requests are totalled in a HUD
 * (as stacks of 64 when that option is on) until "OFFER ACCEPTED with <visitor>" arrives.
 */
public final class VisitorHelper {
    /**
     * The item name is matched lazily and may be followed by " x<amount>". " Wheat x2,560" gives
     * item "Wheat" and amount "2,560", while a line with no " x" part gives no amount, which
     * counts as 1. The item group accepts anything, so nearly every line inside the section
     * matches.
     */
    static final Pattern REQUIRED = Pattern.compile("^\\s*(?<item>.+?)(?: x(?<amount>[\\d,]+))?$");
    /**
     * Captures the visitor name lazily, up to the first " (", and ignores the rest of the line.
     */
    static final Pattern ACCEPTED = Pattern.compile("^OFFER ACCEPTED with (?<visitor>.+?) \\(.*$");

    /**
     * Kept in insertion order, so the HUD lists items in the order visitors were first read. A
     * visitor that is read again keeps its place, because putting an existing key does not move it
     * in a LinkedHashMap.
     */
    private static final Map<String, Map<String, Integer>> requests = new LinkedHashMap<>();

    private VisitorHelper() {
    }

    static GardenConfig.VisitorHelper config() {
        return GardenFeatures.config().visitorHelper;
    }

    public static void initialize() {
        MiscInventory.onFullyOpened(inventory -> onInventory(inventory.title, inventory.items()));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;
            Matcher matcher = ACCEPTED.matcher(MiscText.removeColor(message.getString()).strip());
            // Only an entry whose key, the stored menu title, equals the captured name exactly is
            // removed; otherwise nothing changes.
            if (matcher.matches()) requests.remove(matcher.group("visitor"));
        });
        new CombatHud("garden_visitor_helper", "skyme.garden.hud.visitorHelper", VisitorHelper::lines,
                () -> List.of(CombatHud.Line.of("§aVisitor items"), CombatHud.Line.of(" §fWheat §7x§e2,560")),
                () -> config().enabled, () -> !config().showInGardenOnly || GardenFeatures.isInGarden(), false, true, 1.0f, 10, 200);
    }

    /**
     * Scans every slot for an "Accept Offer" button and parses its lore lines after "Items
     * Required:" up to the first blank line. An empty result never overwrites a stored request. If
     * several such buttons appear, each non-empty result is stored under the same title and the
     * last one wins.
     */
    static void onInventory(String title, Map<Integer, ItemStack> items) {
        if (!config().enabled) return;
        for (ItemStack stack : items.values()) {
            if (!MiscItems.cleanName(stack).equals("Accept Offer")) continue;
            Map<String, Integer> wanted = new LinkedHashMap<>();
            boolean reading = false;
            for (String line : MiscItems.cleanLore(stack)) {
                String text = MiscText.removeColor(line);
                // The header line itself is skipped, and reading starts on the next line.
                if (text.strip().equals("Items Required:")) {
                    reading = true;
                    continue;
                }
                if (!reading) continue;
                // A blank line closes the section, so lore after it is not counted.
                if (text.isBlank()) break;
                Matcher matcher = REQUIRED.matcher(text);
                if (matcher.matches()) {
                    // A line with no " x" count means one item.
                    int amount = matcher.group("amount") == null ? 1 : MiscText.formatInt(matcher.group("amount"));
                    // Lines that repeat a name are summed rather than overwritten, so "Wheat x64"
                    // and "Wheat x32" give 96.
                    wanted.merge(matcher.group("item").strip(), amount, Integer::sum);
                }
            }
            // put replaces this title's earlier list, so the counts reflect the latest reading.
            if (!wanted.isEmpty()) requests.put(title, wanted);
        }
    }

    /**
     * Returns no rows at all when nothing is pending. Otherwise it returns a header plus one row
     * per distinct item.
     */
    static List<CombatHud.Line> lines() {
        if (requests.isEmpty()) return List.of();
        Map<String, Integer> total = new LinkedHashMap<>();
        // The same item asked for by several visitors is summed: 1,000 and 1,560 Wheat become one
        // row of 2,560.
        requests.values().forEach(wanted -> wanted.forEach((item, amount) -> total.merge(item, amount, Integer::sum)));
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§aVisitor items"));
        total.forEach((item, amount) -> {
            // With showInStacks on and at least 64 items, 2,560 prints "40×64" and 2,600 prints
            // "40×64 + 40" (40 × 64 + 40). Smaller amounts, or the option off, go through
            // MiscText.addSeparators.
            String count = config().showInStacks && amount >= 64
                    ? amount / 64 + "×64" + (amount % 64 > 0 ? " + " + amount % 64 : "")
                    : MiscText.addSeparators(amount);
            lines.add(CombatHud.Line.of(" §f" + item + " §7x§e" + count));
        });
        return lines;
    }
}
