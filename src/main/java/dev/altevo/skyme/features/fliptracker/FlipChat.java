/*
 * Turns the player's own trade messages and the auction and bazaar menus into flip-ledger updates.
 * Screen hooks registered by init read the create, confirm and view auction menus on every tick
 * and keep a pending listing and the last viewed item id in static fields. Chat lines then reach
 * onChat, which hands them to handle; handle tries anchored patterns in a fixed order and calls
 * FlipLedger, Investments, FlipTimer and FlipSteps. The paired "started" and "created" auction
 * lines are merged by auctionListed using lastFlip, lastListing and PAIR_MS. Inventory snapshots
 * update the stored bazaar tax and mark ended auction listings sold or expired.
 */
package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The event capture for flip tracking — the chat log is a stream of the player's own trades
 * (Bazaar fills, AH purchases, sales, cancels), which we turn into the flip ledger.
 *
 * <p>All regexes match the full, stripped message with anchors.</p>
 */
public final class FlipChat {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private FlipChat() {}

    // A money amount as SkyBlock prints it: "26,000,000", "8,800,000.5", "2m".
    private static final String NUM = "(\\d[\\d,]*(?:\\.\\d+)?[kKmMbB]?)";

    // ---- Bazaar (instant-fill and order wording) ----------------------------------------
    static final Pattern BZ_BOUGHT = Pattern.compile("^\\[Bazaar] Bought ([\\d,]+)x (.+) for " + NUM + " coins!?$");
    /**
     * Group 3 is the gross total before tax; handle takes the tax off before the sale is recorded.
     */
    static final Pattern BZ_SOLD = Pattern.compile("^\\[Bazaar] Sold ([\\d,]+)x (.+) for " + NUM + " coins!?$");
    /**
     * Group 3 is the whole order's price, not a per-unit price.
     */
    static final Pattern BZ_BUY_SETUP =
            Pattern.compile("^\\[Bazaar] Buy Order Setup! ([\\d,]+)x (.+) for " + NUM + " coins\\.?$");
    static final Pattern BZ_SELL_SETUP =
            Pattern.compile("^\\[Bazaar] Sell Offer Setup! ([\\d,]+)x (.+) for " + NUM + " coins\\.?$");
    /**
     * Group 1 tells the two order kinds apart, and handle only acts on "Sell Offer" fills.
     */
    static final Pattern BZ_FILLED =
            Pattern.compile("^\\[Bazaar] Your (Buy Order|Sell Offer) for ([\\d,]+)x (.+) was filled!$");
    // The claim lines for filled orders — distinct from the instant sold-lines.
    static final Pattern BZ_CLAIM_BUY =
            Pattern.compile("^\\[Bazaar] Claimed ([\\d,]+)x (.+) worth " + NUM + " coins? bought for " + NUM + " each!$");
    /**
     * Groups: 1 total coins, 2 units, 3 item, 4 per-unit price. Only group 4 is used, so "Claimed
     * 1,000 coins from selling 10x Foo at 100 each!" gives each = 100.
     */
    static final Pattern BZ_CLAIM_SELL =
            Pattern.compile("^\\[Bazaar] Claimed " + NUM + " coins? from selling ([\\d,]+)x (.+) at " + NUM + " each!$");
    /**
     * Refunds items, so the item name and count are captured.
     */
    static final Pattern BZ_CANCEL_SELL =
            Pattern.compile("^\\[Bazaar] Cancelled! Refunded ([\\d,]+)x (.+) from cancelling Sell Offer!$");
    /**
     * Refunds coins only, so no item name is captured.
     */
    static final Pattern BZ_CANCEL_BUY =
            Pattern.compile("^\\[Bazaar] Cancelled! Refunded " + NUM + " coins from cancelling Buy Order!$");
    // "Order Flipped" message — the stated expected profit lands in the ledger.
    static final Pattern BZ_FLIPPED =
            Pattern.compile("^\\[Bazaar] Order Flipped! ([\\d,]+)x (.+) for " + NUM + " coins? of total expected profit\\.?$");

