/*
 * Builds the Mining tab from a profile JSON object by filling the inherited box list once, in the
 * constructor, in a fixed order: Heart of the Mountain tier bar, three powder boxes, Peak of the
 * Mountain level, crystals found and Nucleus runs. Values come either from the layout under
 * "skill_tree" or the one under "mining_core", chosen by whether "skill_tree.nodes.mining" is an
 * object. The powder helper appends to the box list as a side effect, so call order fixes grid
 * position: with four rows, boxes 0–3 fill the first column and 4–6 the second.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Mining tab: Heart of the Mountain tier, powder, Peak of the Mountain, crystals and Nucleus runs.
 */
public class MiningPage extends InfoBoxPage {

    // crystal ids and their legacy chat colors
    private static final String[][] CRYSTALS = {
            {"jade", "§a"},
            {"amethyst", "§5"},
            {"amber", "§6"},
            {"sapphire", "§b"},
            {"topaz", "§e"},
            {"jasper", "§d"},
            {"ruby", "§c"},
            {"opal", "§f"},
            {"aquamarine", "§9"},
            {"peridot", "§2"},
            {"onyx", "§8"},
            {"citrine", "§4"}
    };

    // the crystals counted for a Nucleus run
    private static final String[] NUCLEUS = {"amber", "amethyst", "jade", "sapphire", "topaz"};

    private static final NumberFormat SHORT = shortFormat();

    // powder cost of each Peak of the Mountain level, and the powder type it is paid in
    private static final long[] CORE_COSTS = {0, 0, 50000, 100000, 200000, 300000, 400000, 600000, 750000, 1000000, 1250000};
    /**
     * Indexed by the same Peak level as CORE_COSTS; levels 0 and 1 cost nothing and name no
     * powder, which is why the summing loop starts at level 2.
     */
    private static final String[] CORE_POWDER = {"", "", "mithril", "mithril", "mithril", "gemstone", "gemstone", "gemstone", "gemstone", "glacite", "glacite"};

