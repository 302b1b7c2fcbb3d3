/*
 * Builds tooltip lines about a perk's currency cost from a per-level cost function. A Perk gives
 * the cost of each level step and sums ranges with costBetween. handle reads the perk's state and
 * the Options flags and appends lines in a fixed order: the amount spent, the next ten levels (or
 * a hint to hold Shift), the cost to the maximum, then the amount held. A locked perk gets no
 * lines, and a maxed perk gets only the spent line.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.List;
import java.util.Locale;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Tooltip lines for a Heart of the Mountain or Heart of the Forest perk: what its levels so far
 * cost, what the next ten and the rest up to the maximum cost, and the currency held.
 */
public final class CurrencyPerHotxPerk {
    private CurrencyPerHotxPerk() {}

    /** How the spent amount is written. */
    public enum CurrencySpentDesign {
        NUMBER, PERCENTAGE, NUMBER_AND_PERCENTAGE
    }

    /** A perk's highest level and the cost of going from {@code level} to {@code level + 1}. */
    public record Perk(int maxLevel, IntToDoubleFunction cost) {
        /** Costs {@code (level + 1) ^ exponent}, rounded down. */
        public static Perk pow(int maxLevel, double exponent) {
            // With exponent 2, going from level 4 to 5 costs floor(5^2) = 25.
            return new Perk(maxLevel, level -> Math.floor(Math.pow(level + 1, exponent)));
        }

        /** What the levels from {@code from} up to (not including) {@code to} cost together. */
        long costBetween(int from, int to) {
            long sum = 0;
            // The range is clamped to 0..maxLevel, so a negative start begins at 0 and an end past
            // the maximum stops there. Each step is cut to a whole number before adding. E.g.
            // pow(3, 2) from 0 to 3 sums 1 + 4 + 9 = 14.
            for (int level = Math.max(0, from); level < Math.min(to, maxLevel); level++) sum += (long) cost.applyAsDouble(level);
            return sum;
        }
    }

    /** The perk's level as its lore shows it. */
    public record PerkState(int level, boolean unlocked, boolean maxed) {
    }

    /** Which lines to add. */
    public record Options(boolean spent, CurrencySpentDesign spentDesign, boolean for10Levels, boolean current,
                          boolean toMax) {
    }

    /**
     * Appends the enabled lines. The ten-level line needs shift held; a locked perk gets none.
     * {@code current} gives the held amount text, or null while it is unknown.
     */
    public static void handle(List<Component> lines, Perk perk, PerkState state, String currency, Options options,
                              Supplier<@Nullable String> current, boolean shift) {
        if (!state.unlocked()) return;
        // The cost of every level, used as the base of the percentage.
        long total = perk.costBetween(0, perk.maxLevel());
        if (options.spent()) {
            long spent = perk.costBetween(0, state.level());
            // A perk whose levels cost nothing in total shows 100% instead of dividing by zero.
            // Otherwise 5 spent of 14 gives "35.7%", and Locale.ROOT keeps the dot as the decimal
            // mark.
            String percent = String.format(Locale.ROOT, "%.1f%%", total == 0 ? 100.0 : spent * 100.0 / total);
            String amount = switch (options.spentDesign()) {
                case NUMBER -> MiscText.addSeparators(spent);
                case PERCENTAGE -> percent;
                case NUMBER_AND_PERCENTAGE -> MiscText.addSeparators(spent) + " (" + percent + ")";
            };
            lines.add(Component.literal("§7" + currency + " spent: §e" + amount));
        }
        // A maxed perk has no further cost, so only the spent line can appear.
        if (state.maxed()) return;
        if (options.for10Levels()) {
            if (shift) {
                // Near the maximum, the sum stops at maxLevel, so it may cover fewer than ten
                // levels.
                long ten = perk.costBetween(state.level(), state.level() + 10);
                lines.add(Component.literal("§7" + currency + " for 10 levels: §e" + MiscText.addSeparators(ten)));
            } else {
                lines.add(Component.literal("§8Hold Shift for the cost of 10 levels"));
            }
        }
        if (options.toMax()) {
            long rest = perk.costBetween(state.level(), perk.maxLevel());
            lines.add(Component.literal("§7" + currency + " to max: §e" + MiscText.addSeparators(rest)));
        }
        if (options.current()) {
            String held = current.get();
            // While the held amount is unknown, the line is left out rather than shown empty.
            if (held != null) lines.add(Component.literal("§7You have: " + held));
        }
    }
}