    // ---- Auction House (full-text so player names can be captured) --------------------------
    static final Pattern AH_PURCHASED = Pattern.compile("^You purchased (.+) for " + NUM + " coins!$");
    /**
     * Carries no price; auctionListed gets -1 and relies on the pending menu state or on a paired
     * "created" line.
     */
    static final Pattern AH_STARTED = Pattern.compile("^(?:BIN )?Auction started for (.+?)!$"); // optional BIN prefix
    /**
     * Group 1 is the seller name after an optional bracketed rank, group 2 the item and group 3
     * the price; handle ignores the line unless group 1 is the player's own name.
     */
    static final Pattern AH_CREATED =
            Pattern.compile("^(?:\\[[^]]+] )?([A-Za-z0-9_]{1,16}) created a BIN auction for (.+) at " + NUM + " coins!$");
    /**
     * The buyer name is not captured, and the trailing ".*" allows extra text after "coins".
     */
    static final Pattern AH_SOLD =
            Pattern.compile("^\\[Auction] (?:\\[[^]]+] )?[A-Za-z0-9_]{1,16} bought (.+) for " + NUM + " coins.*$");
    /**
     * Group 1 is the net amount collected, and it is used as-is with no further tax taken off.
     */
    static final Pattern AH_COLLECTED =
            Pattern.compile("^You collected " + NUM + " coins? from selling (.+) to .+ in an auction!$");
    /**
     * "cancell?ed" accepts both spellings. With the "You" form, group 1 is null, and handle treats
     * that as the player's own cancel.
     */
    static final Pattern AH_CANCELLED =
            Pattern.compile("^(?:You|(?:\\[[^]]+] )?([A-Za-z0-9_]{1,16})) cancell?ed an auction for (.+)!$");
    /**
     * Accepts both "your" and "an" expired auction wording.
     */
    static final Pattern AH_EXPIRED = Pattern.compile("^You claimed (.+) back from (?:your|an) expired auction!.*$");

    // ---- Misc lines (NPC shop / auction bids) ------------------------------------------
    // The quantity suffix is optional.
    static final Pattern NPC_BOUGHT =
            Pattern.compile("^You bought (?!back )(.+?)(?: x([\\d,]+))? for " + NUM + " Coins?!$");
    /**
     * The " x<count>" suffix is optional, so group 2 is null for a single item. The capital
     * "Coins" matches NPC shop wording.
     */
    static final Pattern NPC_SOLD =
            Pattern.compile("^You sold (.+?)(?: x([\\d,]+))? for " + NUM + " Coins?!$");
    /**
     * The amount comes first (group 1) and the item second (group 2), the reverse of most other
     * patterns.
     */
    static final Pattern AH_BID = Pattern.compile("^Bid of " + NUM + " coins placed for (.+)!$");
    /**
     * The reluctant item group keeps a trailing " CLICK" out of the item name.
     */
    static final Pattern AH_OUTBID = Pattern.compile(
            "^\\[Auction] (?:\\[[^]]+] )?[A-Za-z0-9_]{1,16} outbid you by " + NUM + " coins? for (.+?)(?: CLICK)?$");
    // Won auction: the item claimed from the seller's auction.
    static final Pattern AH_CLAIMED = Pattern.compile("^You claimed (.+) from (?:\\[[^]]+] )?[A-Za-z0-9_]{1,16}'s auction!$");

    // ---- Item lore in the auction and bazaar menus ------------------------------------------
    private static final Pattern STACK = Pattern.compile("^(\\d{1,4})x (.+)$");
    /**
     * Only digits and commas are allowed here, with no k/m/b suffix, so a plain parseDouble after
     * removing commas is enough. find() lets the text sit anywhere in the lore line.
     */
    private static final Pattern PRICE_LORE =
            Pattern.compile("(?:Item price|Buy it now|Starting bid): (\\d[\\d,]*) coins", Pattern.CASE_INSENSITIVE);
    /**
     * This is the listing fee on the confirm screen, and it may use suffix notation, so it is
     * parsed with number().
     */
    private static final Pattern COST_LORE =
            Pattern.compile("Cost: " + NUM + " coins?");
    /**
     * The tax is captured as a percentage, for example "1.25".
     */
    private static final Pattern TAX_LORE =
            Pattern.compile("Current tax: ([\\d.]+)%");
    /**
     * Only ended auctions show one of these statuses, so active listings have no match.
     */
    private static final Pattern STATUS_LORE =
            Pattern.compile("Status: (Sold|Expired)!?", Pattern.CASE_INSENSITIVE);

    /**
     * 120,000 ms: how long a pending listing or a viewed item id still applies to a chat line.
     */
    private static final long PENDING_MS = 2 * 60_000; // create-to-listed window
    /**
     * The second of the paired listing lines must arrive within 5,000 ms of the first to be
     * merged.
     */
    private static final long PAIR_MS = 5_000;         // started and created lines pair within this

