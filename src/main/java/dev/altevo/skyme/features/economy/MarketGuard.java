/*
 * Works out whether a BIN auction price is far above or below the market and shows the result in a
 * chest overlay and as slot highlights. Each client tick on a matching screen reads the item and
 * price from fixed chest slots into an Offer. It then builds a ReferencePrice from the median of
 * lowest BIN, one-day and three-day averages, or from the bazaar buy price when none of those
 * exist. The BIN view checks for overbidding and the BIN-creation screen checks for underbidding,
 * both against percentage and absolute thresholds from the config. init must run before
 * currentDisplay, because the overlay field is only set there.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.misc.hannimisc.ChestListOverlay;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.shinventory.ShInvUtil;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Warns about bad BIN pricing.
 *
 * <p>Compares the price in the BIN auction view and on the BIN-creation screen with a market
 * reference built from lowest BIN and sale averages, and reports overbidding or underbidding
 * beyond the configured thresholds.
 */
public final class MarketGuard {
    public static final String HUD_ID = "economy_market_guard";

    /**
     * Accepts either a plain digit run or comma-grouped thousands, so "Buy it now: 1,250,000
     * coins" captures "1,250,000", which readPrice turns into 1250000.
     */
    private static final Pattern PRICE = Pattern.compile(
            "(?:Item price|Buy it now): ((?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)) coins", Pattern.CASE_INSENSITIVE);
    /**
     * Reads a leading stack count such as "64x " from the item name, up to six digits.
     */
    private static final Pattern COUNT_PREFIX = Pattern.compile("^(\\d{1,6})x ");
    private static final Pattern BUY_BUTTON = Pattern.compile("Buy Item Right Now");
    /**
     * Spreads are (highest − lowest) / median; HIGH needs all three signals within 20%, MEDIUM
     * needs at least two within 35%.
     */
    private static final double HIGH_QUALITY_MAX_SPREAD = 0.20;
    private static final double MEDIUM_QUALITY_MAX_SPREAD = 0.35;
    /**
     * A price under 5% above the reference still counts as fair in verdict.
     */
    private static final double FAIR_ABOVE_MARKET = 0.05;

    enum Quality {HIGH, MEDIUM, LOW}

    /**
     * Uses the median of the available price signals and records how closely they agree. The lowest
     * BIN is kept separately when available.
     */
    record ReferencePrice(
            double value,
            Quality quality,
            int signalCount,
            double lowestSignal,
            double highestSignal,
            @Nullable Double lowestBin) {
        /**
         * LOW covers every single-signal reference and any spread over 35%, so a reference from
         * the bazaar fallback is never treated as reliable.
         */
        boolean safeForProtection() {
            return quality != Quality.LOW;
        }

        /**
         * A higher reference raises the overbid limit, so an unreliable reference produces fewer
         * overbid warnings under FAVOURABLE.
         */
        double purchaseReference(AuctionBazaarConfig.MarketGuard.PriceBasis basis) {
            return switch (basis) {
                // An unreliable reference falls back to the highest signal when buying.
                case FAVOURABLE -> safeForProtection() ? value : highestSignal;
                case MEDIAN -> value;
                case LOWEST_BIN -> lowestBin != null ? lowestBin : value;
            };
        }

        /**
         * A lower reference lowers the underbid limit, so an unreliable reference produces fewer
         * underbid warnings under FAVOURABLE.
         */
        double listingReference(AuctionBazaarConfig.MarketGuard.PriceBasis basis) {
            return switch (basis) {
                // An unreliable reference falls back to the lowest signal when selling.
                case FAVOURABLE -> safeForProtection() ? value : lowestSignal;
                case MEDIAN -> value;
                case LOWEST_BIN -> lowestBin != null ? lowestBin : value;
            };
        }
    }

