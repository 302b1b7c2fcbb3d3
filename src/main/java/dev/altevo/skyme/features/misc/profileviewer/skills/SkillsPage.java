/*
 * Builds the classic Skills page in its constructor. For each SKILLS row it reads the member's XP,
 * turns it into a level with LevelFinder and caps it. It then adds a bar Box with a tooltip and
 * adds to the average when the row's last column is true. A final text Box shows that average.
 * missingData() reports when the member has no experience object.
 */
package dev.altevo.skyme.features.misc.profileviewer.skills;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.InfoBoxPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.OverviewPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** The classic Skills page: a bar per skill up to its cap, and the skill average. */
public class SkillsPage extends InfoBoxPage {
    /** Name, level curve, cap, whether it counts toward the average. */
    private static final Object[][] SKILLS = {
            {"Farming", "Farming", 60, true}, {"Mining", "Mining", 60, true}, {"Combat", "Combat", 60, true},
            {"Foraging", "Foraging", 57, true}, {"Fishing", "Fishing", 50, true}, {"Enchanting", "Enchanting", 60, true},
            {"Alchemy", "Alchemy", 50, true}, {"Taming", "Taming", 60, true}, {"Carpentry", "Carpentry", 50, true},
            {"Runecrafting", "Runecraft", 25, false}, {"Social", "Social", 25, false}};
    /**
     * These icons line up with SKILLS by index, so reordering one means reordering the other.
     */
    private static final ItemStack[] ICONS = {
            PvIcons.GOLDEN_HOE, PvIcons.STONE_PICKAXE, PvIcons.STONE_SWORD, PvIcons.JUNGLE_SAPLING, PvIcons.FISH_ROD,
            PvIcons.ENCHANTING_TABLE, PvIcons.BREWING_STAND, PvIcons.SPAWN_EGG, PvIcons.CRAFTING_TABLE,
            PvIcons.MAGMA_CREAM, PvIcons.EMERALD};

    private final @Nullable String missing;

    public SkillsPage(JsonObject hypixelProfile, JsonObject member) {
        JsonObject experience = PvJson.get(member, "player_data.experience") instanceof JsonObject e ? e : null;
        this.missing = experience == null ? "No skill data – the player's Skills API is off" : null;
        double sum = 0;
        int counted = 0;
        for (int i = 0; i < SKILLS.length; i++) {
            String name = (String) SKILLS[i][0];
            int cap = (int) SKILLS[i][2];
            // Foraging's table cap is replaced per profile by HomeSkillCaps.
            if (name.equals("Foraging")) cap = HomeSkillCaps.foraging(hypixelProfile, member);
            // Social reads the coop-wide total from the Hypixel profile. Every other skill reads
            // "SKILL_" plus its upper-cased name, e.g. "SKILL_FARMING".
            long xp = name.equals("Social") ? OverviewPage.coopSocialXp(hypixelProfile) : PvJson.getLong(experience, "SKILL_" + name.toUpperCase(Locale.ROOT), 0);
            // The curve name comes from the second column, which differs from the display name
            // only for Runecrafting ("Runecraft").
            LevelFinder.LevelInfo level = LevelFinder.getLevelInfo((String) SKILLS[i][1], xp);
            int shown = Math.min(level.level, cap);
            boolean maxed = level.level >= cap;
            double fill = maxed ? 1 : level.fill;
            if ((boolean) SKILLS[i][3]) {
                // A capped skill adds its cap, and an uncapped one adds its level plus progress.
                // For example, level 42 at half fill adds 42.5, while a maxed Farming adds 60.
                sum += shown + (maxed ? 0 : fill);
                counted++;
            }
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(title(name));
            tooltip.add(line("§7Level: §e" + shown + "§7/" + cap));
            tooltip.add(line("§7XP: §6" + ProfileViewerUtils.INTEGER_NUMBERS.format(xp)));
            if (!maxed) {
                tooltip.add(line("§7Progress: §e" + ProfileViewerUtils.INTEGER_NUMBERS.format(level.levelXP)
                        + "§6/§e" + ProfileViewerUtils.INTEGER_NUMBERS.format(level.nextLevelXP)));
            }
            // The shared static icon is copied so each Box gets its own stack.
            boxes.add(Box.bar(ICONS[i].copy(), "§a" + name + " " + shown, fill, maxed, tooltip));
        }
        // Only the nine flagged skills count, so a sum of 450.0 gives 50.00, and no counted skills
        // gives 0.
        double average = counted == 0 ? 0 : sum / counted;
        String shownAverage = String.format(Locale.US, "%.2f", average);
        boxes.add(Box.text(new ItemStack(Items.DIAMOND_SWORD), "§bSkill Average", shownAverage,
                List.of(title("Skill Average"), line("§7Average: §e" + shownAverage),
                        line("§8Without Runecrafting and Social"))));
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }
}
