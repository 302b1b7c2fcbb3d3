/*
 * Turns a member's Crimson Isle data into text boxes: the selected faction, both reputations,
 * total Kuudra runs, Dojo points with the belt they earn, and Matriarch pearls. Each box pairs a
 * short value with a tooltip holding the breakdown. For Kuudra and the Dojo, the total is summed
 * in the same loop that adds the tooltip lines. The missing message is fixed in the constructor,
 * and the boxes are built even without data.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** The classic Crimson Isle page: faction and reputation, Kuudra runs, Dojo points, Matriarch. */
public class CrimsonIslePage extends InfoBoxPage {
    /**
     * Parallel to KUUDRA_NAMES: the stored key at each index is shown under the name at the same
     * index, so "none" appears as "Basic".
     */
    private static final String[] KUUDRA_KEYS = {"none", "hot", "burning", "fiery", "infernal"};
    private static final String[] KUUDRA_NAMES = {"Basic", "Hot", "Burning", "Fiery", "Infernal"};
    /**
     * Each pair is the stored test suffix, read as "dojo.dojo_points_" plus it, and the name shown
     * for that test.
     */
    private static final String[][] DOJO = {
            {"mob_kb", "Force"}, {"wall_jump", "Stamina"}, {"archer", "Mastery"}, {"sword_swap", "Discipline"},
            {"snake", "Swiftness"}, {"lock_head", "Control"}, {"fireball", "Tenacity"}};
    /**
     * Ascending thresholds, parallel to BELTS.
     */
    private static final int[] BELT_POINTS = {1000, 2000, 4000, 6000, 7000};
    private static final String[] BELTS = {"Yellow", "Green", "Blue", "Brown", "Black"};

    private final @Nullable String missing;

    public CrimsonIslePage(JsonObject member) {
        JsonObject island = member.get("nether_island_player_data") instanceof JsonObject n ? n : null;
        this.missing = island == null ? "No Crimson Isle data – the player hasn't been there" : null;

        String faction = PvJson.getString(island, "selected_faction");
        long mages = PvJson.getLong(island, "mages_reputation", 0);
        long barbarians = PvJson.getLong(island, "barbarians_reputation", 0);
        // Barbarians get an axe icon; mages and players with no faction get a blaze rod.
        boxes.add(Box.text(new ItemStack(faction != null && faction.equals("barbarians") ? Items.IRON_AXE : Items.BLAZE_ROD),
                "§6Faction", faction == null ? "None" : MiningPage.capitalize(faction),
                List.of(title("Faction"), line("§7Selected: §e" + (faction == null ? "None" : MiningPage.capitalize(faction))))));
        boxes.add(Box.text(new ItemStack(Items.ENCHANTED_BOOK), "§5Mage Rep", ProfileViewerUtils.INTEGER_NUMBERS.format(mages),
                List.of(title("Mage Reputation"), line("§7" + ProfileViewerUtils.INTEGER_NUMBERS.format(mages)))));
        boxes.add(Box.text(new ItemStack(Items.IRON_AXE), "§cBarbarian Rep", ProfileViewerUtils.INTEGER_NUMBERS.format(barbarians),
                List.of(title("Barbarian Reputation"), line("§7" + ProfileViewerUtils.INTEGER_NUMBERS.format(barbarians)))));

        long runs = 0;
        List<Component> kuudra = new ArrayList<>();
        kuudra.add(title("Kuudra Completions"));
        for (int i = 0; i < KUUDRA_KEYS.length; i++) {
            long tier = PvJson.getLong(island, "kuudra_completed_tiers." + KUUDRA_KEYS[i], 0);
            // The run total adds up all five tiers.
            runs += tier;
            kuudra.add(line("§7" + KUUDRA_NAMES[i] + ": §e" + tier));
        }
        boxes.add(Box.text(new ItemStack(Items.MAGMA_CREAM), "§6Kuudra", ProfileViewerUtils.INTEGER_NUMBERS.format(runs) + " runs", kuudra));

        long points = 0;
        List<Component> dojo = new ArrayList<>();
        dojo.add(title("Dojo"));
        for (String[] test : DOJO) {
            long score = PvJson.getLong(island, "dojo.dojo_points_" + test[0], 0);
            points += score;
            dojo.add(line("§7" + test[1] + ": §e" + score));
        }
        String belt = "None";
        // Because the thresholds ascend, the last one reached wins: 4500 points passes 1000, 2000
        // and 4000 and gives "Blue", while 999 stays "None".
        for (int i = 0; i < BELT_POINTS.length; i++) {
            if (points >= BELT_POINTS[i]) belt = BELTS[i];
        }
        dojo.add(line("§7Belt: §e" + belt));
        boxes.add(Box.text(new ItemStack(Items.STICK), "§eDojo", ProfileViewerUtils.INTEGER_NUMBERS.format(points) + " · " + belt, dojo));

        long pearls = PvJson.getLong(island, "matriarch.pearls_collected", 0);
        boxes.add(Box.text(new ItemStack(Items.ENDER_PEARL), "§dMatriarch", pearls + " pearls",
                List.of(title("Matriarch"), line("§7Heavy pearls last collected: §e" + pearls))));
    }

    @Override
    protected int boxRows() {
        return 3;
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }
}