    /** What the create/confirm GUI tells us before the chat line arrives. */
    record Pending(String key, String name, String apiId, int count, double price, double cost, long at) {
        /**
         * Copies the record with a new fee but keeps the original timestamp, so reading a fee does
         * not extend the PENDING_MS window.
         */
        Pending withCost(double c) {
            return new Pending(key, name, apiId, count, price, c, at);
        }
    }

    /**
     * Set by the create menu, given a fee by the confirm menu and used up by auctionListed. A cost
     * of -1 means the fee is unknown.
     */
    private static @Nullable Pending pending;
    /**
     * readViewed sets viewedKey, viewedId and viewedAt together. viewedIdOr only uses them while
     * the key matches and the time is within PENDING_MS.
     */
    private static @Nullable String viewedKey; // auction view menu: the item's key, apiId and time
    private static String viewedId = "";
    private static long viewedAt;

    /**
     * lastFlip and lastListing point at the result of the most recent auction listing line, so the
     * paired line can fill in its price.
     */
    private static FlipData.@Nullable Flip lastFlip;       // pairs the "started" and "created" lines
    private static FlipData.@Nullable Listing lastListing;
    /**
     * Time of the last listing line, checked against PAIR_MS.
     */
    private static long lastListingAt;

    /** Test-only: a fixed own name (no Minecraft around). */
    public static @Nullable String ownNameForTesting;

