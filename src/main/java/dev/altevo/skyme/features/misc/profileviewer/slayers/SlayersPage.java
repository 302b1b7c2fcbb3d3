/*
 * Builds one bar box per slayer boss from a profile member's JSON, then a final text box with the
 * summed XP. For each boss the XP is read from slayer.slayer_bosses.<boss>.xp and turned into a
 * level by LevelFinder. The bar's tooltip lists the level, the XP, progress into the next level
 * and the kills of each tier present. The constructor fills the inherited boxes list, so the page
 * is complete as soon as it is built.
 */
package dev.altevo.skyme.features.misc.profileviewer.slayers;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.InfoBoxPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The classic Slayers page: each boss's level, XP and kills per tier, and the total XP. */
public class SlayersPage extends InfoBoxPage {
    /**
     * Each row holds the capitalised key, the display title and the top level as text. The key
     * must match SlayerWidget's maps and LevelFinder's cases.
     */
    private static final String[][] BOSSES = {
            {"Zombie", "Revenant Horror", "9"}, {"Spider", "Tarantula Broodfather", "9"}, {"Wolf", "Sven Packmaster", "9"},
            {"Enderman", "Voidgloom Seraph", "9"}, {"Blaze", "Inferno Demonlord", "9"}, {"Vampire", "Riftstalker Bloodfiend", "5"}};

    public SlayersPage(JsonObject member) {
        long totalXp = 0;
        for (String[] boss : BOSSES) {
            // Profile keys are lowercase, so "Zombie" reads slayer.slayer_bosses.zombie.xp.
            // Locale.ROOT keeps the lowercasing the same on every system locale.
            String key = boss[0].toLowerCase(Locale.ROOT);
            // A missing XP value counts as 0, so the boss still gets a box at level 0.
            long xp = PvJson.getLong(member, "slayer.slayer_bosses." + key + ".xp", 0);
            totalXp += xp;
            LevelFinder.LevelInfo level = LevelFinder.getLevelInfo(boss[0], xp);
            int max = Integer.parseInt(boss[2]);
            // LevelFinder itself stops at its table's length (9 for Zombie, 5 for Vampire).
            // Reaching the row's top level therefore marks the boss as maxed.
            boolean maxed = level.level >= max;
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(title(boss[1]));
            tooltip.add(line("§7Level: §e" + level.level + "§7/" + max));
            tooltip.add(line("§7XP: §6" + ProfileViewerUtils.INTEGER_NUMBERS.format(xp)));
            // At the top LevelFinder reports a next-step cost of 0, so the progress line would
            // read "x/0". It is left out for maxed bosses.
            if (!maxed) {
                tooltip.add(line("§7Progress: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(level.levelXP)
                        + "§6/§e" + ProfileViewerUtils.INTEGER_NUMBERS.format(level.nextLevelXP)));
            }
            for (int tier = 0; tier < 5; tier++) {
                long kills = PvJson.getLong(member, "slayer.slayer_bosses." + key + ".boss_kills_tier_" + tier, -1);
                if (kills >= 0) tooltip.add(line("§7Tier " + ProfileViewerUtils.decimalToRoman(tier + 1) + " kills: §e" + kills));
            }
            // copy() gives the box its own stack instead of the shared one in DROP_ICON. A maxed
            // boss forces a full bar whatever fill LevelFinder returned.
            boxes.add(Box.bar(SlayerWidget.DROP_ICON.get(boss[0]).copy(), "§c" + boss[0] + " " + level.level,
                    maxed ? 1 : level.fill, maxed, tooltip));
        }
        boxes.add(Box.text(new ItemStack(Items.GOLD_INGOT), "§6Total XP", ProfileViewerUtils.numLetterFormat(totalXp),
                List.of(title("Slayer XP"), line("§7Total: §6" + ProfileViewerUtils.INTEGER_NUMBERS.format(totalXp)))));
    }

    @Override
    protected int boxRows() {
        return 4;
    }
}
