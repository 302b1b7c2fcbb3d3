package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.price.PriceService;

import java.util.OptionalDouble;

/**
 * What the market would pay for an item right now — the basis of investment worth.
 */
public final class MarketValue {
    private MarketValue() {}

    /**
     * The bazaar tax in effect, as a fraction. Uses the profile's own rate when it is known and
     * plausible (between 0 and 10%); otherwise 1.25% less 0.125% per configured Bazaar Flipper
     * level (0 to 2).
     */
    public static double bazaarTax() {
        FlipData.Profile profile = FlipTracker.profileOrNull();
        // The profile rate is a percent. Only values strictly between 0 and 10 are used: 1.125
        // becomes 0.01125.
        if (profile != null && profile.bazaarTax > 0 && profile.bazaarTax < 10) return profile.bazaarTax / 100.0;
        // Fallback: level 0 is 1.25% and level 2 is 1.25 - 0.25 = 1%. Out-of-range config values
        // are clamped to 0..2.
        return 0.0125 - 0.00125 * Math.clamp(SkyMeConfigManager.get().auctionBazaar.tools.bazaarFlipper, 0, 2);
    }

    /** True when the item trades on the bazaar rather than the auction house. */
    public static boolean bazaarItem(String itemId) {
        return itemId != null && !itemId.isEmpty() && PriceService.bazaar(itemId) != null;
    }

    /**
     * What one unit nets if sold now.
     *
     * <p>Bazaar: the instant-sell price ({@link PriceService#instantSellPrice}), falling back to the
     * product's sell price, less the bazaar tax.
     * <p>Auction: the lowest current BIN minus the listing fee estimate and claim tax.
     *
     * @return the net per-unit value, or -1 when unknown
     */
    public static double netEach(String itemId) {
        if (itemId == null || itemId.isEmpty()) return -1;
        PriceService.BazaarProduct bazaar = PriceService.bazaar(itemId);
        if (bazaar != null) {
            OptionalDouble sellOffer = PriceService.instantSellPrice(itemId);
            // A missing or zero instant-sell price falls back to the product sell price, or to -1
            // if that is missing too.
            double basis = sellOffer.isPresent() && sellOffer.getAsDouble() > 0
                    ? sellOffer.getAsDouble()
                    : bazaar.sellPrice().orElse(-1);
            // Example: a basis of 100 at 1.25% tax nets 98.75. Any basis that is not positive
            // reports -1 (unknown).
            return basis > 0 ? basis * (1 - bazaarTax()) : -1;
        }
        OptionalDouble lowestBin = PriceService.lowestBin(itemId);
        // No BIN, or a BIN of 0 or less, counts as unknown. Callers test for each >= 0.
        if (lowestBin.isEmpty() || lowestBin.getAsDouble() <= 0) return -1;
        double listed = lowestBin.getAsDouble();
        return listed - FlipLedger.listingFeeEstimate(listed) - FlipLedger.claimTax(listed);
    }

    /**
     * The raw per-unit sell price, before any fees. Bazaar: the instant-sell price
     * ({@link PriceService#instantSellPrice}), falling back to the product's sell price.
     * Auction: the lowest current BIN.
     * @return the raw per-unit price, or -1 when unknown
     */
    public static double grossEach(String itemId) {
        if (itemId == null || itemId.isEmpty()) return -1;
        if (PriceService.bazaar(itemId) != null) {
            OptionalDouble sellOffer = PriceService.instantSellPrice(itemId);
            // Same fallback as netEach, but no tax is taken off.
            return sellOffer.isPresent() && sellOffer.getAsDouble() > 0
                    ? sellOffer.getAsDouble() : PriceService.bazaar(itemId).sellPrice().orElse(-1);
        }
        return PriceService.lowestBin(itemId).orElse(-1);
    }
}