    /**
     * Each matching container screen gets a per-tick listener, so slot contents that arrive after
     * the screen opens are still read. Every callback runs through FlipTracker.safe with a label.
     */
    static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof ContainerScreen)) {
                return;
            }
            // Colour codes are stripped and the title is lower-cased, so the title checks below
            // ignore formatting and case.
            String title = ChatFormatting.stripFormatting(screen.getTitle().getString()).trim().toLowerCase(Locale.ROOT);
            if (title.startsWith("create bin auction") || title.startsWith("create auction")) {
                ScreenEvents.afterTick(screen).register(s -> FlipTracker.safe("auction menu", () -> readCreate((ContainerScreen) s)));
            } else if (title.startsWith("confirm bin auction") || title.startsWith("confirm auction")) {
                ScreenEvents.afterTick(screen).register(s -> FlipTracker.safe("auction menu", () -> readConfirm((ContainerScreen) s)));
            } else if (title.contains("bin auction view") || title.startsWith("confirm purchase") || title.equals("auction view")) {
                // "bin auction view" is matched anywhere in the title; "confirm purchase" must
                // start it and "auction view" must be the whole title.
                ScreenEvents.afterTick(screen).register(s -> FlipTracker.safe("auction menu", () -> readViewed((ContainerScreen) s)));
            }
        });

        // Inventory snapshots: bazaar tax display, and the manage-auctions status sync.
        MiscInventory.onUpdated(inv ->
                FlipTracker.safe("bazaar menu", () -> onInventory(inv.title, inv.items())));
    }

    /**
     * Returns null for menus that are not chests, for slots past the end, and for empty stacks.
     * For example, a 3-row chest has 27 slots, so asking for slot 31 returns null.
     */
    private static @Nullable ItemStack slot(ContainerScreen screen, int index) {
        if (screen.getMenu() instanceof ChestMenu chest && chest.getRowCount() * 9 > index) {
            var stack = chest.getSlot(index).getItem();
            return stack.isEmpty() ? null : stack;
        }
        return null;
    }

    /** Reads the item and its price from the create auction menu. */
    private static void readCreate(ContainerScreen screen) {
        if (!FlipTracker.active()) {
            return;
        }
        // The item being listed sits in slot 13 and the price control in slot 31.
        var item = slot(screen, 13);
        var controls = slot(screen, 31); // the price control slot
        if (item == null) {
            return;
        }
        // The price control's lore is tried first, then the item's own lore; readPrice returns -1
        // when neither shows a price.
        double price = controls != null ? readPrice(controls) : -1;
        if (price < 0) {
            price = readPrice(item);
        }
        // A zero or missing price leaves any earlier pending listing untouched.
        if (price <= 0) {
            return;
        }
        setPending(ChatFormatting.stripFormatting(item.getHoverName().getString()), InvItemUtils.getApiId(item),
                item.getCount(), price);
    }

    /** The confirm screen shows the listing fee as a cost line. */
    private static void readConfirm(ContainerScreen screen) {
        // A local copy keeps the null check and the withCost call on the same snapshot.
        Pending p = pending;
        if (p == null || !FlipTracker.active()) {
            return;
        }
        // The first fee line found in slot 11 is used. Because this runs every tick, the same fee
        // is written again on each tick.
        var cost = slot(screen, 11);
        if (cost != null) {
            for (String raw : InvItemUtils.getLoreStrings(cost)) {
                var m = COST_LORE.matcher(ChatFormatting.stripFormatting(raw).trim());
                if (m.find()) {
                    pending = p.withCost(number(m.group(1)));
                    return;
                }
            }
        }
    }

    /** Remembers the item shown in an auction view, so the chat line that follows (which only
        carries the item name) can use its apiId. */
    private static void readViewed(ContainerScreen screen) {
        var item = slot(screen, 13);
        if (item == null) {
            return;
        }
        // Items without an api id are skipped, so the earlier view state stays in place.
        String id = InvItemUtils.getApiId(item);
        if (id.isEmpty()) {
            return;
        }
        // The "Nx " count prefix is removed before keying, so the key matches the item name a
        // later chat line carries.
        viewedKey = FlipLedger.key(stripStack(ChatFormatting.stripFormatting(item.getHoverName().getString())).name());
        viewedId = id;
        viewedAt = FlipTracker.now();
    }

    /**
     * Returns the first price found in the lore, with commas removed, or -1 when no line matches.
     */
    private static double readPrice(ItemStack item) {
        for (String raw : InvItemUtils.getLoreStrings(item)) {
            var m = PRICE_LORE.matcher(ChatFormatting.stripFormatting(raw));
            if (m.find()) {
                return Double.parseDouble(m.group(1).replace(",", ""));
            }
        }
        return -1;
    }

    /** Records what the create menu shows; keeps a known fee when the same item and price are re-read. */
    public static void setPending(String itemName, String apiId, int count, double price) {
        // The count is the larger of the stack size and the name's prefix. For example, "64x
        // Enchanted Diamond" with a stack count of 1 gives 64; a bare name with count 0 is raised
        // to 1.
        Stack s = stripStack(itemName);
        int listed = Math.max(count, s.units());
        Pending existing = pending;
        // A known fee is kept only when both the item key and the exact price match the previous
        // pending listing; any change sets it back to -1. The timestamp is refreshed on each call,
        // and readCreate calls this every tick while the menu is open.
        double cost = existing != null && existing.key.equals(FlipLedger.key(s.name())) && existing.price == price
                ? existing.cost : -1;
        // A null apiId is stored as "", so callers can use isEmpty() without a null check.
        pending = new Pending(FlipLedger.key(s.name()), s.name(), apiId == null ? "" : apiId, Math.max(1, listed), price,
                cost, FlipTracker.now());
    }

    /** Sets the fee of the pending listing. */
    public static void setPendingCost(double cost) {
        // Does nothing when there is no pending listing.
        if (pending != null) {
            pending = pending.withCost(cost);
        }
    }

    /** An inventory snapshot, from whichever screen sent it: the bazaar chooser carries the live
        tax row, and the manage view carries the user's own auction set (ended listings). */
    public static void onInventory(String title, Map<Integer, ItemStack> items) {
        if (!FlipTracker.active()) {
            return;
        }
        // A slot 11 named "Sell Instantly" marks the bazaar chooser screen, whatever its title.
        var chooser = items.get(11);
        if (chooser != null && ChatFormatting.stripFormatting(chooser.getHoverName().getString()).trim()
                .equals("Sell Instantly")) {
            for (String raw : InvItemUtils.getLoreStrings(chooser)) {
                var m = TAX_LORE.matcher(ChatFormatting.stripFormatting(raw).trim());
                if (m.find()) {
                    double tax = Double.parseDouble(m.group(1));
                    FlipData.Profile p = FlipTracker.profile();
                    // Only values between 0 and 10 percent are accepted, and the profile is marked
                    // dirty only when the tax actually changes, not on every snapshot.
                    if (p != null && tax > 0 && tax < 10 && p.bazaarTax != tax) {
                        p.bazaarTax = tax;
                        FlipTracker.markDirty();
                    }
                }
            }
        }
        // The title must match exactly, with its capitalisation.
        if (title.equals("Manage Auctions")) {
            FlipData.Profile p = FlipTracker.profile();
            if (p == null) {
                return;
            }
            boolean dirty = false;
            for (ItemStack item : items.values()) {
                if (item == null || item.isEmpty()) {
                    continue;
                }
                // The loop over lore lines does not stop early, so the last status line and the
                // last price line found win.
                String status = null;
                double price = -1;
                for (String raw : InvItemUtils.getLoreStrings(item)) {
                    String s = ChatFormatting.stripFormatting(raw).trim();
                    var sm = STATUS_LORE.matcher(s);
                    if (sm.find()) {
                        status = sm.group(1).toLowerCase(Locale.ROOT);
                    }
                    var pm = PRICE_LORE.matcher(s);
                    if (pm.find()) {
                        price = Double.parseDouble(pm.group(1).replace(",", ""));
                    }
                }
                // Items with no Sold or Expired status are still running and are skipped.
                if (status == null) {
                    continue;
                }
                // Only items that have an open flip under the same key are changed.
                FlipData.Flip f = FlipLedger.openFlip(p,
                        FlipLedger.key(stripStack(ChatFormatting.stripFormatting(item.getHoverName().getString())).name()));
                if (f == null) {
                    continue;
                }
                // Picks the first active Auction listing whose price is within 1 coin of the lore
                // price, or any active one when either price is unknown (0 or less). For example,
                // a listing at 1,000,000 matches lore showing 1,000,000.
                for (FlipData.Listing l : f.listings) {
                    if ("Auction".equals(l.via) && l.state.equals("active")
                            && (price <= 0 || l.price <= 0 || Math.abs(l.price - price) < 1)) {
                        // The status is already lower-cased, so "sold" maps to sold and anything
                        // else to expired. The break means only one listing changes per item.
                        l.state = status.equals("sold") ? "sold" : "expired";
                        dirty = true;
                        break;
                    }
                }
            }
            if (dirty) {
                FlipTracker.markDirty();
            }
        }
    }

    public static void onChat(String message) {
        if (!FlipTracker.active()) {
            return;
        }
        String m = ChatFormatting.stripFormatting(message).trim();
        // Lines shorter than eight characters are dropped before any pattern runs.
        if (m.length() < 8) {
            return;
        }
        FlipData.Profile p = FlipTracker.profile();
        if (p == null) {
            return;
        }
        if (handle(p, m, FlipTracker.now())) {
            FlipTracker.markDirty();
        }
    }

    /** Dispatches one stripped chat line; true when the profile should be saved. */
    private static boolean handle(FlipData.Profile p, String m, long now) {
        // Each branch assigns mt inside its condition, so the groups of the pattern that matched
        // can be read in its body.
        Matcher mt;
        // Bazaar lines are handled here only. If none of these patterns matches, false is returned
        // and the line never reaches the auction patterns or FlipSteps.
        if (m.startsWith("[Bazaar] ")) {
            if ((mt = BZ_BOUGHT.matcher(m)).matches()) {
                // Group 3 is passed as the total paid for all units.
                FlipLedger.bought(p, mt.group(2), idOf(mt.group(2)), units(mt.group(1)), number(mt.group(3)), "Bazaar", now);
                FlipTimer.purchased();
                return true;
            }
            if ((mt = BZ_SOLD.matcher(m)).matches()) {
                int units = units(mt.group(1));
                double gross = number(mt.group(3));
                // The gross amount is split using the tax as a fraction. For example, gross
                // 1,000,000 with tax 0.0125 gives net 987,500 and tax 12,500.
                double tax = MarketValue.bazaarTax();
                sold(p, mt.group(2), units, gross * (1 - tax), gross * tax, "Bazaar", now);
                return true;
            }
            if ((mt = BZ_BUY_SETUP.matcher(m)).matches()) {
                FlipLedger.buyOrderSetup(p, mt.group(2), units(mt.group(1)), number(mt.group(3)), now);
                return true;
            }
            if ((mt = BZ_SELL_SETUP.matcher(m)).matches()) {
                int units = units(mt.group(1));
                double total = number(mt.group(3));
                // The per-unit price is total / units; for example, 64x for 6,400 coins gives 100
                // each. The profile is saved only when the ledger returns a flip.
                return FlipLedger.listed(p, mt.group(2), idOf(mt.group(2)), units, total / units,
                        -1, 0, false, "Bazaar", now) != null;
            }
            if ((mt = BZ_FILLED.matcher(m)).matches()) {
                // Buy-order fills change nothing in the ledger, but the line still counts as
                // handled.
                if (mt.group(1).equals("Sell Offer")) {
                    FlipLedger.offerFilled(p, mt.group(3), units(mt.group(2)));
                }
                return true;
            }
            if ((mt = BZ_CLAIM_BUY.matcher(m)).matches()) { // buy order claimed
                // Group 4, the per-unit price paid, is used rather than group 3, the "worth"
                // figure.
                FlipLedger.buyOrderClaimed(p, mt.group(2), idOf(mt.group(2)), units(mt.group(1)), number(mt.group(4)), now);
                FlipTimer.purchased();
                return true;
            }
            if ((mt = BZ_CLAIM_SELL.matcher(m)).matches()) { // sell offer claimed
                int units = units(mt.group(2));
                double each = number(mt.group(4));
                double tax = MarketValue.bazaarTax();
                // When no flip takes the claim, the net amount goes to Investments. For example,
                // 10 units at 100 each with tax 0.0125 gives 987.5.
                FlipData.Flip s = FlipLedger.offerClaimed(p, mt.group(3), units, each, tax, now);
                if (s == null) {
                    Investments.sold(FlipLedger.key(mt.group(3)), units, each * (1 - tax) * units, now);
                } else {
                    afterSale(s, now);
                }
                return true;
            }
            if ((mt = BZ_CANCEL_SELL.matcher(m)).matches()) {
                // Saved only when the ledger found an offer to cancel.
                return FlipLedger.offerCancelled(p, mt.group(2), units(mt.group(1)), now) != null;
            }
            if ((mt = BZ_CANCEL_BUY.matcher(m)).matches()) {
                FlipLedger.buyOrderCancelled(p, number(mt.group(1)));
                return true;
            }
            if ((mt = BZ_FLIPPED.matcher(m)).matches()) {
                FlipLedger.orderFlipped(p, mt.group(2), idOf(mt.group(2)), units(mt.group(1)), number(mt.group(3)), now);
                return true;
            }
            return false;
        }

        // The item id comes from the recently viewed auction when its name matches within the
        // window; otherwise it is looked up by name.
        if ((mt = AH_PURCHASED.matcher(m)).matches()) {
            Stack s = stripStack(mt.group(1));
            FlipLedger.bought(p, s.name(), viewedIdOr(s.name(), now), s.units(), number(mt.group(2)), "Auction", now);
            FlipLedger.binBought(p, s.name(), now);
            FlipTimer.purchased();
            return true;
        }
        if ((mt = AH_BID.matcher(m)).matches()) {
            // Bid tracking is optional; while it is off, nothing is recorded and nothing is saved.
            if (!FlipTracker.config().bids) {
                return false;
            }
            Stack s = stripStack(mt.group(2));
            FlipLedger.bidPlaced(p, s.name(), viewedIdOr(s.name(), now), number(mt.group(1)), now);
            return true;
        }
        if ((mt = AH_CLAIMED.matcher(m)).matches()) {
            Stack s = stripStack(mt.group(1));
            // A result of 0 or more is the won bid's price; only then are the timer and the step
            // line triggered.
            double price = FlipLedger.auctionClaimed(p, s.name(), s.units(), now);
            if (price >= 0) {
                FlipTimer.purchased();
                FlipSteps.stepLine("skyme.flips.step.bidWon", s.name(), price);
            }
            return true;
        }
        if ((mt = AH_OUTBID.matcher(m)).matches()) {
            FlipLedger.outbid(p, stripStack(mt.group(2)).name());
            return true;
        }
        if ((mt = AH_STARTED.matcher(m)).matches()) {
            // This line has no price, and manual is false.
            return auctionListed(p, mt.group(1), -1, false, now);
        }
        if ((mt = AH_CREATED.matcher(m)).matches()) {
            // Auctions created by other players are ignored.
            if (!isOwnName(mt.group(1))) {
                return false; // another player's auction
            }
            return auctionListed(p, mt.group(2), number(mt.group(3)), true, now);
        }
        if ((mt = AH_SOLD.matcher(m)).matches()) {
            return FlipLedger.auctionSold(p, stripStack(mt.group(1)).name(), number(mt.group(2))) != null;
        }
        if ((mt = AH_COLLECTED.matcher(m)).matches()) {
            Stack s = stripStack(mt.group(2));
            double net = number(mt.group(1));
            // When no flip takes the collected coins, they go to Investments as net proceeds for
            // the units in the name.
            FlipData.Flip f = FlipLedger.auctionCollected(p, s.name(), net, now);
            if (f == null) {
                Investments.sold(FlipLedger.key(s.name()), s.units(), net, now);
            } else {
                afterSale(f, now);
            }
            return true;
        }
        if ((mt = AH_CANCELLED.matcher(m)).matches()) {
            // The "You" form leaves group 1 null, which counts as the player's own cancel.
            if (mt.group(1) != null && !isOwnName(mt.group(1))) {
                return false;
            }
            return FlipLedger.auctionBack(p, stripStack(mt.group(2)).name(), false, now) != null;
        }
        if ((mt = AH_EXPIRED.matcher(m)).matches()) {
            // true marks the return as an expiry rather than a cancel.
            return FlipLedger.auctionBack(p, stripStack(mt.group(1)).name(), true, now) != null;
        }
        if ((mt = NPC_BOUGHT.matcher(m)).matches()) {
            // Without an " x<count>" suffix the purchase is one unit.
            int units = mt.group(2) != null ? units(mt.group(2)) : 1;
            FlipLedger.bought(p, mt.group(1), idOf(mt.group(1)), units, number(mt.group(3)), "NPC", now);
            FlipTimer.purchased();
            return true;
        }
        if ((mt = NPC_SOLD.matcher(m)).matches()) {
            int units = mt.group(2) != null ? units(mt.group(2)) : 1;
            // NPC sales are recorded with no tax.
            sold(p, mt.group(1), units, number(mt.group(3)), 0, "NPC", now);
            return true;
        }
        // Lines no pattern matched go to FlipSteps, which decides whether the profile is saved.
        return FlipSteps.onChat(p, m, now);
    }

    /** One sale row for Bazaar and NPC sells; investments take their share first. */
    private static void sold(FlipData.Profile p, String name, int units, double gross, double tax, String via, long now) {
        // Investments take their units first, and gross and tax are shared out by the units left.
        // For example, 10 units with gross 1,000 and tax 12.5, where 4 are routed, leaves 6 units,
        // gross 600 and tax 7.5.
        int routed = Investments.sold(FlipLedger.key(name), units, gross, now);
        int rest = units - routed;
        if (rest <= 0) {
            return; // investments took the whole sale
        }
        FlipData.Flip f = FlipLedger.soldNow(p, name, idOf(name), rest,
                gross * rest / units, tax * rest / units, via, now);
        // No flip means there is nothing to report.
        if (f != null) {
            afterSale(f, now);
        }
    }

    /** Records an auction listing; a second line for the same item within PAIR_MS only fills in
        the price of the listing the first line created. */
    private static boolean auctionListed(FlipData.Profile p, String itemName, double price, boolean manual, long now) {
        Stack s = stripStack(itemName);
        String key = FlipLedger.key(s.name());
        // Pairing needs the same key and a gap of at most PAIR_MS. For example, a "started" line
        // at t and a "created" line at t+3000 merge; at t+6000 the second line creates a new
        // listing.
        if (lastListing != null && lastFlip != null && now - lastListingAt <= PAIR_MS && lastFlip.key.equals(key)) {
            // The price is only filled in when the first line left it unknown.
            if (price > 0 && lastListing.price < 0) {
                // The second line knows the bid; a pending fee only transfers when it was
                // priced at the SAME bid — otherwise the estimate is used.
                double known = pendingCost(key, price);
                // The last argument is true when the fee is an estimate rather than the menu's own
                // figure.
                FlipLedger.setListingPrice(lastFlip, lastListing, price,
                        known >= 0 ? known : FlipLedger.listingFeeEstimate(price), known < 0);
            }
            // Clearing the listing means a third line within the window no longer pairs and starts
            // a new listing.
            lastListing = null;
            return true;
        }
        Pending pe = pending;
        // The pending menu data applies only to the same item within PENDING_MS.
        boolean fresh = pe != null && pe.key.equals(key) && now - pe.at <= PENDING_MS;
        // Fresh pending data supplies the menu's count; otherwise the count comes from the name's
        // "Nx " prefix.
        int units = fresh ? pe.count : s.units();
        // The asking price comes from the chat line first, then from the pending price, and is -1
        // when neither exists.
        double ask = price > 0 ? price : (fresh ? pe.price : -1);
        // The fee is the menu's own figure when known; otherwise it is estimated from the ask, or
        // 0 when the ask is unknown.
        double fee = fresh && pe.cost >= 0 ? pe.cost : -1;
        boolean estimated = fee < 0;
        if (estimated) {
            fee = ask > 0 ? FlipLedger.listingFeeEstimate(ask) : 0;
        }
        String apiId = fresh && !pe.apiId.isEmpty() ? pe.apiId : idOf(s.name());
        FlipData.Flip f = FlipLedger.listed(p, s.name(), apiId, units, -1, ask, fee, estimated, "Auction", now);
        // Pending data is cleared only when it was actually used, so a listing of another item
        // leaves it in place.
        if (fresh) {
            pending = null;
        }
        // These are stored even when the ledger returns null; lastListing is then null, so no
        // pairing can happen.
        lastFlip = f;
        lastListing = f != null && !f.listings.isEmpty() ? f.listings.getLast() : null;
        lastListingAt = now;
        return f != null;
    }

    /** The create GUI's fee for THIS creation (same bid), or -1 when the GUI didn't price it. */
    private static double pendingCost(String key, double price) {
        Pending p = pending;
        // The prices must be exactly equal, so a fee read for a different price is never reused.
        return p != null && p.key.equals(key) && p.price == price && p.cost >= 0 ? p.cost : -1;
    }

    /** Reports the flip when this sale is the one that finished it. */
    private static void afterSale(FlipData.Flip f, long now) {
        // The flip is reported only when its finished time equals this sale's timestamp; a flip
        // that finished earlier has a different time.
        if (f.finished == now) {
            FlipTracker.flipDone(f);
        }
    }

    /** "64x Item" → (64, "Item"); a bare name is one unit. */
    static Stack stripStack(String item) {
        // A count of 0 is raised to 1. Counts with more than four digits do not match STACK, so
        // the whole text is kept as the name with one unit.
        item = item.trim();
        Matcher m = STACK.matcher(item);
        return m.matches() ? new Stack(Math.max(1, Integer.parseInt(m.group(1))), m.group(2)) : new Stack(1, item);
    }

    record Stack(int units, String name) {
    }

    /** The id the open auction view resolved to, while that view is fresh; else a lookup by name. */
    private static String viewedIdOr(String name, long now) {
        // A null viewedKey never equals a key, so before any view this falls through to the name
        // lookup.
        return FlipLedger.key(name).equals(viewedKey) && now - viewedAt <= PENDING_MS ? viewedId : idOf(name);
    }

    /** Item index lookup by cleaned name, then by raw name; unresolved names give an empty id. */
    static String idOf(String name) {
        // The cleaned name is looked up first, then the trimmed raw name.
        var id = SkyblockItemIndex.idOf(FlipLedger.cleanName(name));
        if (id == null) {
            id = SkyblockItemIndex.idOf(name.trim());
        }
        return id == null ? "" : id;
    }

    /** Own-name check for auction messages that name the player. */
    private static boolean isOwnName(String name) {
        // The test name replaces the client lookup when set. Otherwise, with no player present,
        // the result is false; the comparison ignores case.
        if (ownNameForTesting != null) {
            return ownNameForTesting.equalsIgnoreCase(name);
        }
        var c = Minecraft.getInstance();
        return c.player != null && c.player.getGameProfile().name().equalsIgnoreCase(name);
    }

    /**
     * Commas are removed, so "1,234" gives 1234; text that is not a number gives 0.
     */
    static int units(String s) {
        try {
            return Integer.parseInt(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** SkyBlock money notation: thousands commas, optional decimal, k/m/b magnitude suffix. */
    public static double number(String s) {
        // The calling patterns ensure at least one digit, so the last character exists. For
        // example, "2.5m" gives 2,500,000 and "26,000,000" gives 26,000,000.
        s = s.replace(",", "").trim();
        double mul = 1;
        char last = Character.toLowerCase(s.charAt(s.length() - 1));
        if (last == 'k') {
            mul = 1e3;
        } else if (last == 'm') {
            mul = 1e6;
        } else if (last == 'b') {
            mul = 1e9;
        }
        // The suffix is cut off only when one was found, so plain numbers are parsed unchanged.
        if (mul != 1) {
            s = s.substring(0, s.length() - 1);
        }
        return Double.parseDouble(s) * mul;
    }

    /**
     * Clears the pending listing, the viewed key, the listing-pairing fields and FlipSteps' own
     * state.
     */
    public static void resetForTesting() {
        pending = null;
        viewedKey = null;
        lastFlip = null;
        FlipSteps.resetForTesting();
        lastListing = null;
    }
}
