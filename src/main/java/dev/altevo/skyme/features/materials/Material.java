package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.util.price.PriceService;

import java.util.Locale;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One ingredient of a craft: its API id, display name, search string, amount and icon.
 */
public record Material(String apiId, String name, String search, long amount, @Nullable ItemStack icon) {
    /** A leading pet level bracket such as "[Lvl 100] ". */
    private static final Pattern PET_LEVEL = Pattern.compile("^\\[Lvl \\d+] ");
    /** A trailing parenthesised note. */
    private static final Pattern TRAILING_NOTE = Pattern.compile("\\s*\\([^()]*\\)$");
    /** A leading rarity word. */
    private static final Pattern RARITY_PREFIX =
            Pattern.compile("(?i)^(common|uncommon|rare|epic|legendary|mythic) ");

    public enum Market { BAZAAR, AUCTION, NONE }

    /** Where an ingredient is bought, its price per unit, and whether the supply may not
     *  cover the amount. */
    public record Quote(Market market, double each, boolean shortListed) {
        public double total(long amount) {
            // For example, 2.5 each for 640 units gives 1600.
            return each * amount;
        }
    }

    /** This ingredient with a different amount. */
    public Material withAmount(long newAmount) {
        return new Material(apiId, name, search, newAmount, icon);
    }

    /** Resolved against the current prices at call time. */
    public Quote quote() {
        // Not cached: each call reads the current prices.
        return quote(apiId, amount);
    }

    /** Bazaar first, the lowest BIN otherwise. A bazaar quote is short-listed when there is
     *  no price or the buy volume is smaller than the amount. */
    public static Quote quote(String apiId, long amount) {
        if (apiId.isEmpty()) {
            return new Quote(Market.NONE, 0, false);
        }
        var product = PriceService.bazaar(apiId);
        // A bazaar product never falls back to the auction house. With no usable price it is
        // quoted at 0 and short-listed instead.
        if (product != null) {
            // Instant-buy price, falling back to the product's buy price.
            double ask = PriceService.instantBuyPrice(apiId).orElse(0.0);
            if (ask <= 0) {
                ask = product.buyPrice().orElse(0.0);
            }
            // A buy volume of 0 or less is never treated as short. For example, 5,000 wanted
            // against a volume of 3,000 is short.
            boolean short_ = ask <= 0 || (product.buyVolume() > 0 && amount > product.buyVolume());
            // A negative ask is quoted as 0.
            return new Quote(Market.BAZAAR, Math.max(0, ask), short_);
        }
        OptionalDouble bin = PriceService.lowestBin(apiId);
        if (bin.isPresent() && bin.getAsDouble() > 0) {
            return new Quote(Market.AUCTION, bin.getAsDouble(), false);
        }
        return new Quote(Market.NONE, 0, false);
    }

    /** The command that opens this material's market, or {@code null} when there is none. */
    public @Nullable String buyCommand() {
        return buyCommand(quote().market(), search);
    }

    /** Null for a blank search or when there is no market at all. */
    static @Nullable String buyCommand(Market market, String search) {
        // Whitespace-only searches count as blank.
        if (search.isBlank()) {
            return null;
        }
        return switch (market) {
            case BAZAAR -> "bz " + search;
            case AUCTION -> "ahs " + auctionSearch(search);
            case NONE -> null;
        };
    }

    /** The auction house search for a name: drops a pet level bracket and a trailing
     *  parenthesised note, and for pets the " Pet" suffix and a leading rarity word. */
    static String auctionSearch(String search) {
        // For example, "[Lvl 100] Epic Wolf Pet (Held Item)" becomes "Wolf". A rarity word is only
        // dropped from pet names.
        var title = PET_LEVEL.matcher(search.trim()).replaceFirst("");
        // The $ anchor means only the last parenthesised group is removed: "A (x) (y)" keeps
        // "(x)".
        var name = TRAILING_NOTE.matcher(title).replaceAll("").trim();
        if (name.endsWith(" Pet")) {
            name = RARITY_PREFIX.matcher(name.substring(0, name.length() - 4)).replaceFirst("").trim();
        }
        return name;
    }

    /** Test hook for {@link #auctionSearch}. */
    public static String auctionSearchForTesting(String search) {
        return auctionSearch(search);
    }

    /** Strips formatting codes and surrounding whitespace. */
    static String clean(String raw) {
        String plain = ChatFormatting.stripFormatting(raw);
        // A null from stripFormatting reads as an empty string.
        return (plain == null ? "" : plain).trim();
    }

    static boolean sameName(String a, String b) {
        // Case is ignored, after formatting and surrounding whitespace are stripped.
        return clean(a).toLowerCase(Locale.ROOT).equals(
                clean(b).toLowerCase(Locale.ROOT));
    }
}
