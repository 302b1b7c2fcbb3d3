/*
 * Builds the three skill rows of the Foraging page from a ForagingData snapshot: Foraging, Hunting
 * and Heart of the Forest. Foraging and Hunting build their tooltip with skillTooltip, append
 * their own lines, then pass it to skillStat, which turns the skill into a level-out-of-cap bar.
 * The Heart of the Forest row gets its tier from hotfLevel, which uses the repo's table or a
 * built-in one when no repo is given. Each row becomes a plain stat card instead of a bar when its
 * data is absent.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvLevels;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The skill cards of the Foraging page: Foraging out of the 57 table max with its level-cap breakdown in the tooltip, Hunting, and the Heart of the Forest.
 */
final class FSkills {

    /**
     * The top of the Foraging cap: only a skill whose cap reaches this counts as maxed; a lower
     * cap that is reached only counts as capped. For example, a capped skill at cap 52 gets the
     * CAPPED color and the "current skill cap" line, while a capped skill at 57 gets the maxed
     * color and "MAXED".
     */
    private static final int TABLE_MAX = 57;
    /**
     * ARGB color (alpha in the top byte) for bars that sit at a cap below the table max, and for
     * the HOTF value text until it is maxed.
     */
    private static final int CAPPED = 0xFFFFC857;

    private FSkills() {}

    /** The Foraging card — level out of its cap, or an "API off" stat when the skill is missing. */
    static FCards.Row foraging(ForagingData d) {
        ForagingData.Skill skill = d.foraging;
        // A null Foraging skill is always reported as the player's Skills API being off; no other
        // cause is checked here.
        if (skill == null) {
            return FCards.stat(FIcons.of(Items.JUNGLE_SAPLING), "Foraging", "API off", -6050631,
                    List.of(FCards.line("§7The player's Skills API setting is off")));
        }
        HomeSkillCaps.ForagingCap caps = d.foragingCap;
        List<Component> tip = skillTooltip("Foraging", skill, skill.cap() >= TABLE_MAX);
        tip.add(Component.empty());
        // Each collection line shows a green +1 when its flag is set and a grey +0 otherwise; the
        // shop line shows the purchase count and turns green once it is above zero.
        tip.add(FCards.line("§7Level cap: §e" + skill.cap() + "§7/" + TABLE_MAX + " §8(floating)"));
        tip.add(FCards.line("§8 50 base"));
        tip.add(FCards.line((caps.fig() ? "§a +1" : "§8 +0") + " §7Fig Log collection IX"));
        tip.add(FCards.line((caps.mangrove() ? "§a +1" : "§8 +0") + " §7Mangrove Log collection IX"));
        tip.add(FCards.line((caps.helix() ? "§a +1" : "§8 +0") + " §7Helix Log collection IX"));
        tip.add(FCards.line((caps.shops() > 0 ? "§a" : "§8")
                + " +" + caps.shops() + " §7bought from Agatha / Miria §8(up to 2 + 2)"));
        // At cap 57 the header already reads MAXED, so this note only appears for a lower cap.
        if (skill.capped() && skill.cap() < TABLE_MAX) {
            tip.add(FCards.line("§eReached the current skill cap"));
        }
        return skillStat(FIcons.of(Items.JUNGLE_SAPLING), "Foraging", skill, skill.cap() >= TABLE_MAX, tip);
    }

    /** The Hunting card — a plain stat when there is no Hunting XP or the Skills API is off. */
    static FCards.Row hunting(ForagingData d) {
        ForagingData.Skill skill = d.hunting;
        if (skill == null) {
            // skillsApi tells "no XP yet" apart from "API off", because both cases leave the
            // Hunting skill null.
            String value = d.skillsApi ? "No Hunting XP yet" : "API off";
            return FCards.stat(FIcons.of(Items.LEAD), "Hunting", value, -6050631,
                    List.of(FCards.line(d.skillsApi ? "§7Hunting unlocks on Galatea"
                            : "§7The player's Skills API setting is off")));
        }
        // Hunting passes is57 as true, so any capped Hunting level reads as MAXED and uses the
        // maxed color.
        List<Component> tip = skillTooltip("Hunting", skill, true);
        tip.add(FCards.line("§8Not in the skill average"));
        return skillStat(FIcons.of(Items.LEAD), "Hunting", skill, true, tip);
    }

