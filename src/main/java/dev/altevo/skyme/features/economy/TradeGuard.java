/*
 * Values both sides of an open trade screen and shows the totals in a HUD overlay, adding an
 * underbidding warning when the numbers allow it. A client tick handler checks for a chest screen
 * whose title matches the trade pattern. At most once per second it reads the two fixed slot grids
 * and passes them to display(), which stores the result in the shared overlay. value() prices each
 * stack from the Bazaar sell price and falls back to a reference price, counting stacks it cannot
 * price. init() must run first, because the overlay is only created there.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.misc.hannimisc.ChestListOverlay;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Trade guard: per-side value plus an underbidding warning. Item side uses
 * current Bazaar sell orders for every priceable stack; a reference price is a
 * possibly lower-confidence fallback. Coin offers are NOT included in the value.
 */
public final class TradeGuard {

    public static final String HUD_ID = "economy_trade_guard";

    /**
     * Whole-title match: "You", whitespace, then a 3 to 16 character name made of letters, digits
     * or underscores.
     */
    static final Pattern TRADE_TITLE = Pattern.compile("^You\\s+([A-Za-z0-9_]{3,16})$");

    /**
     * Slot index is row*9+column, so own slots are columns 0-3 and partner slots are columns 5-8
     * of rows 0-3; column 4 belongs to neither side.
     */
    static final int[] OWN_SLOTS = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30};
    static final int[] PARTNER_SLOTS = {5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35};

    /**
     * Shared between the tick handler, which writes it, and currentDisplay(), which reads it.
     */
    private static ChestListOverlay overlay;
    private static long lastUpdate = 0;

    private TradeGuard() {
    }

    static boolean enabled() {
        return EconomyFeatures.active() && EconomyFeatures.config().tradeGuard.enabled;
    }

    static void init() {
        // Enabled by the config flag, but only shown while the feature is active and a trade
        // screen is open.
        overlay = new ChestListOverlay(HUD_ID, Component.translatable("skyme.economy.tradeGuard.hud"),
                () -> EconomyFeatures.config().tradeGuard.enabled, () -> enabled() && inTrade(), 0, 2, 24);
        overlay.setPreview(() -> new ChestListOverlay.Display(List.of(
                "§6Your item value: 52,000,000 coins",
                "§6Their item value: 12,500,000 coins",
                "§eYou give 39,500,000 coins more in items.",
                "§7Data: current item values;",
                "§7coin offers are not included.",
                "§cWarning: item-side disadvantage",
                "§c39,500,000 coins (76.0%)."), List.of(), List.of()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!enabled() || !(client.gui.screen() instanceof ContainerScreen cs)
                    || !isTrade(cs.getTitle().getString())) {
                return;
            }
            long now = System.currentTimeMillis();
            // Recomputes at most once per 1000 ms, except when the current display has an empty
            // header; this lets the first trade tick fill the overlay at once.
            if (now - lastUpdate < 1000 && !overlay.display().header().isEmpty()) {
                return;
            }
            // The timestamp is stored before the menu type check, so a non-ChestMenu screen also
            // waits out the second.
            lastUpdate = now;
            if (cs.getMenu() instanceof ChestMenu menu) {
                overlay.setDisplay(display(
                        slots(menu, OWN_SLOTS), slots(menu, PARTNER_SLOTS),
                        EconomyFeatures.config().marketGuard));
            }
        });
    }

    private static boolean inTrade() {
        return Minecraft.getInstance().gui.screen() instanceof ContainerScreen cs
                && isTrade(cs.getTitle().getString());
    }

    /** "You <name>" — "Accept Trade" never matches as a full match. */
    static boolean isTrade(String title) {
        return TRADE_TITLE.matcher(title).matches();
    }

    private static List<ItemStack> slots(ChestMenu menu, int[] indices) {
        List<ItemStack> out = new ArrayList<>();
        for (int i : indices) {
            // Skips indices beyond the menu's size; in a 3-row menu (27 slots), own slots 27-30
            // and partner slots 32-35 are dropped.
            if (i < menu.getRowCount() * 9) {
                out.add(menu.getSlot(i).getItem());
            }
        }
        return out;
    }

    record Side(double value, int priced, int unpriced, boolean lowConfidence) {
    }

    /**
     * Empty stacks count as neither priced nor unpriced. A positive Bazaar sell price is
     * multiplied by MarketGuard.stackCount, so 64 items at 10.0 add 640. Otherwise the reference
     * value is used, and a reference that is not safeForProtection still adds to the sum but flags
     * the side as low confidence.
     */
    static Side value(List<ItemStack> items, AuctionBazaarConfig.MarketGuard config) {
        double sum = 0;
        int priced = 0;
        int unpriced = 0;
        boolean lowConfidence = false;
        for (ItemStack stack : items) {
            if (stack.isEmpty()) {
                continue;
            }
            String apiId = InvItemUtils.getApiId(stack);
            if (apiId == null || apiId.isEmpty()) {
                unpriced++;
                continue;
            }
            int count = MarketGuard.stackCount(stack);
            // Current Bazaar sell order is the preferred item-side valuation.
            PriceService.BazaarProduct bazaar = PriceService.bazaar(apiId);
            OptionalDouble instantValue = bazaar != null ? bazaar.sellPrice() : OptionalDouble.empty();
            if (instantValue.isPresent() && instantValue.getAsDouble() > 0) {
                sum += instantValue.getAsDouble() * count;
                priced++;
                continue;
            }

            var reference = MarketGuard.reference(apiId);
            if (reference.isEmpty()) {
                unpriced++;
                continue;
            }

            if (!reference.get().safeForProtection()) {
                lowConfidence = true;
            }
            sum += reference.get().value() * count;
            priced++;
        }
        return new Side(sum, priced, unpriced, lowConfidence);
    }

    static ChestListOverlay.Display display(List<ItemStack> own, List<ItemStack> partner,
            AuctionBazaarConfig.MarketGuard guardConfig) {
        Side own_ = value(own, guardConfig);
        Side partner_ = value(partner, guardConfig);
        List<String> lines = new ArrayList<>();
        lines.add("§6Your item value: " + MarketGuard.coins(own_.value()));
        lines.add("§6Their item value: " + MarketGuard.coins(partner_.value()));
        // Positive means the partner's items are worth more; zero falls through to the grey "You
        // give 0" line.
        double diff = partner_.value() - own_.value();
        if (diff > 0) {
            lines.add("§aYou receive " + MarketGuard.coins(diff) + " more in items.");
        } else if (diff < 0) {
            lines.add("§eYou give " + MarketGuard.coins(-diff) + " more in items.");
        } else {
            lines.add("§7You give " + MarketGuard.coins(0) + " more in items.");
        }
        if (own_.unpriced() > 0 || partner_.unpriced() > 0) {
            lines.addAll(List.of(
                    "§eUnpriced item stacks —",
                    "§eyours: " + own_.unpriced() + ", theirs: " + partner_.unpriced()));
        }
        // Counts as unavailable if either the Bazaar or the lowest-BIN source has no data yet.
        boolean unavailable = !PriceService.hasData(PriceService.Source.BAZAAR)
                || !PriceService.hasData(PriceService.Source.LOWEST_BINS);
        boolean lowConfidence = own_.lowConfidence() || partner_.lowConfidence();
        boolean complete = own_.unpriced() == 0 && partner_.unpriced() == 0;
        // Only one status pair is added, in priority order: loading, low confidence, incomplete,
        // then normal.
        if (unavailable) {
            lines.addAll(List.of("§7Data: prices still loading;", "§7coin offers are not included."));
        } else if (lowConfidence) {
            lines.addAll(List.of("§7Data: low-confidence auction fallback;", "§7warning paused."));
        } else if (!complete) {
            lines.addAll(List.of("§7Data: some prices are unavailable;", "§7warning paused."));
        } else {
            lines.addAll(List.of("§7Data: current item values;", "§7coin offers are not included."));
        }

        double ownVal = own_.value();
        double partnerVal = partner_.value();
        // The warning needs a threshold strictly between 0 and 100, a positive own value, and a
        // partner value below that percentage of the own value.
        int threshold = guardConfig.underbiddingThreshold;
        // All configured noise gates must pass before a warning is allowed.
        if (!unavailable && !lowConfidence && complete && threshold > 0 && threshold < 100
                && ownVal > 0 && partnerVal < ownVal * threshold / 100.0
                && ownVal - partnerVal >= guardConfig.absoluteThreshold) {
            // Example: threshold 50, own 10,000,000, partner 4,000,000. 4,000,000 is below
            // 5,000,000, and the 6,000,000 gap must be at least absoluteThreshold. The line then
            // shows 6,000,000 and 60.0%.
            lines.add("§cWarning: item-side disadvantage");
            lines.add("§c" + MarketGuard.coins(ownVal - partnerVal) + " ("
                    + String.format(Locale.US, "%.1f%%", (ownVal - partnerVal) / ownVal * 100.0) + ").");
        }
        return new ChestListOverlay.Display(lines, List.of(), List.of());
    }

    /** Currently-rendered trade value HUD. */
    static ChestListOverlay.Display currentDisplay() {
        // Fails if init() has not run, since overlay is still null.
        return overlay.display();
    }
}
