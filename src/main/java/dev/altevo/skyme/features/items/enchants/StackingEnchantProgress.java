/*
 * Adds tooltip lines for stacking enchants, whose level rises with a counter stored in the item's
 * NBT. For each known enchant, lines reads the level from the enchantments compound and the
 * counter from a separate field. It then takes the next level's threshold from the ladder, or
 * treats the enchant as maxed, and renders either a full or a short line depending on the
 * configured style. addLines is the entry point and checks the enabled flag and position; lines
 * works from the settings passed in.
 */
package dev.altevo.skyme.features.items.enchants;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

public final class StackingEnchantProgress {
    /**
     * Opaque ARGB gray used for labels; progress numbers use the configured color instead.
     */
    private static final int GRAY = 0xFFAAAAAA;
    /**
     * US grouping with no fraction: 15000 prints as 15,000.
     */
    private static final NumberFormat INTEGER_NUMBERS = NumberFormat.getIntegerInstance(Locale.US);
    /**
     * Allows up to two fraction digits; for the long progress values passed here, it prints
     * grouped whole numbers.
     */
    private static final NumberFormat SBA_NUMBER_FORMAT = sbaNumberFormat();

    // ladder[i] is the progress needed for level i + 1
    private static final List<Info> ENCHANTS = List.of(
            new Info("expertise", "Expertise", "expertise_kills", "kills", "expertiseKills",
                    0, 50, 100, 250, 500, 1000, 2500, 5500, 10000, 15000),
            new Info("compact", "Compact", "compact_blocks", "blocks", "compactedBlocks",
                    0, 100, 500, 1500, 5000, 15000, 50000, 150000, 500000, 1000000),
            new Info("cultivating", "Cultivating", "farmed_cultivating", "crops", "cultivatedCrops",
                    0, 1000, 5000, 25000, 100000, 250000, 1000000, 2500000, 10000000, 25000000),
            new Info("champion", "Champion", "champion_combat_xp", "Combat XP", "championCombatXp",
                    0, 50_000, 100_000, 250_000, 500_000, 1_000_000, 1_500_000, 2_000_000, 2_500_000, 3_000_000),
            new Info("hecatomb", "Hecatomb", "hecatomb_s_runs", "S runs", "hecatombsSRuns",
                    0, 2, 5, 10, 20, 30, 40, 60, 80, 100),
            new Info("absorb", "Absorb", "absorb_logs_chopped", "logs", "absorbLogsChopped",
                    0, 1000, 5000, 25000, 100000, 250000, 1000000, 2500000, 10000000, 25000000),
            new Info("toxophilite", "Toxophilite", "toxophilite_combat_xp", "Combat XP", "toxophiliteCombatXp",
                    0, 50_000, 100_000, 250_000, 500_000, 1_000_000, 1_500_000, 2_000_000, 2_500_000, 3_000_000));

    private StackingEnchantProgress() {
    }

    private static NumberFormat sbaNumberFormat() {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        return format;
    }

    private static ItemsConfig.StackingEnchants config() {
        return SkyMeConfigManager.get().items.tooltips.stackingEnchants;
    }

    public static void addLines(@Nullable CompoundTag originalNbt, ItemsConfig.StackingPosition position, List<Component> lines) {
        ItemsConfig.StackingEnchants settings = config();
        // Callers invoke this once per tooltip position, and only the call whose position matches
        // the config adds lines.
        if (originalNbt == null || !settings.enabled || settings.position != position) return;

        lines.addAll(lines(originalNbt, settings));
    }

