/*
 * Adds a line to a minion menu's Collect All tooltip naming the skill its items train and how many
 * items sit in storage. The open callback parses the minion name from the title and sums the
 * counts of storage stacks that have an internal name. The close callback blanks the name, which
 * switches the tooltip line off. skill maps a name to its skill through fixed lower-case word
 * sets, falling back to Combat.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.network.chat.Component;

/**
 * Minion XP display: in a minion's menu the "Collect All" button's tooltip names the skill the
 * collected items give XP in and how many items are waiting.
 */
public final class MinionXP {
    /**
     * Entries are lower-case minion names without " minion"; no word appears in two sets, so the
     * unordered iteration over SKILLS cannot change the result.
     */
    private static final Set<String> MINING = Set.of("cobblestone", "obsidian", "glowstone", "gravel", "sand", "red sand",
            "ice", "snow", "coal", "iron", "gold", "diamond", "lapis", "redstone", "emerald", "quartz", "end stone",
            "mithril", "hard stone", "mycelium", "clay");
    private static final Set<String> FARMING = Set.of("wheat", "melon", "pumpkin", "carrot", "potato", "mushroom",
            "cactus", "cocoa beans", "sugar cane", "nether wart", "flower", "chicken", "cow", "pig", "sheep", "rabbit");
    private static final Set<String> FORAGING = Set.of("oak", "spruce", "birch", "dark oak", "acacia", "jungle");
    private static final Set<String> FISHING = Set.of("fishing");
    private static final Map<Set<String>, String> SKILLS = Map.of(
            MINING, "Mining", FARMING, "Farming", FORAGING, "Foraging", FISHING, "Fishing");
    /**
     * Three rows of five storage slots: 21–25, 30–34 and 39–43.
     */
    private static final int[] STORAGE_SLOTS = {21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43};

    private static String openMinionName = "";
    private static int itemsWaiting = 0;

    private MinionXP() {}

    static void init() {
        MinionFeatures.onMinionOpen((title, items) -> {
            var matcher = MinionFeatures.MINION_TITLE.matcher(title);
            openMinionName = matcher.find() ? matcher.group("name") : "";
            int waiting = 0;
            for (int slot : STORAGE_SLOTS) {
                var stack = items.get(slot);
                // Empty slots and stacks without an internal name add nothing to the count.
                if (stack != null && MiscItems.internalName(stack) != null) waiting += stack.getCount();
            }
            itemsWaiting = waiting;
        });
        // itemsWaiting is left as it is; the empty name alone keeps the tooltip line from showing.
        MinionFeatures.onMinionClose(() -> openMinionName = "");
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (!Minions.config().xpDisplay || openMinionName.isEmpty() || !MinionFeatures.minionInventoryOpen) return;
            // The button is recognised by its plain hover name, not by its slot.
            if (!MiscText.removeColor(stack.getHoverName().getString()).trim().equals("Collect All")) return;
            lines.add(Component.literal("§7Collecting gives §b" + skill(openMinionName) + " §7XP"
                    + (itemsWaiting > 0 ? " §8(" + MiscText.addSeparators(itemsWaiting) + " items)" : "")));
        });
    }

    /** The skill a minion's items give XP in; Combat for the mob minions. */
    static String skill(String minionName) {
        // Every " minion" is stripped, so "Snow Minion" becomes "snow" and gives Mining, while
        // "Zombie Minion" matches no set and gives Combat; the whole remaining name must equal a
        // set entry.
        String name = minionName.trim().toLowerCase(Locale.ROOT).replace(" minion", "");
        for (var entry : SKILLS.entrySet()) {
            if (entry.getKey().contains(name)) return entry.getValue();
        }
        return "Combat";
    }

    static String skillForTesting(String minionName) {
        return skill(minionName);
    }
}