    /** The Heart of the Forest level from the repo's leveling table, or the built-in table without a repo. */
    static PvLevels.Level hotfLevel(ForagingData d, @Nullable ForagingRepo repo) {
        // The built-in table has 8 tiers and the same values as ForagingRepo's fallback table.
        long[] table = repo != null ? repo.hotfTable
                : new long[] {0, 3_000, 9_000, 25_000, 60_000, 100_000, 150_000, 200_000};
        return PvLevels.of(table, d.hotfXp);
    }

    /**
     * The Heart of the Forest card — a tier bar, keeping the "XP in tier P/N (F%)" breakdown in the tooltip.
     */
    static FCards.Row hotf(ForagingData d, @Nullable ForagingRepo repo) {
        // Without skill-tree data the card shows a dash and never reads hotfXp.
        if (!d.hasSkillTree) {
            return FCards.stat(FIcons.of(Items.MANGROVE_ROOTS), "Heart of the Forest", "–", -6050631,
                    List.of(FCards.line("§7No Heart of the Forest data on this profile")));
        }
        PvLevels.Level level = hotfLevel(d, repo);
        List<Component> tip = new ArrayList<>();
        tip.add(FCards.line("§2Heart of the Forest " + level.level()
                + (level.maxed() ? " §6MAXED" : "")));
        tip.add(FCards.line("§7XP: §6" + PvKit.full(d.hotfXp)));
        // Progress lines only appear below the top tier. The remainder is xpForNext minus
        // xpInLevel: 4,000 of 16,000 in a tier shows 12,000 XP to the next one.
        if (!level.maxed()) {
            tip.add(FCards.line("§7Progress: §e" + PvKit.full(level.xpInLevel()) + "§6/§e"
                    + PvKit.full(level.xpForNext()) + " §8(" + PvKit.percent(level.fill()) + ")"));
            tip.add(FCards.line("§7To tier " + (level.level() + 1) + ": §e"
                    + PvKit.full(level.xpForNext() - level.xpInLevel()) + " XP"));
        }
        tip.add(FCards.line("§8Tier XP from the NEU repo"));
        // A maxed tier forces the bar fill to 1 rather than relying on level.fill().
        return FCards.bar(FIcons.of(Items.MANGROVE_ROOTS), "HOTF", String.valueOf(level.level()),
                level.maxed() ? PvKit.maxedColor() : CAPPED,
                level.maxed() ? 1 : level.fill(), level.maxed() ? PvKit.maxedColor() : PvKit.progressColor(),
                PvKit.compact(d.hotfXp) + " XP", tip);
    }

    /** A skill as a bar: level out of its cap. */
    private static FCards.Row skillStat(Supplier<ItemStack> icon, String name,
                                        ForagingData.Skill skill, boolean is57,
                                        List<Component> tooltip) {
        // Maxed needs both a reached cap and the table max; otherwise the bar color is CAPPED once
        // the cap is reached, and the progress color before that.
        boolean maxed = skill.capped() && is57;
        int color = maxed ? PvKit.maxedColor() : (skill.capped() ? CAPPED : PvKit.progressColor());
        return FCards.bar(icon, name, skill.level() + "§8/" + skill.cap(),
                maxed ? PvKit.maxedColor() : skill.capped() ? CAPPED : CAPPED,
                skill.fill(), color, PvKit.compact(skill.xp()) + " XP", tooltip);
    }

    /**
     * Returns a mutable ArrayList so that callers can append their own lines after the shared
     * header and progress lines.
     */
    private static List<Component> skillTooltip(String name, ForagingData.Skill skill, boolean is57) {
        List<Component> tip = new ArrayList<>();
        tip.add(FCards.line("§a" + name + " " + skill.level()
                + (skill.capped() && is57 ? " §6MAXED" : "")));
        tip.add(FCards.line("§7XP: §6" + PvKit.full(skill.xp())));
        if (!skill.capped()) {
            tip.add(FCards.line("§7Progress: §e" + PvKit.full(skill.levelXp()) + "§6/§e"
                    + PvKit.full(skill.nextXp()) + " §8(" + PvKit.percent(skill.fill()) + ")"));
            tip.add(FCards.line("§7To " + (skill.level() + 1) + ": §e"
                    + PvKit.full(Math.max(0, skill.nextXp() - skill.levelXp())) + " XP"));
            tip.add(FCards.line("§7To " + skill.cap() + " (cap): §e"
                    + PvKit.full(skill.toCap()) + " XP"));
        }
        return tip;
    }
}