    static List<Component> lines(CompoundTag originalNbt, ItemsConfig.StackingEnchants settings) {
        List<Component> lines = new ArrayList<>();
        // A missing enchantments compound reads as empty, so every level falls back to 0.
        CompoundTag enchants = originalNbt.getCompoundOrEmpty("enchantments");

        for (Info info : ENCHANTS) {
            int currentLevel = enchants.getIntOr(info.id, 0);
            // An item can carry the counter field without the enchant itself, and such items still
            // get a line.
            boolean appliedOnOldItem = originalNbt.contains(info.field);
            if (currentLevel <= 0 && !appliedOnOldItem) continue;

            long progress = originalNbt.getLongOr(info.field, 0);
            int nextLevel;
            // With no level, the next target is the first ladder entry above the progress:
            // Expertise with 300 kills stops at index 4 (500), so the line reads level 5, 300/500.
            // Progress above the top entry leaves -1, which counts as maxed.
            if (currentLevel <= 0) {
                nextLevel = -1;
                for (int i = 0; i < info.ladder.length; i++) {
                    if (info.ladder[i] > progress) {
                        nextLevel = i;
                        break;
                    }
                }
            } else {
                // With a known level, ladder[currentLevel] is the threshold for the level after
                // it: Expertise III aims at ladder[3] = 250 for level IV. Level 10 or above has no
                // entry and counts as maxed.
                nextLevel = currentLevel < info.ladder.length ? currentLevel : -1;
            }

            // Maxed enchants are shown only when showMaxed is on.
            if (nextLevel < 0 && !settings.showMaxed) continue;
            // A maxed line shows the ladder's top level, 10, or the item's own level if that is
            // higher.
            int level = nextLevel < 0 ? Math.max(currentLevel, info.ladder.length) : nextLevel + 1;
            // null marks the maxed case for both line builders.
            Long unlockNeeds = nextLevel < 0 ? null : info.ladder[nextLevel];
            lines.add(settings.style == ItemsConfig.StackingStyle.SHORT
                    ? shortLine(info, progress, unlockNeeds, settings.color)
                    : nextLevelLine(info, progress, level, unlockNeeds, settings.color));
        }
        return lines;
    }

    /**
     * Builds "Name Level: progress/needed unit", with the level taken from the vanilla
     * enchantment.level.N key. When maxed, the "/needed" part is replaced by the unit and the
     * translated maxed text.
     */
    private static Component nextLevelLine(Info enchant, long progress, int level, @Nullable Long unlockNeeds, int color) {
        MutableComponent line = Component.empty()
                .append(Component.literal(enchant.name + " ").withColor(GRAY))
                .append(Component.translatable("enchantment.level." + level).withColor(GRAY))
                .append(Component.literal(": ").withColor(GRAY))
                .append(Component.literal(INTEGER_NUMBERS.format(progress)).withColor(color));

        if (unlockNeeds != null) {
            line.append(Component.literal("/").withColor(GRAY))
                    .append(Component.literal(INTEGER_NUMBERS.format(unlockNeeds)).withColor(color))
                    .append(Component.literal(" " + enchant.unit).withColor(GRAY));
        } else {
            line.append(Component.literal(" " + enchant.unit + " (" + I18n.get("skyme.items.enchants.maxed") + ")").withColor(GRAY));
        }
        return line;
    }

    private static Component shortLine(Info enchant, long progress, @Nullable Long unlockNeeds, int color) {
        // The label comes from a translated stat key, e.g.
        // skyme.items.enchants.stat.expertiseKills.
        MutableComponent line = Component.literal(I18n.get("skyme.items.enchants.stat." + enchant.statLabel) + ": ").withColor(GRAY);
        // Maxed lines show the progress through EnchantManager.abbreviate; otherwise the full
        // grouped progress is followed by " / " and the target through EnchantManager.abbreviate.
        if (unlockNeeds == null) {
            line.append(Component.literal(EnchantManager.abbreviate(progress)).withColor(color)
                    .append(Component.literal(" (" + I18n.get("skyme.items.enchants.maxed") + ")").withColor(GRAY)));
        } else {
            line.append(Component.literal(SBA_NUMBER_FORMAT.format(progress)).withColor(color)
                    .append(Component.literal(" / ").withColor(GRAY))
                    .append(EnchantManager.abbreviate(unlockNeeds)).withColor(color));
        }
        return line;
    }

    /**
     * id is the key in the enchantments compound, field the NBT key holding the counter, and
     * statLabel the suffix of the short-style translation key. ladder holds the thresholds; all
     * seven ladders have ten entries starting at 0.
     */
    private record Info(String id, String name, String field, String unit, String statLabel, long... ladder) {
    }
}
