package dev.altevo.skyme.features.items.enchants;

import dev.altevo.skyme.features.shinventory.ShSkyBlockTime;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Progress lines for the New Year Cake Bag tooltip. When the bag's packed cake data
 * is readable the owned count is exact, otherwise it is derived from the bonus line
 * ("+N Health" = N cakes). Cake prices come from the lowest-BIN feed (item ids
 * {@code NEW_YEAR_CAKE_<year>}), giving the average cost and the cost of finishing
 * the set.
 */
public final class CakeBagProgress {
    /**
     * Only the first lore line that matches counts; the captured digits may contain thousands
     * separators, which are removed before parsing.
     */
    private static final Pattern BONUS = Pattern.compile("Current Bonus: \\+(?<cakes>[\\d,]+) Health");
    private static final int GRAY = 0xFFAAAAAA;
    private static final int GOLD = 0xFFFFAA00;
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;
    private static final int WHITE = 0xFFFFFFFF;

    private CakeBagProgress() {}

    public static List<Component> lines(ItemStack stack) {
        if (!"NEW_YEAR_CAKE_BAG".equals(ItemsItemUtils.getItemId(stack))) {
            return List.of();
        }

        return lines(cakeYears(stack), bonusCakes(stack), latestCakeYear(ShSkyBlockTime.now()));
    }

    /** {@code owned} is null when the exact cake years are unreadable — then the bonus total applies. */
    public static List<Component> lines(@Nullable IntSet owned, int bonusCakes, int latestYear) {
        if (latestYear <= 0) {
            return List.of();
        }

        // The exact path counts only years 1..latestYear, so cake years beyond that are ignored.
        // The bonus path is clamped to 0..latestYear, e.g. a bonus of 150 with latestYear 120
        // gives 120.
        int have = owned != null
                ? (int) IntStream.rangeClosed(1, latestYear).filter(owned::contains).count()
                : Math.min(Math.max(bonusCakes, 0), latestYear);
        int missing = latestYear - have;
        List<Component> out = new ArrayList<>();

        out.add(Component.literal("New Year Cakes:").withColor(GOLD));
        out.add(Component.empty()
                .append(Component.literal("Cakes: ").withColor(GRAY))
                .append(Component.literal(fmt(have)).withColor(missing == 0 ? GREEN : WHITE))
                .append(Component.literal("/" + fmt(latestYear)).withColor(GRAY))
                .append(Component.literal(missing == 0 ? " (all of them)" : " (" + fmt(missing) + " left)")
                        .withColor(missing == 0 ? GREEN : RED)));
        if (missing == 0) {
            return out;
        }

        // One lowest-BIN read per year: the whole set for the overall average, the
        // missing years for what the set still costs. Years with no price are skipped.
        double allSum = 0;
        int allPriced = 0;
        double missingSum = 0;
        int missingPriced = 0;
        int cheapestYear = -1;
        double cheapest = Double.MAX_VALUE;
        for (int year = 1; year <= latestYear; year++) {
            OptionalDouble price = PriceService.lowestBin("NEW_YEAR_CAKE_" + year);
            // A zero or negative price is treated as no price, so it never pulls the average down.
            if (price.isEmpty() || price.getAsDouble() <= 0) {
                continue;
            }
            double value = price.getAsDouble();
            allSum += value;
            allPriced++;
            // When the exact years are unknown, every priced year is treated as missing, so
            // "cheapest" and the average cover the whole set.
            if (owned == null || !owned.contains(year)) {
                missingSum += value;
                missingPriced++;
                if (value < cheapest) {
                    cheapest = value;
                    cheapestYear = year;
                }
            }
        }
        // In exact mode the check needs a priced missing year, because the owned years' prices are
        // not used in the output.
        boolean priced = owned == null ? allPriced > 0 : missingPriced > 0;
        if (!priced) {
            out.add(Component.literal("No cake prices yet").withColor(GRAY));
            return out;
        }

        out.add(Component.empty()
                .append(Component.literal(owned == null ? "Cheapest cake: " : "Cheapest missing: ").withColor(GRAY))
                .append(Component.literal("Year " + cheapestYear + " ").withColor(RED))
                .append(Component.literal(coins(cheapest)).withColor(GOLD)));
        // The divisor is non-zero because of the check above. Example: 3 missing, 2 priced at 1000
        // and 3000, gives an average of 2000 and a total of 4000 + 2000 * 1 = 6000.
        double average = owned == null ? allSum / allPriced : missingSum / missingPriced;
        out.add(Component.empty()
                .append(Component.literal("Average: ").withColor(GRAY))
                .append(Component.literal(coins(average)).withColor(GOLD))
                .append(Component.literal(" per cake (lowest BIN)").withColor(GRAY)));

        // Missing cakes without a price are estimated at the average rather than skipped.
        double total = owned == null ? average * missing : missingSum + average * (missing - missingPriced);
        out.add(Component.empty()
                .append(Component.literal("To max: ").withColor(GRAY))
                .append(Component.literal("~" + coins(total)).withColor(GOLD))
                .append(Component.literal(" for " + fmt(missing) + " cakes").withColor(GRAY)));
        return out;
    }

    /** The current year's cake counts from day 29 of month 12 on; before that only last year's. */
    public static int latestCakeYear(ShSkyBlockTime time) {
        // Example: year 300, month 12, day 28 gives 299; from day 29 it gives 300.
        return time.month() == 12 && time.day() >= 29 ? time.year() : time.year() - 1;
    }

    /** The bag's collected cake years, read from the compressed NBT in its custom data. */
    static @Nullable IntSet cakeYears(ItemStack stack) {
        byte[] data = ItemsItemUtils.getCustomData(stack).getByteArray("new_year_cake_bag_data").orElse(null);
        // An absent or empty array returns null, which switches lines() to the bonus count.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.defaultQuota());
            IntSet years = new IntOpenHashSet();
            for (Tag slot : root.getListOrEmpty("i")) {
                if (slot instanceof CompoundTag tag) {
                    // Slots without these keys read as 0 and are skipped, so empty slots add
                    // nothing.
                    int year = tag.getCompoundOrEmpty("tag").getCompoundOrEmpty("ExtraAttributes").getIntOr("new_years_cake", 0);
                    if (year > 0) {
                        years.add(year);
                    }
                }
            }
            // Readable data with no cakes gives an empty set, not null, so the count is exactly 0
            // and the bonus line is ignored.
            return years;
        } catch (Exception ignored) {
            // Unreadable data — fall back to the bonus line.
            return null;
        }
    }

    private static int bonusCakes(ItemStack stack) {
        for (String line : ItemsItemUtils.getLoreStrings(stack)) {
            Matcher matcher = BONUS.matcher(line);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group("cakes").replace(",", ""));
            }
        }
        return 0;
    }

    private static String fmt(long n) {
        return String.format(Locale.ENGLISH, "%,d", n);
    }

    private static String coins(double value) {
        String[] units = {"", "k", "M", "B"};
        int unit = 0;
        // Units stop at B, so larger values stay in billions. Example: 1,234,567 gives "1.2M",
        // 150,000 gives "150k", and 2,000 formats as "2.0" and is trimmed to "2k".
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        // Below 1000, or at 100 and above in a unit, no decimal is shown.
        String number = unit == 0 || value >= 100 ? String.format(Locale.ENGLISH, "%.0f", value) : String.format(Locale.ENGLISH, "%.1f", value);
        if (number.endsWith(".0")) {
            number = number.substring(0, number.length() - 2);
        }
        return number + units[unit];
    }
}