    public MiningPage(JsonObject profile) {
        JsonObject core = PvJson.object(profile, "mining_core");
        JsonObject skillTree = PvJson.object(profile, "skill_tree");
        JsonObject nodes = PvJson.object(skillTree, "nodes");
        // The instanceof test is false for a missing key, so modernTree also guarantees nodes is
        // non-null for the later nodes.get calls.
        boolean modernTree = nodes != null && nodes.get("mining") instanceof JsonObject;

        // the HotM tree is stored per slot (1 is bare "mining", 2+ "mining_N"); the selected slot is used when it exists
        long selected = PvJson.getLong(skillTree, "selected_skill_tree_slot.mining", 1);
        // The selected slot is kept only when it lies in 1..5, the tree is modern and
        // "mining_<slot>" is an object; e.g. selected 3 with nodes.mining_3 present gives prefix
        // "mining_3", while any other case falls back to slot 1 and bare "mining".
        int slot = selected >= 1 && selected <= 5 && modernTree && nodes.get("mining_" + selected) instanceof JsonObject ? (int) selected : 1;
        String prefix = slot <= 1 ? "mining" : "mining_" + slot;

        // The skill-tree XP is preferred only when that key exists, otherwise the older
        // mining_core experience is used, defaulting to 0.
        long xp = modernTree && PvJson.has(skillTree, "experience.mining") ? PvJson.getLong(skillTree, "experience.mining", 0) : PvJson.getLong(core, "experience", 0);
        PvLevels.Level level = PvLevels.of(PvLevels.HOTM, xp);
        boxes.add(Box.bar(new ItemStack(Items.IRON_PICKAXE), "HOTM " + level.level(), level.fill(), level.maxed(), List.of(
                title("Heart of the Mountain"),
                line("§7Tier: §e" + level.level() + "§7/10"),
                line(level.maxed() ? "§bMAXED" : "§7Progress: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(level.xpInLevel()) + "§6/§e" + ProfileViewerUtils.INTEGER_NUMBERS.format(level.xpForNext())),
                line("§7Total XP: §6" + ProfileViewerUtils.INTEGER_NUMBERS.format(xp))
        )));

        // Peak of the Mountain level
        long peakTier = modernTree ? PvJson.getLong(nodes, prefix + ".core_of_the_mountain", 0) : PvJson.getLong(core, "nodes.special_0", 0);
        powder(core, "mithril", "§2", new ItemStack(Items.PRISMARINE_CRYSTALS), modernTree, prefix, peakTier);
        powder(core, "gemstone", "§d", new ItemStack(Items.DYE.pink()), modernTree, prefix, peakTier);
        powder(core, "glacite", "§b", new ItemStack(Items.PACKED_ICE), modernTree, prefix, peakTier);

        // Peak of the Mountain
        boxes.add(Box.text(new ItemStack(Items.REDSTONE_BLOCK), "§cPeak of Mtn", "Level " + peakTier, List.of(
                title("Peak of the Mountain"),
                line("§7Level: §e" + peakTier)
        )));

        // crystals
        List<Component> crystalTooltip = new ArrayList<>();
        crystalTooltip.add(title("Crystals"));
        int found = 0;
        for (String[] crystal : CRYSTALS) {
            String state = PvJson.getString(core, "crystals." + crystal[0] + "_crystal.state");
            boolean foundCrystal = "FOUND".equals(state) || "PLACED".equals(state);
            if (foundCrystal) {
                found++;
            }
            long placed = PvJson.getLong(core, "crystals." + crystal[0] + "_crystal.total_placed", 0);
            crystalTooltip.add(line(crystal[1] + capitalize(crystal[0]) + ": " + (foundCrystal ? "§a✔" : "§c✖") + (placed > 0 ? " §7(placed " + placed + ")" : "")));
        }
        boxes.add(Box.text(new ItemStack(Items.AMETHYST_SHARD), "Crystals", found + "/" + CRYSTALS.length + " found", crystalTooltip));

        // Nucleus runs
        long nucleusRuns = Long.MAX_VALUE;
        for (String crystal : NUCLEUS) {
            // Keys that are absent count as 0 placements, so one never-placed crystal makes the
            // result 0; NUCLEUS is non-empty, so Long.MAX_VALUE never survives the loop.
            nucleusRuns = Math.min(nucleusRuns, PvJson.getLong(core, "crystals." + crystal + "_crystal.total_placed", 0));
        }
        boxes.add(Box.text(new ItemStack(Items.BEACON), "Nucleus Runs", ProfileViewerUtils.INTEGER_NUMBERS.format(nucleusRuns), List.of(
                title("Nucleus Runs Completed"),
                line("§7The fewest times any of Amber, Amethyst,"),
                line("§7Jade, Sapphire and Topaz was placed: §e" + nucleusRuns)
        )));
    }

    private void powder(JsonObject core, String kind, String color, ItemStack icon, boolean modernTree, String prefix, long peakTier) {
        long current = PvJson.getLong(core, "powder_" + kind, 0);
        long sinceReset;
        long total;
        if (modernTree) {
            // The spent key gains the slot number taken after the last underscore of the prefix,
            // e.g. prefix "mining_3" reads "powder_spent_gemstone_3", while bare "mining" reads
            // "powder_spent_gemstone".
            long spent = PvJson.getLong(core, "powder_spent_" + kind + (prefix.equals("mining") ? "" : "_" + prefix.substring(prefix.lastIndexOf('_') + 1)), 0);

            // powder paid for the Peak of the Mountain levels reached, counting only this powder type
            long coreGranted = 0;
            // Levels above the table's end are capped at 10. Example: peakTier 6 and kind
            // "gemstone" adds levels 5 and 6, 300000 + 400000 = 700000, while "mithril" gets
            // levels 2–4, 350000.
            for (int tier = 2; tier <= Math.min(peakTier, CORE_COSTS.length - 1); tier++) {
                if (CORE_POWDER[tier].equals(kind)) {
                    coreGranted += CORE_COSTS[tier];
                }
            }
            // Clamped so a spent value larger than current never shows negative; e.g. current
            // 40000 and spent 100000 give 0 since reset and a total of 100000 plus coreGranted.
            sinceReset = Math.max(0, current - spent);
            total = Math.max(current, spent) + coreGranted;
        } else {
            sinceReset = current;
            // In the older layout, powder on hand and powder spent are simply added.
            total = current + PvJson.getLong(core, "powder_spent_" + kind, 0);
        }
        String name = capitalize(kind);
        // The colour argument is a two-character code such as "§2", so charAt(1) is the formatting
        // code used to colour the tooltip title.
        boxes.add(Box.text(icon, color + name, SHORT.format(sinceReset) + " §7/ §r" + SHORT.format(total), List.of(
                Component.literal(name + " Powder").withStyle(style -> style.withColor(ChatFormatting.getByCode(color.charAt(1)))),
                line("§7Powder: " + color + ProfileViewerUtils.INTEGER_NUMBERS.format(sinceReset)),
                line("§7Total: " + color + ProfileViewerUtils.INTEGER_NUMBERS.format(total))
        )));
    }

    /**
     * Compact US formatting with one decimal place, e.g. 1500000 prints as "1.5M".
     */
    private static NumberFormat shortFormat() {
        NumberFormat format = NumberFormat.getCompactNumberInstance(Locale.US, NumberFormat.Style.SHORT);
        format.setMaximumFractionDigits(1);
        return format;
    }

    @Override
    protected int boxRows() {
        // Four rows per column instead of six, so the seven boxes occupy two columns.
        return 4;
    }

    static String capitalize(String text) {
        // An empty string is returned unchanged; otherwise only the first character is
        // upper-cased, e.g. "mithril" becomes "Mithril".
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ENGLISH) + text.substring(1);
    }

}
