package dev.altevo.skyme.features.auction;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Tracks your Bazaar orders from the orders menu and from Bazaar chat lines. Alerts:
 * <ul>
 *   <li><b>Filled</b> — on a "was filled!" chat line, when
 *       {@link AuctionBazaarConfig.Bazaar#claimAlerts} is on.
 *   <li><b>Partly filled</b> — when the Price Service order book shows new fill on an
 *       order, at most once per interval after the first (also {@code claimAlerts}).
 *   <li><b>Outbid</b> — when the best price in the book beats yours and isn't another of
 *       your own orders, when {@link AuctionBazaarConfig.Bazaar#outbidAlerts} is on.
 * </ul>
 *
 * <p>Claimable amounts are filled minus claimed. All state lives in the shared
 * {@link MiscProfileStorage.BazaarOrderData} list of the profile.
 */
public final class BazaarOrderAlerts {
    private static final Pattern ORDERS_TITLE = Pattern.compile("Your Bazaar Orders|Co-op Bazaar Orders");
    private static final Pattern ITEM_NAME = Pattern.compile("^(?<type>BUY|SELL) (?<name>.+)$");
    private static final Pattern AMOUNT = Pattern.compile("(?:Order|Offer) amount: (?<amount>[\\d,]+)x");
    /**
     * Captures the filled figure and the progress token after the slash total, such as "1.5k/3k
     * 50%".
     */
    private static final Pattern FILLED = Pattern.compile("Filled: (?<filled>[\\d,.]+k?)/[\\d,.]+k? (?<progress>\\S+)");
    private static final Pattern CLAIMABLE_ITEMS = Pattern.compile("You have (?<amount>[\\d,]+) items? to claim!");
    private static final Pattern CLAIMABLE_COINS = Pattern.compile("You have (?<coins>[\\d,.]+) coins? to claim!");
    private static final Pattern PRICE_PER_UNIT = Pattern.compile("Price per unit: (?<price>[\\d,.]+) coins");
    // The "By: [rank] Name" lore line naming an order's owner.
    private static final Pattern OWNER = Pattern.compile("By: (?:\\[[^]]+] )?(?<name>\\S+)");

    // Chat lines.
    private static final Pattern SETUP = Pattern.compile(
            "\\[Bazaar] (?<type>Buy Order|Sell Offer) Setup! (?<amount>[\\d,]+)x (?<item>.+) for (?<coins>[\\d,.]+) coins\\.?");
    private static final Pattern FILLED_CHAT = Pattern.compile(
            "\\[Bazaar] Your (?<type>Buy Order|Sell Offer) for (?<amount>[\\d,]+)x (?<item>.+) was filled!");
    private static final Pattern CLAIMED_ITEMS = Pattern.compile(
            "\\[Bazaar] Claimed (?<amount>[\\d,]+)x (?<item>.+) worth .* coins bought for .* each!");
    private static final Pattern CLAIMED_COINS = Pattern.compile(
            "\\[Bazaar] Claimed .* coins from selling (?<amount>[\\d,]+)x (?<item>.+?) at .*");
    // A cancel is only acted on when our last-opened order-options menu matches its type.
    private static final Pattern CANCELLED = Pattern.compile(
            "\\[Bazaar] Cancelled! Refunded .* from cancelling (?<type>Buy Order|Sell Offer)!");
    // Buy order cancel: "Refunded NUMBER coins from cancelling Buy Order!"
    private static final Pattern CANCELLED_BUY_COINS = Pattern.compile(
            "\\[Bazaar] Cancelled! Refunded (?<coins>[\\d,]+(?:\\.\\d+)?) coins from cancelling Buy Order!");
    // Sell offer cancel: "Refunded AMOUNTx ITEM from cancelling Sell Offer!"
    private static final Pattern CANCELLED_ITEMS = Pattern.compile(
            "\\[Bazaar] Cancelled! Refunded (?<amount>[\\d,]+)x (?<item>.+) from cancelling Sell Offer!");

    /**
     * Tolerance for price matching, and also per unit in the sell-price resolution.
     */
    private static final double EPSILON = 0.05;
    /**
     * Three minutes, or 180,000 ms, between repeated partial alerts for one order.
     */
    private static final long PARTIAL_ALERT_INTERVAL_MS = 3 * 60 * 1000L;

    /** Last order parsed from an "Order options" menu; used to match cancel chat lines
     *  to one of the tracked orders. */
    private static MiscProfileStorage.@Nullable BazaarOrderData lastOptionsOrder;

    /** Product ids of your open orders, fed to the Price Service for order books.
     *  Immutable, replaced on every change. */
    private static volatile Set<String> trackedIds = Set.of();

    private BazaarOrderAlerts() {}

    private static AuctionBazaarConfig.Bazaar config() {
        return SkyMeConfigManager.get().auctionBazaar.bazaar;
    }

    private static boolean on() {
        // All listeners act only while an alert is enabled and SkyBlock features are active.
        return (config().claimAlerts || config().outbidAlerts) && SkyblockState.skyblockFeaturesActive();
    }

    public static void init() {
        // Request bazaar data while any order alert is on and orders are tracked.
        PriceService.addDemand(PriceService.Source.BAZAAR,
                () -> (config().claimAlerts || config().outbidAlerts) && !trackedIds.isEmpty());
        // The supplier reads the current set on each call, so a replacement is picked up without
        // registering again.
        PriceService.setOrderBookProducts(() -> trackedIds);
        PriceService.onUpdate(() -> {
            try {
                if (on()) checkPrices();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Bazaar order alerts failed", e);
            }
        });

        MiscInventory.onUpdated(BazaarOrderAlerts::onInventory);
        MiscInventory.onFullyOpened(BazaarOrderAlerts::onInventory);

        // Refresh the tracked product ids for the joined profile.
        MiscProfileStorage.onProfileJoin(profile -> updateTrackedIds());

        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Action-bar lines are passed through untouched.
            if (overlay) return true;
            try {
                // The line passes through unchanged unless cancel details are enabled.
                if (!on() || !config().cancelDetails) return true;
                String text = ChatFormatting.stripFormatting(message.getString()).trim();
                // The rewrite is built before onChat runs, because onChat removes the cancelled
                // order from the list and cancelMessage could then no longer find it by its price
                // and amount.
                Component replacement = cancelMessage(text);
                if (replacement == null) return true;

                // Update the tracked orders from the original line, then show the
                // rewritten one in its place.
                onChat(text);
                send(replacement);
                return false;
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Bazaar order alerts failed", e);
                return true;
            }
        });

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;
            try {
                if (on()) onChat(ChatFormatting.stripFormatting(message.getString()).trim());
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Bazaar order alerts failed", e);
            }
        });
    }

    private static @Nullable List<MiscProfileStorage.BazaarOrderData> orders() {
        // A test list, when set, takes the place of the profile storage.
        if (ordersForTesting != null) return ordersForTesting;
        MiscProfileStorage.ProfileData data = MiscProfileStorage.profileSpecific();
        return data == null ? null : data.bazaarOrders;
    }

    /** Persist the order list and refresh the product ids for the Price Service. */
    private static void changed() {
        MiscProfileStorage.markDirty();
        updateTrackedIds();
    }

    private static void updateTrackedIds() {
        List<MiscProfileStorage.BazaarOrderData> orders = orders();
        Set<String> ids = new HashSet<>();
        if (orders != null) {
            for (MiscProfileStorage.BazaarOrderData order : orders) {
                // Full orders and orders without a product id need no order book.
                if (!order.productId.isEmpty() && !order.full) ids.add(order.productId);
            }
        }
        // An immutable copy is published through the volatile field, so the Price Service supplier
        // always sees either the whole old set or the whole new one.
        trackedIds = Set.copyOf(ids);
    }

    /** Reads your orders from the orders menu, the claimable totals from other Bazaar
     *  menus, and the cancel target from an order-options menu. */
    private static void onInventory(MiscInventory.Inventory inventory) {
        if (!on()) return;
        if (ORDERS_TITLE.matcher(inventory.title).matches()) {
            // The orders menu: replaces the tracked set.
            readOrders(inventory.items());
        } else if (inventory.title.startsWith("Bazaar")) {
            for (ItemStack stack : inventory.items().values()) {
                readManageOrders(stack);
            }
        } else if (inventory.title.equals("Order options")) {
            for (ItemStack stack : inventory.items().values()) {
                MiscProfileStorage.BazaarOrderData parsed = parseOrder(stack);
                if (parsed != null) {
                    lastOptionsOrder = parsed;
                    // The first slot that parses as an order wins; the rest of the menu is
                    // ignored.
                    return;
                }
            }
        }
    }

    /** Replaces the tracked orders from an orders menu read: an order missing from it is
     *  gone. Alert state of orders already tracked carries over. Orders naming another
     *  player as owner are skipped. */
    public static void readOrders(Map<Integer, ItemStack> items) {
        List<MiscProfileStorage.BazaarOrderData> storedOrders = orders();
        if (storedOrders == null) return;

        String playerName = Minecraft.getInstance().player == null ? ""
                : Minecraft.getInstance().player.getGameProfile().name();
        List<MiscProfileStorage.BazaarOrderData> fresh = new ArrayList<>();
        for (ItemStack stack : items.values()) {
            MiscProfileStorage.BazaarOrderData parsed = parseOrder(stack);
            if (parsed == null) continue;
            String owner = ownerOf(stack); // null when the slot names no owner
            // The owner check is skipped under ordersForTesting. Without a player the name is "",
            // so any slot naming an owner is then dropped.
            if (owner != null && !owner.equalsIgnoreCase(playerName) && ordersForTesting == null) continue;

            MiscProfileStorage.BazaarOrderData existing = find(storedOrders, parsed.sell, parsed.item,
                    parsed.price, parsed.amount);
            if (existing != null) {
                parsed.outbidAlerted = existing.outbidAlerted;
                // Alert state carries over so reopening the menu repeats no alert. The fill seen
                // in the menu also counts as alerted.
                parsed.alertedFilled = Math.max(existing.alertedFilled, parsed.filled);
                parsed.alertedAt = existing.alertedAt;
            } else {
                parsed.alertedFilled = parsed.filled;
            }
            fresh.add(parsed);
        }
        // The shared profile list is refilled in place rather than replaced, because orders()
        // returns that same list object to every caller.
        storedOrders.clear();
        storedOrders.addAll(fresh);
        changed();
    }

    /** One order slot's name and lore: no match → the slot is not a bazaar order. */
    static MiscProfileStorage.@Nullable BazaarOrderData parseOrder(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Matcher title = ITEM_NAME.matcher(ChatFormatting.stripFormatting(stack.getHoverName().getString()).trim());
        if (!title.matches()) return null;

        MiscProfileStorage.BazaarOrderData order = new MiscProfileStorage.BazaarOrderData();
        order.sell = title.group("type").equals("SELL");
        order.item = title.group("name");
        // -1 marks amount and price as not yet seen; without both, the slot is rejected below.
        order.amount = -1;
        order.price = -1;

        int claimableItems = -1;
        double claimableCoins = -1;
        for (String line : ItemUtils.getLoreStrings(stack)) {
            String clean = ChatFormatting.stripFormatting(line).trim();
            Matcher matcher;
            if ((matcher = AMOUNT.matcher(clean)).matches()) {
                order.amount = Integer.parseInt(matcher.group("amount").replace(",", ""));
            } else if ((matcher = FILLED.matcher(clean)).matches()) {
                // Only the exact "100%!" progress marks the order full.
                order.full = matcher.group("progress").equals("100%!");
                // The figure may carry a k suffix: "1.5k" reads as 1500.
                order.filled = (int) Math.round(number(matcher.group("filled")));
            } else if ((matcher = PRICE_PER_UNIT.matcher(clean)).matches()) {
                order.price = Double.parseDouble(matcher.group("price").replace(",", ""));
            } else if ((matcher = CLAIMABLE_ITEMS.matcher(clean)).matches()) {
                claimableItems = Integer.parseInt(matcher.group("amount").replace(",", ""));
            } else if ((matcher = CLAIMABLE_COINS.matcher(clean)).matches()) {
                claimableCoins = Double.parseDouble(matcher.group("coins").replace(",", ""));
            }
        }
        if (order.amount <= 0 || order.price < 0) return null;

        // claimable = filled - claimed, so set claimed such that it matches the
        // claimable items/coins shown; a fully filled order is all-claimable.
        if (order.full) order.filled = order.amount;
        int claimable;
        if (claimableItems >= 0) {
            claimable = claimableItems;
        } else if (claimableCoins >= 0 && order.price > 0) {
            // A coins line is converted back to units at the order's price: 1,500 coins at 15.0
            // gives 100 units claimable.
            claimable = (int) Math.round(claimableCoins / order.price);
        } else {
            // With no claimable line shown, claimed works out to 0.
            claimable = order.filled; // nothing shown: treat everything filled as claimable
        }
        // claimed is derived so that filled minus claimed equals the shown claimable amount. It is
        // clamped at 0 when the claimable amount exceeds filled.
        order.claimed = Math.max(0, order.filled - claimable);
        order.productId = BazaarOrderHighlights.productId(stack, order.item);
        return order;
    }

    /** The {@code "By: …"} name on an order slot, or {@code null} if it has none. */
    private static @Nullable String ownerOf(ItemStack stack) {
        for (String line : ItemUtils.getLoreStrings(stack)) {
            Matcher matcher = OWNER.matcher(ChatFormatting.stripFormatting(line).trim());
            if (matcher.matches()) return matcher.group("name");
        }
        return null;
    }

    /** Chat side of the whole setup/fill/claim/cancel lifecycle. */
    public static void onChat(String text) {
        // Lines without the Bazaar prefix are skipped before the profile is read.
        if (!text.startsWith("[Bazaar] ")) return;
        List<MiscProfileStorage.BazaarOrderData> orders = orders();
        if (orders == null) return;
        Matcher m;

        // Order placed: start tracking it. The price is derived from the total; for sell
        // offers the total is also kept so the price can be resolved from the order book.
        if ((m = SETUP.matcher(text)).matches()) {
            MiscProfileStorage.BazaarOrderData order = new MiscProfileStorage.BazaarOrderData();
            order.sell = m.group("type").equals("Sell Offer");
            order.item = m.group("item");
            order.amount = Integer.parseInt(m.group("amount").replace(",", ""));
            double coins = Double.parseDouble(m.group("coins").replace(",", ""));
            // Rounded to one decimal so it lines up with book and menu prices under EPSILON; 100
            // coins for 3x gives 33.333… and is stored as 33.3.
            order.price = Math.round(coins / order.amount * 10) / 10.0;
            // A sell offer's setup total is checked against the book after tax, so the price above
            // is only provisional; checkPrices skips fill and outbid checks for the order until
            // resolveSellPrice clears this total.
            if (order.sell) order.setupTotal = Math.round(coins);
            // Items unknown to the index get an empty product id, which keeps them out of
            // order-book checks.
            String id = SkyblockItemIndex.idOf(order.item);
            order.productId = id == null ? "" : id;
            orders.add(order);
            changed();
            return;
        }

        // Fully filled: mark the order full (adding a minimal entry if it isn't tracked)
        // and send the claim reminder.
        if ((m = FILLED_CHAT.matcher(text)).matches()) {
            boolean sell = m.group("type").equals("Sell Offer");
            String item = m.group("item");
            MiscProfileStorage.BazaarOrderData order = findOpen(orders, sell, item,
                    Integer.parseInt(m.group("amount").replace(",", "")));
            if (order == null) {
                order = new MiscProfileStorage.BazaarOrderData();
                order.sell = sell;
                order.item = m.group("item");
                order.amount = Integer.parseInt(m.group("amount").replace(",", ""));
                // A price of -1 marks the price as unknown: the alert then shows coins without a
                // total, and checkPrices skips this order.
                order.price = -1;
                orders.add(order);
            }
            order.full = true;
            order.filled = order.amount;
            order.alertedFilled = order.amount;
            changed();
            // The order is saved before the alert, so the totals in the message include this
            // order.
            if (config().claimAlerts) send(filledMessage(order, orders));
            return;
        }

        // Claim confirmations tell how much was collected.
        if ((m = CLAIMED_ITEMS.matcher(text)).matches()) {
            claimed(orders, false, m.group("item"), Integer.parseInt(m.group("amount").replace(",", "")));
            return;
        }
        if ((m = CLAIMED_COINS.matcher(text)).matches()) {
            claimed(orders, true, m.group("item"), Integer.parseInt(m.group("amount").replace(",", "")));
            return;
        }

        // Sell offer cancel: remove the order from the last options menu, or else the
        // first open sell offer for that item.
        if ((m = CANCELLED_ITEMS.matcher(text)).matches()) {
            MiscProfileStorage.BazaarOrderData order =
                    lastOptionsOrder != null && lastOptionsOrder.sell
                            ? find(orders, true, lastOptionsOrder.item, lastOptionsOrder.price, lastOptionsOrder.amount)
                            : null;
            // A negative amount accepts any amount, so the first open sell offer for the item is
            // taken.
            if (order == null) order = findOpen(orders, true, m.group("item"), -1);
            if (order != null) orders.remove(order);
            changed();
            return;
        }

        // Other cancels: act only if our last-opened order-options menu was of that type.
        if ((m = CANCELLED.matcher(text)).matches()) {
            boolean sell = m.group("type").equals("Sell Offer");
            MiscProfileStorage.BazaarOrderData last = lastOptionsOrder;
            if (last != null && last.sell == sell) {
                MiscProfileStorage.BazaarOrderData order = find(orders, sell, last.item, last.price, last.amount);
                if (order != null) orders.remove(order);
                // changed() runs even when no order was removed, which also refreshes the tracked
                // ids.
                changed();
            }
        }
    }

    /** Rewrites a buy order's coin refund cancel line to name the item and the amount the
     *  refund would have bought at the order's price.
     *
     * @return the rewritten chat message, or {@code null} when the line isn't such a refund
     *         or no tracked buy order with a known price matches it. Writes no state.
     */
    public static @Nullable Component cancelMessage(String text) {
        Matcher matcher = CANCELLED_BUY_COINS.matcher(text);
        if (!matcher.matches()) return null;

        List<MiscProfileStorage.BazaarOrderData> orders = orders();
        if (orders == null) return null;
        double refundedAmount = Double.parseDouble(matcher.group("coins").replace(",", ""));

        // Prefer the order from the last opened options menu: the tracked match first,
        // else the menu's own data if it has a price.
        MiscProfileStorage.BazaarOrderData order = null;
        MiscProfileStorage.BazaarOrderData opened = lastOptionsOrder;
        if (opened != null && !opened.sell) {
            order = find(orders, false, opened.item, opened.price, opened.amount);
            // The menu's own parsed order is used when it is not tracked; its claimable amount
            // then comes from the menu lore.
            if (order == null && opened.price > 0.0) order = opened;
        }
        // Fallback: the first open buy order whose unfilled part, at its price, comes
        // within one coin (or one unit price) of the refund.
        if (order == null) {
            for (MiscProfileStorage.BazaarOrderData candidate : orders) {
                // Worked case: 100 ordered, 40 filled, at 12.5 leaves 60 * 12.5 = 750 coins; a
                // refund of 749.6 is within max(1, 12.5) and matches.
                if (!candidate.sell && !candidate.full && candidate.price > 0
                        && Math.abs((candidate.amount - candidate.filled) * candidate.price - refundedAmount)
                        <= Math.max(1.0, candidate.price)) {
                    order = candidate;
                    break;
                }
            }
        }
        if (order == null || order.price <= 0.0) return null;

        // The refund in units at the order's price: 750 coins at 12.5 gives 60.
        long instabuyEquivalent = Math.max(0L, Math.round(refundedAmount / order.price));

        String message = "§eBuy Order for §a" + order.item + " §ewas cancelled! " +
                "Refunded §6" + fmt(Math.round(refundedAmount)) + " coins " +
                "§7(instead of §a" + fmt(instabuyEquivalent) + "x " + order.item + "§7) §efrom cancelling the Buy Order!";
        if (order.claimable() > 0) {
            message += " §7" + fmt(order.claimable()) + " filled item" +
                    (order.claimable() == 1 ? "" : "s") + " still to claim.";
        }
        return SkyMe.prefix().append(Component.literal(message));
    }

    /** Adds confirmed claimed units to matching orders with something claimable, in list
     *  order. A full order is dropped once all of it has been claimed. Any rest is
     *  credited as filled and claimed to matching orders not yet full. */
    private static void claimed(List<MiscProfileStorage.BazaarOrderData> orders,
                                boolean sell, String item, int count) {
        int left = count;
        // The loop iterates over a copy because fully claimed orders are removed from the list
        // while it runs.
        for (MiscProfileStorage.BazaarOrderData order : new ArrayList<>(orders)) {
            if (left <= 0) break;
            if (order.sell == sell && order.item.equals(item) && order.claimable() > 0) {
                int used = Math.min(left, order.claimable());
                order.claimed += used;
                left -= used;
                // A full order is dropped once everything filled has been claimed.
                if (order.full && order.claimed >= order.amount) orders.remove(order);
            }
        }
        if (left > 0) {
            // A claim without a tracked fill: credit the fill too, so it won't alert later.
            for (MiscProfileStorage.BazaarOrderData order : orders) {
                if (order.sell == sell && order.item.equals(item) && !order.full) {
                    // Credit is capped at what the order can still hold, amount minus claimed.
                    int used = Math.min(left, order.amount - order.claimed);
                    if (used <= 0) continue;
                    order.claimed += used;
                    // filled is raised to claimed, so claimable stays at zero for this order and
                    // the credited units are not alerted later.
                    order.filled = Math.max(order.filled, order.claimed);
                    order.alertedFilled = Math.max(order.alertedFilled, order.filled);
                    left -= used;
                    if (left <= 0) break;
                }
            }
        }
        changed();
    }

    /** The "Manage Orders" item carries the claimable item and coin totals. Tracked
     *  claimable amounts above them are settled down to match. */
    public static void readManageOrders(ItemStack stack) {
        if (!ChatFormatting.stripFormatting(stack.getHoverName().getString()).trim().equals("Manage Orders")) return;
        List<MiscProfileStorage.BazaarOrderData> orders = orders();
        if (orders == null) return;

        // Items default to 0, so a missing line counts as nothing claimable; coins default to -1.
        int claimableItems = 0;
        double claimableCoins = -1;
        for (String line : ItemUtils.getLoreStrings(stack)) {
            String clean = ChatFormatting.stripFormatting(line).trim();
            Matcher matcher;
            if ((matcher = CLAIMABLE_ITEMS.matcher(clean)).matches()) {
                claimableItems = Integer.parseInt(matcher.group("amount").replace(",", ""));
            } else if ((matcher = CLAIMABLE_COINS.matcher(clean)).matches()) {
                claimableCoins = Double.parseDouble(matcher.group("coins").replace(",", ""));
            }
        }

        boolean dirty = settle(orders, false, claimableItems);
        // A menu without a coins line leaves -1, which becomes a target of 0, so every tracked
        // sell-offer coin amount gets settled away. In the same way, claimableItems defaults to 0
        // when no items line is shown.
        dirty |= settleCoins(orders, Math.max(0, claimableCoins));
        if (dirty) changed();
    }

    /** Shrink the tracked claimable total of one type toward {@code target} by adding
     *  claims to its orders in list order — only when it's overcounted. Returns whether
     *  anything changed. */
    private static boolean settle(List<MiscProfileStorage.BazaarOrderData> orders, boolean sell, int target) {
        int claimable = 0;
        for (MiscProfileStorage.BazaarOrderData order : orders) {
            if (order.sell == sell) claimable += order.claimable();
        }
        // Target zero is still a target — an overcounted type must empty.
        int excess = claimable - target;
        boolean changed = false;
        for (MiscProfileStorage.BazaarOrderData order : orders) {
            if (excess <= 0) break;
            if (order.sell != sell || order.claimable() <= 0) continue;
            int used = Math.min(excess, order.claimable());
            order.claimed += used;
            excess -= used;
            changed = true;
        }
        return changed;
    }

    /** Like {@link #settle} for the coins of sell offers with a known price. Only acts when
     *  the tracked coins exceed the shown coins by more than 2% plus one coin. */
    private static boolean settleCoins(List<MiscProfileStorage.BazaarOrderData> orders, double coins) {
        double overcount = 0;
        for (MiscProfileStorage.BazaarOrderData order : orders) {
            if (order.sell && order.price > 0) overcount += (double) order.claimable() * order.price;
        }
        // The 2% plus one coin margin absorbs rounding in the shown total: with 1,000 coins shown,
        // nothing changes until the tracked amount exceeds 1,021.
        if (overcount <= coins * 1.02 + 1) return false;
        boolean changed = false;
        for (MiscProfileStorage.BazaarOrderData order : orders) {
            if (overcount <= coins * 1.02 + 1) break;
            if (!order.sell || order.price <= 0 || order.claimable() <= 0) continue;
            // The gap is rounded up to whole units: a tracked 1,500 against 1,000 shown at price
            // 120 claims ceil(500 / 120) = 5 units, limited to what the order has claimable.
            int excess = (int) Math.min(order.claimable(), Math.ceil((overcount - coins) / order.price));
            order.claimed += excess;
            overcount -= (double) excess * order.price;
            changed = true;
        }
        return changed;
    }

    /**
     * Runs on each Price Service update.
     *
     * <ul>
     *   <li>Sell offers placed through chat get their price resolved from the book.</li>
     *   <li><b>Fill</b> — when an order is the only order at its price level and no other
     *       of your orders shares that price, the fill is read as the order amount minus
     *       the level amount. New fill sends a partial alert, repeated at most once per
     *       {@link #PARTIAL_ALERT_INTERVAL_MS}.</li>
     *   <li><b>Outbid</b> — when the best price of the book beats yours and isn't another
     *       of your own open orders; re-armed once you are best again.</li>
     * </ul>
     */
    public static void checkPrices() {
        List<MiscProfileStorage.BazaarOrderData> orders = orders();
        if (orders == null || orders.isEmpty()) return;

        boolean dirty = false;

        // Sell offers with a setup total still need their price resolved from the book.
        for (MiscProfileStorage.BazaarOrderData order : orders) {
            if (order.setupTotal <= 0 || order.productId.isEmpty()) continue;
            PriceService.OrderBook book = PriceService.orderBook(order.productId);
            if (book != null && resolveSellPrice(order, book.sellOffers())) dirty = true;
        }

        for (MiscProfileStorage.BazaarOrderData order : orders) {
            if (order.full || order.productId.isEmpty() || order.price < 0
                    || order.setupTotal > 0) continue;
            PriceService.OrderBook book = PriceService.orderBook(order.productId);
            if (book == null) continue;

            // The side of the book this order sits on, and its price level there.
            List<PriceService.OrderLevel> levels = order.sell ? book.sellOffers() : book.buyOrders();
            PriceService.OrderLevel atOwn = levelAt(levels, order.price);

            // Read a fill off the level, only when this order is alone at that price.
            if (atOwn != null && atOwn.orders() == 1
                    && atOwn.amount() <= order.amount && !sharedPrice(orders, order)) {
                // The level holds only this order, so whatever has left the level was filled: an
                // order of 100 with 40 still listed reads as 60 filled. The value only ever raises
                // filled, never lowers it.
                int readFilled = (int) (order.amount - atOwn.amount());
                if (readFilled > order.filled) {
                    order.filled = readFilled;
                    dirty = true;
                }
            }

            long now = System.currentTimeMillis();
            // The first partial alert fires at once, and later ones need three minutes since the
            // last. An order first read from the menu starts with alertedFilled equal to its fill,
            // so a fill already seen there never alerts.
            if (config().claimAlerts && order.filled > order.alertedFilled && order.filled < order.amount
                    && (order.alertedFilled == 0 || now - order.alertedAt >= PARTIAL_ALERT_INTERVAL_MS)) {
                order.alertedFilled = order.filled;
                order.alertedAt = now;
                dirty = true;
                send(partialMessage(order, orders));
            }

            // Outbid: the best price beats ours and isn't another of our own orders.
            PriceService.OrderLevel top = levels.isEmpty() ? null : levels.getFirst();
            // For a sell offer a lower price beats yours, and for a buy order a higher one;
            // differences under EPSILON do not count.
            boolean outbid = top != null
                    && (order.sell ? top.price() < order.price - EPSILON : top.price() > order.price + EPSILON)
                    && !ownOrderAt(orders, order, top.price());
            if (outbid && !order.outbidAlerted) {
                order.outbidAlerted = true;
                dirty = true;
                if (config().outbidAlerts) send(outbidMessage(order, top.price()));
            } else if (!outbid && order.outbidAlerted && top != null) {
                order.outbidAlerted = false;
                dirty = true;
            }
        }
        // Only markDirty is needed here: no full flag or product id changes in this method, so the
        // tracked ids stay the same.
        if (dirty) MiscProfileStorage.markDirty();
    }

    // Bazaar tax rates tried when resolving a sell offer's price from its setup total.
    private static final double[] SELL_TAXES = {0.0125, 0.01125, 0.01};

    /** Resolve a sell offer's price from its setup total: the first level whose price
     *  times the amount, minus one of the tax rates, comes close to the total. Clears the
     *  total on success; returns whether the price was resolved. */
    private static boolean resolveSellPrice(MiscProfileStorage.BazaarOrderData order,
            List<PriceService.OrderLevel> levels) {
        for (PriceService.OrderLevel level : levels) {
            for (double tax : SELL_TAXES) {
                // Worked case: a level at 100.0 for 64 units at 1.25% tax gives 100 * 64 * 0.9875
                // = 6320; a setup total within 1 + 64 * 0.05 = 4.2 coins of that resolves the
                // price to 100.0.
                if (Math.abs(level.price() * order.amount * (1 - tax) - order.setupTotal)
                        <= 1 + order.amount * EPSILON) {
                    order.price = level.price();
                    order.setupTotal = 0;
                    return true;
                }
            }
        }
        return false;
    }

    // The level whose price matches {@code price}, or null.
    private static PriceService.@Nullable OrderLevel levelAt(List<PriceService.OrderLevel> levels, double price) {
        for (PriceService.OrderLevel level : levels) {
            // Prices are compared within 0.05, which fits prices stored to one decimal.
            if (Math.abs(level.price() - price) < EPSILON) return level;
        }
        return null;
    }

    // Another of your orders sits at the same price? Then a fill read off the level amount
    // can't be attributed to this order.
    private static boolean sharedPrice(List<MiscProfileStorage.BazaarOrderData> orders,
                                       MiscProfileStorage.BazaarOrderData order) {
        for (MiscProfileStorage.BazaarOrderData other : orders) {
            // Full orders count here too: one of them at the same price still makes the level's
            // fill ambiguous.
            if (other == order || other.sell != order.sell || !other.productId.equals(order.productId)) continue;
            if (Math.abs(other.price - order.price) < EPSILON) return true;
        }
        return false;
    }

    // Another of your own open orders sits at the given price? Then that best price may be
    // yours and is not counted as outbidding.
    private static boolean ownOrderAt(List<MiscProfileStorage.BazaarOrderData> orders,
                                      MiscProfileStorage.BazaarOrderData order, double price) {
        for (MiscProfileStorage.BazaarOrderData other : orders) {
            // Only open orders count, since a full one no longer sits in the book.
            if (other == order || other.full || other.sell != order.sell || !other.productId.equals(order.productId)) continue;
            if (Math.abs(other.price - price) < EPSILON) return true;
        }
        return false;
    }

    private static MiscProfileStorage.@Nullable BazaarOrderData find(List<MiscProfileStorage.BazaarOrderData> orders,
                                                          boolean sell, String item, double price, int amount) {
        for (MiscProfileStorage.BazaarOrderData order : orders) {
            // Matches type, item, amount and price within EPSILON; fill state is ignored.
            if (order.sell == sell && order.item.equals(item) && order.amount == amount
                    && Math.abs(order.price - price) < EPSILON) return order;
        }
        return null;
    }

    /** The matching order that isn't already known full; a negative {@code amount}
     *  matches any amount. */
    private static MiscProfileStorage.@Nullable BazaarOrderData findOpen(List<MiscProfileStorage.BazaarOrderData> orders,
                                                               boolean sell, String item, int amount) {
        for (MiscProfileStorage.BazaarOrderData order : orders) {
            if (order.sell == sell && order.item.equals(item) && !order.full
                    && (amount < 0 || order.amount == amount)) return order;
        }
        return null;
    }

    // ---- messages ----

    static Component filledMessage(MiscProfileStorage.BazaarOrderData order,
                                           List<MiscProfileStorage.BazaarOrderData> orders) {
        String text = order.sell
                ? "§eYour §6Sell Offer §efor §a" + fmt(order.amount) + "x " + order.item + " §esold out: " +
                        coinsToClaim(order)
                : "§eYour §aBuy Order §efor §a" + fmt(order.amount) + "x " + order.item + " §eis filled: §a" +
                        fmt(order.claimable()) + " items §eto claim" +
                        (order.claimed > 0 ? " §7(" + fmt(order.claimed) + " already claimed)" : "");
        return clickable(text + otherStoredOrders(orders, order));
    }

    static Component partialMessage(MiscProfileStorage.BazaarOrderData order, List<MiscProfileStorage.BazaarOrderData> orders) {
        String progress = "§a" + fmt(order.filled) + "§7/" + fmt(order.amount);
        String text = order.sell
                ? "§eYour §6Sell Offer §efor §a" + order.item + " §eis partly sold (" + progress + "§e): " +
                        coinsToClaim(order) +
                        (order.claimed > 0 ? " §7(" + fmt(order.claimed) + " sold earlier, already claimed)" : "")
                : "§eYour §aBuy Order §efor §a" + order.item + " §eis partly filled (" + progress + "§e): §a" +
                        fmt(order.claimable()) + " items §eto claim" +
                        (order.claimed > 0 ? " §7(" + fmt(order.claimed) + " already claimed)" : "");
        return clickable(text + otherStoredOrders(orders, order));
    }

    static Component outbidMessage(MiscProfileStorage.BazaarOrderData order, double bestPrice) {
        return clickable(order.sell
                ? "§eYour §6Sell Offer §efor §a" + fmt(order.amount) + "x " + order.item + " §ewas §cundercut§e: " +
                        "best offer §6" + price(bestPrice) + " §7(yours " + price(order.price) + ")§e. " +
                        "Cancel it and create a new sell offer to be the best offer again."
                : "§eYour §aBuy Order §efor §a" + fmt(order.amount) + "x " + order.item + " §ewas §coutbid§e: " +
                        "best order §6" + price(bestPrice) + " §7(yours " + price(order.price) + ")§e. " +
                        "Cancel it and create a new buy order to be first again.");
    }

    /** The collectible coins for a sell order. Without a known price the total is
     *  unknown, so no amount is shown. */
    private static String coinsToClaim(MiscProfileStorage.BazaarOrderData order) {
        if (order.price < 0) return "§6coins §eto claim";
        return "§6" + BazaarOrderTotals.compactCoins(order.claimable() * order.price) + " coins §eto claim §7(before tax)";
    }

    /** The claimable items and coins of all stored orders, summed. Empty unless some
     *  order other than {@code firedIn} has something claimable. */
    private static String otherStoredOrders(List<MiscProfileStorage.BazaarOrderData> orders,
                                 MiscProfileStorage.BazaarOrderData firedIn) {
        long items = 0;
        double coins = 0;
        boolean any = false;
        for (MiscProfileStorage.BazaarOrderData other : orders) {
            if (other.claimable() <= 0) continue;
            // The order that fired is included in the totals but does not on its own make them
            // shown.
            if (other != firedIn) any = true;
            // A sell offer with an unknown price (-1) adds no coins.
            if (other.sell) coins += Math.max(0, other.price) * other.claimable();
            else items += other.claimable();
        }
        if (!any) return "";
        List<String> parts = new ArrayList<>();
        if (items > 0) parts.add(fmt(items) + " items");
        if (coins > 0) parts.add(BazaarOrderTotals.compactCoins(coins) + " coins");
        return " §7(" + String.join(" and ", parts) + " to claim in total)";
    }

    // Alerts open the Bazaar when clicked.
    private static Component clickable(String text) {
        MutableComponent component = Component.literal("§6[Bazaar] " + text)
                .withStyle(style -> style.withClickEvent(CommandLinks.click("/bz"))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to open the Bazaar"))));
        return SkyMe.prefix().append(component);
    }

    // --- Testing seams ---
    public static @Nullable Consumer<Component> sinkForTesting;
    public static @Nullable List<MiscProfileStorage.BazaarOrderData> ordersForTesting;

    private static void send(Component message) {
        // When a test sink is set, messages go only to it.
        if (sinkForTesting != null) {
            sinkForTesting.accept(message);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Messages are dropped while no player exists.
        if (mc.player != null) mc.gui.hud.getChat().addClientSystemMessage(message);
    }

    private static String fmt(long value) {
        // Locale.ENGLISH keeps comma grouping whatever the system locale is.
        return String.format(Locale.ENGLISH, "%,d", value);
    }

    private static String price(double value) {
        return String.format(Locale.ENGLISH, "%,.1f", value);
    }

    private static double number(String text) {
        String n = text.replace(",", "");
        // Only a trailing k is handled, as thousands: "2.5k" gives 2500.0.
        return n.endsWith("k") ? Double.parseDouble(n.substring(0, n.length() - 1)) * 1000 : Double.parseDouble(n);
    }
}