    /**
     * price is the total for the whole stack, and stackCount is always at least 1; overbid and
     * underbid multiply the per-unit reference by stackCount to compare like with like.
     */
    record Offer(String apiId, String name, String formattedName, double price, int stackCount) {}

    private MarketGuard() {}

    static AuctionBazaarConfig.MarketGuard config() {
        return EconomyFeatures.config().marketGuard;
    }

    /**
     * Requires both the economy features and the guard's own switch; this also gates the tick
     * handler and the highlights.
     */
    static boolean enabled() {
        return EconomyFeatures.active() && config().enabled;
    }

    /**
     * Written by the tick handler and read by currentDisplay; it stays null until init runs.
     */
    private static ChestListOverlay overlay;

    static void init() {
        overlay = new ChestListOverlay(
                HUD_ID,
                Component.translatable("skyme.economy.marketGuard.hud"),
                () -> config().enabled,
                // Shown in the BIN view when the price HUD is on, and always on the BIN-creation screen.
                () -> enabled() && ((config().priceHud && inBinView()) || inCreateBin()),
                0, 2, 24);
        overlay.setPreview(() -> new ChestListOverlay.Display(List.of(
                "§6Hyperion",
                "§7Auction: §61,250,000,000 coins",
                "§7Lowest BIN: §f950,000,000 coins",
                "§c32% above Lowest BIN - overpriced",
                "§7(+300,000,000 coins)"), List.of(), List.of()));
        // The display is recomputed only while a BIN view or BIN-creation chest is open, so it
        // keeps its last lines on other screens, where the visibility predicate hides it.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!(client.gui.screen() instanceof ContainerScreen screen) || !enabled()) {
                return;
            }
            String title = screen.getTitle().getString();
            if (isBinView(title) || isCreateBin(title)) {
                overlay.setDisplay(display(screen));
            }
        });
    }

    private static boolean inBinView() {
        return Minecraft.getInstance().gui.screen() instanceof ContainerScreen screen
                && isBinView(screen.getTitle().getString());
    }

    private static boolean inCreateBin() {
        return Minecraft.getInstance().gui.screen() instanceof ContainerScreen screen
                && isCreateBin(screen.getTitle().getString());
    }

    /**
     * Case-insensitive substring match on the screen title; isCreateBin works the same way.
     */
    static boolean isBinView(String title) {
        return title.toLowerCase(java.util.Locale.ROOT).contains("bin auction view");
    }

    static boolean isCreateBin(String title) {
        return title.toLowerCase(java.util.Locale.ROOT).contains("create bin auction");
    }

    /**
     * Any null, non-finite or non-positive input is dropped before the median is taken. For
     * example, signals 100, 110 and 130 give median 110 and spread 30/110 ≈ 0.27: too wide for
     * HIGH but within 35%, so MEDIUM. Two signals 100 and 120 give median 110 and spread ≈ 0.18,
     * which is still only MEDIUM because HIGH needs three signals.
     */
    static Optional<ReferencePrice> select(
            @Nullable Double lowestBin, @Nullable Double oneDay, @Nullable Double threeDay) {
        List<Double> candidates = new ArrayList<>(3);
        addValid(candidates, lowestBin);
        addValid(candidates, oneDay);
        addValid(candidates, threeDay);
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        candidates.sort(Double::compareTo);
        double median = candidates.size() % 2 == 0
                ? (candidates.get(candidates.size() / 2 - 1) + candidates.get(candidates.size() / 2)) / 2.0
                : candidates.get(candidates.size() / 2);
        // The median is positive because every candidate passed isValid, so this division is
        // finite.
        double spread = (candidates.getLast() - candidates.getFirst()) / median;
        Quality quality;
        if (candidates.size() == 3 && spread <= HIGH_QUALITY_MAX_SPREAD) {
            quality = Quality.HIGH;
        } else if (candidates.size() >= 2 && spread <= MEDIUM_QUALITY_MAX_SPREAD) {
            quality = Quality.MEDIUM;
        } else {
            quality = Quality.LOW;
        }
        // The lowest BIN is kept only when it is a valid signal, whether or not it ended up as the
        // median.
        Double sharedBin = isValid(lowestBin) ? lowestBin : null;
        return Optional.of(new ReferencePrice(
                median, quality, candidates.size(),
                candidates.getFirst(), candidates.getLast(), sharedBin));
    }

    static Optional<ReferencePrice> reference(String apiId) {
        if (apiId == null || apiId.isEmpty()) {
            return Optional.empty();
        }
        // The bazaar is consulted only when no auction signal is valid, so auction data always
        // takes precedence.
        Optional<ReferencePrice> fromAuctions = select(
                boxed(PriceService.lowestBin(apiId)),
                boxed(PriceService.oneDayAverage(apiId)),
                boxed(PriceService.threeDayAverage(apiId)));
        if (fromAuctions.isPresent()) {
            return fromAuctions;
        }
        // Without auction data, fall back to the bazaar buy price as a single signal.
        PriceService.BazaarProduct product = PriceService.bazaar(apiId);
        // A single bazaar signal always yields LOW quality because fewer than two candidates
        // exist.
        return product == null ? Optional.empty() : select(boxed(product.buyPrice()), null, null);
    }

    private static @Nullable Double boxed(OptionalDouble value) {
        return value.isPresent() ? value.getAsDouble() : null;
    }

    private static void addValid(List<Double> candidates, @Nullable Double value) {
        if (isValid(value)) {
            candidates.add(value);
        }
    }

    private static boolean isValid(@Nullable Double value) {
        return value != null && Double.isFinite(value) && value > 0;
    }

    /** Prefers the price shown on the buy button over the price in the item's own lore. */
    static @Nullable Offer offer(ItemStack item, ItemStack buyButton) {
        if (item.isEmpty()) {
            return null;
        }
        Double price = readPrice(buyButton);
        if (price == null) {
            price = readPrice(item);
        }
        if (price == null) {
            return null;
        }
        String formattedName = MiscText.formatted(item.getHoverName(), true, true);
        return new Offer(
                InvItemUtils.getApiId(item),
                MiscText.removeColor(formattedName),
                formattedName,
                price,
                stackCount(item));
    }

    /**
     * The hover name is searched before the lore lines, in order, and the first line the pattern
     * matches wins. Colour codes are stripped before matching.
     */
    static @Nullable Double readPrice(ItemStack item) {
        if (item.isEmpty()) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        texts.add(item.getHoverName().getString());
        for (Component line : InvItemUtils.getLore(item)) {
            texts.add(line.getString());
        }
        for (String text : texts) {
            Matcher matcher = PRICE.matcher(MiscText.removeColor(text));
            if (matcher.find()) {
                return Double.parseDouble(matcher.group(1).replace(",", ""));
            }
        }
        return null;
    }

    /**
     * A name prefix like "16x " wins over the stack's item count. A "0x" prefix or a zero count
     * still yields 1, which keeps per-unit division and stack multiplication meaningful.
     */
    static int stackCount(ItemStack item) {
        Matcher matcher = COUNT_PREFIX.matcher(MiscText.removeColor(item.getHoverName().getString()));
        if (matcher.find()) {
            return Math.max(1, Integer.parseInt(matcher.group(1)));
        }
        return Math.max(1, item.getCount());
    }

    /**
     * A threshold of 100 or less turns the check off. Example: a per-unit reference of 1,000,000
     * for a stack of 2 gives expected 2,000,000; a threshold of 150 gives limit 3,000,000. A price
     * of 3,500,000 passes if the 1,500,000 excess meets absoluteThreshold, and it is reported as
     * 75% over.
     */
    static @Nullable Warning overbid(Offer offer, AuctionBazaarConfig.MarketGuard options) {
        if (options.overbiddingThreshold <= 100) {
            return null;
        }
        Optional<ReferencePrice> reference = reference(offer.apiId());
        if (reference.isEmpty()) {
            return null;
        }
        double expected = reference.get().purchaseReference(options.marketPriceBasis) * offer.stackCount();
        double limit = expected * options.overbiddingThreshold / 100;
        if (offer.price() > limit
                && offer.price() - expected >= options.absoluteThreshold) {
            return new Warning(true, offer, (offer.price() / expected - 1) * 100, limit);
        }
        return null;
    }

    /**
     * Only thresholds strictly between 0 and 100 are active. Example: expected 2,000,000 and
     * threshold 80 give limit 1,600,000; a listing at 1,000,000 is 1,000,000 under, and if that
     * meets absoluteThreshold it is reported as 50% under.
     */
    static @Nullable Warning underbid(Offer offer, AuctionBazaarConfig.MarketGuard options) {
        if (options.underbiddingThreshold <= 0 || options.underbiddingThreshold >= 100) {
            return null;
        }
        Optional<ReferencePrice> reference = reference(offer.apiId());
        if (reference.isEmpty()) {
            return null;
        }
        double expected = reference.get().listingReference(options.marketPriceBasis) * offer.stackCount();
        double limit = expected * options.underbiddingThreshold / 100;
        if (offer.price() < limit
                && expected - offer.price() >= options.absoluteThreshold) {
            return new Warning(false, offer, (1 - offer.price() / expected) * 100, limit);
        }
        return null;
    }

    record Warning(boolean overbidding, Offer offer, double percent, double limit) {
        /**
         * The limit is reported as the highest acceptable buy price or the lowest acceptable sale
         * price.
         */
        List<String> lines() {
            return List.of(
                    "§c[MarketGuard] §7You are " + (overbidding ? "overbidding" : "underbidding"),
                    offer.formattedName() + " §7by §e" + String.format(Locale.US, "%.2f%%", percent) + "§7.",
                    "§7" + (overbidding ? "Highest" : "Lowest") + " possible price is",
                    "§e" + coins(limit) + "§7.");
        }
    }

    // Chest slots used by the auction screens.
    static final int ITEM_SLOT = 13;
    /**
     * Read as the buy button on both screens; offer() prefers the price it shows.
     */
    static final int BUY_SLOT = 31;
    /**
     * Only used for the minimum chest size check in onBackgroundDrawn.
     */
    static final int PRICE_SLOT = 31;
    /**
     * The create button, highlighted here and intercepted by MarketGuardLock.
     */
    static final int CREATE_SLOT = 29;

    /** Builds the overlay lines for the BIN view or the BIN-creation screen. */
    static ChestListOverlay.Display display(ContainerScreen screen) {
        // The chest needs more than 31 slots, i.e. at least four rows, before slot 31 can be read.
        if (!(screen.getMenu() instanceof ChestMenu menu) || menu.getRowCount() * 9 <= BUY_SLOT) {
            return ChestListOverlay.Display.EMPTY;
        }
        String title = screen.getTitle().getString();
        Offer offer = offer(menu.getSlot(ITEM_SLOT).getItem(), menu.getSlot(BUY_SLOT).getItem());
        if (offer == null) {
            return ChestListOverlay.Display.EMPTY;
        }
        List<String> lines = new ArrayList<>();
        // The BIN view gets the optional price HUD plus the overbid check; every other screen
        // reaching here is the creation screen and gets only the underbid check.
        if (isBinView(title)) {
            if (config().priceHud) {
                lines.addAll(hudLines(offer, config()));
            }
            Warning warning = overbid(offer, config());
            if (warning != null) {
                lines.addAll(warning.lines());
            }
        } else {
            Warning warning = underbid(offer, config());
            if (warning != null) {
                lines.addAll(warning.lines());
            }
        }
        return new ChestListOverlay.Display(lines, List.of(), List.of());
    }

    /** Price readout for the BIN view HUD. */
    static List<String> hudLines(Offer offer, AuctionBazaarConfig.MarketGuard options) {
        List<String> lines = new ArrayList<>();
        lines.add(offer.formattedName());
        lines.add("§7Auction: §6" + coins(offer.price())
                + unitPrice(offer.price(), offer.stackCount()));
        // While the lowest-BIN data is not yet loaded, a missing reference is shown as loading
        // rather than as an unknown item.
        Optional<ReferencePrice> reference = reference(offer.apiId());
        if (reference.isEmpty()) {
            lines.add("§7" + (PriceService.hasData(PriceService.Source.LOWEST_BINS)
                    ? "No market price for this item" : "Loading market price..."));
            return lines;
        }
        ReferencePrice market = reference.get();
        int stackCount = offer.stackCount();
        // The anchor is positive because every signal was positive and stackCount is at least 1,
        // so delta / anchor below is finite.
        double anchor = market.purchaseReference(options.marketPriceBasis) * stackCount;
        // Exact only when the LOWEST_BIN basis is chosen and a lowest BIN exists; otherwise
        // purchaseReference fell back to the median.
        boolean exactLowestBin = options.marketPriceBasis
                == AuctionBazaarConfig.MarketGuard.PriceBasis.LOWEST_BIN && market.lowestBin() != null;
        // A known exact lowest BIN is trusted even when the signals disagree, so verdict may still
        // call the price overpriced.
        boolean safeBasis = exactLowestBin || market.safeForProtection();
        String comparison = exactLowestBin ? "Lowest BIN"
                : options.marketPriceBasis == AuctionBazaarConfig.MarketGuard.PriceBasis.FAVOURABLE
                ? "market" : "median";
        String marketLine = exactLowestBin
                ? "§7Lowest BIN: §f" + coins(anchor)
                : "§7" + (options.marketPriceBasis == AuctionBazaarConfig.MarketGuard.PriceBasis.FAVOURABLE
                ? "Market: " : "Median: ") + "§f~" + coins(anchor);
        marketLine += unitPrice(anchor, stackCount);
        if (!market.safeForProtection()) {
            // Under two signals reads "few sales". With more signals, a lowest BIN shown as the
            // anchor reads "volatile", another basis shows the stack's lowest BIN for contrast,
            // and without a BIN it reads "volatile".
            String warning = market.signalCount() < 2 ? "few sales"
                    : exactLowestBin ? "volatile"
                    : market.lowestBin() != null
                    ? "BIN " + coins(market.lowestBin() * stackCount) : "volatile";
            marketLine += " §e(" + warning + ")";
        }
        lines.add(marketLine);
        double delta = offer.price() - anchor;
        // The offer is the cheapest listing when its price does not exceed the lowest BIN for the
        // whole stack.
        boolean overallCheapest = market.lowestBin() != null
                && offer.price() <= market.lowestBin() * stackCount;
        lines.add(verdict(delta / anchor, safeBasis, overallCheapest, comparison, exactLowestBin, options));
        // An exact match adds no signed difference line.
        if (delta != 0) {
            lines.add("§7(" + (delta > 0 ? "+" : "-") + coins(Math.abs(delta)) + ")");
        }
        return lines;
    }

    /**
     * Describes how the price compares to the reference. Without a reliable reference the wording
     * stays cautious instead of calling the price overpriced or a good deal.
     */
    static String verdict(double deltaRatio, boolean trustworthy, boolean overallCheapest, String reference,
                          boolean exactLowestBin, AuctionBazaarConfig.MarketGuard options) {
        // Disabled thresholds fall back to 120 and 80, so the HUD still grades prices even when
        // warnings are off. With 120, a deltaRatio of 0.32 from a reliable reference reaches
        // overLimit 0.2 and reads "32% above … - overpriced".
        int overthreshold = options.overbiddingThreshold > 100 ? options.overbiddingThreshold : 120;
        int underthreshold = options.underbiddingThreshold > 0
                && options.underbiddingThreshold < 100 ? options.underbiddingThreshold : 80;
        double overLimit = overthreshold / 100.0 - 1;
        double underLimit = 1 - underthreshold / 100.0;
        String percent = Math.round(Math.abs(deltaRatio) * 100) + "%";
        // The cheapest listing is called overpriced only with a reliable reference at or past
        // overLimit. Otherwise the percentage is added unless the anchor is the lowest BIN itself
        // or the gap is under 5%.
        if (overallCheapest) {
            return trustworthy && deltaRatio >= overLimit
                    ? "§cCheapest BIN, but " + percent + " above " + reference + " - overpriced"
                    : "§aCheapest BIN right now"
                    + (exactLowestBin || Math.abs(deltaRatio) < FAIR_ABOVE_MARKET ? ""
                    : ", " + percent + (deltaRatio < 0 ? " below " : " above ") + reference);
        }
        if (deltaRatio <= -underLimit) {
            return trustworthy ? "§aGood deal: " + percent + " below " + reference
                    : "§eRoughly " + percent + " below " + reference;
        }
        // Covers small drops too: with underLimit 0.2, a deltaRatio of −0.1 lands here as fair. A
        // low over threshold such as 103 shrinks this band to under 3%.
        if (deltaRatio < Math.min(FAIR_ABOVE_MARKET, overLimit)) {
            return "§aFair price";
        }
        // Unreliable references never reach the overpriced wording; they only get an approximate
        // percentage.
        if (!trustworthy) {
            return "§eRoughly " + percent + " above " + reference;
        }
        if (deltaRatio >= overLimit) {
            return "§c" + percent + " above " + reference + " - overpriced";
        }
        return "§e" + percent + " above " + reference;
    }

    private static String unitPrice(double totalPrice, int stackCount) {
        return stackCount > 1 ? " §7(" + format(totalPrice / stackCount) + " each)" : "";
    }

    static String format(double amount) {
        // Rounds to whole coins with US grouping, so 1250000.4 becomes "1,250,000"; NaN and
        // infinities print as "0".
        return Double.isFinite(amount) ? String.format(Locale.US, "%,.0f", amount) : "0";
    }

    static String coins(double amount) {
        return format(amount) + " coins";
    }

    /**
     * The same Offer is rebuilt here on each background draw, independently of the tick-built
     * overlay, so the highlight follows the current slot contents.
     */
    static void onBackgroundDrawn(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!enabled() || !(screen instanceof ContainerScreen)
                || !(screen.getMenu() instanceof ChestMenu menu) || menu.getRowCount() * 9 <= PRICE_SLOT) {
            return;
        }
        String title = screen.getTitle().getString();
        boolean binView = isBinView(title);
        if (!binView && !isCreateBin(title)) {
            return;
        }
        Offer offer = offer(menu.getSlot(ITEM_SLOT).getItem(), menu.getSlot(BUY_SLOT).getItem());
        if (offer == null) {
            return;
        }
        // Highlight only the buy or create button.
        if (binView) {
            ItemStack button = menu.getSlot(BUY_SLOT).getItem();
            // The buy slot is highlighted only when it carries the buy-now button, so the same
            // slot showing other content is not marked.
            if (BUY_BUTTON.matcher(button.getHoverName().getString()).find()
                    && overbid(offer, config()) != null) {
                ShInvUtil.highlight(graphics, menu.getSlot(BUY_SLOT), 0xFFFF5555);
            }
        } else if (underbid(offer, config()) != null) {
            ShInvUtil.highlight(graphics, menu.getSlot(CREATE_SLOT), 0xFFFF5555);
        }
    }

    /**
     * Throws a NullPointerException if called before init has created the overlay.
     */
    static ChestListOverlay.Display currentDisplay() {
        return overlay.display();
    }
}
