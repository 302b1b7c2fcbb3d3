package dev.altevo.skyme.features.fliptracker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Pure flip algebra over a {@link FlipData.Profile}: buy-order setup and fills, listing the held units,
 * selling instantly, dropping or reclaiming unsold listings, and deciding when a flip is finished.
 * Units bought before any flip exists land in the profile's pool, which later listings and sales
 * draw from.
 */
public final class FlipLedger {

	/** How many events (and uses) one flip keeps; the oldest are dropped first. */
	static final int MAX_EVENTS = 60;
	/** How many flips per profile before finished ones are trimmed oldest first. */
	static final int MAX_FLIPS = 1500;
	/** How long bought-but-not-yet-listed units stay in the pool. */
	static final long LOT_MS = 14L * 24 * 60 * 60_000;
	/** How long an unfilled buy order is kept. */
	static final long ORDER_MS = 30L * 24 * 60 * 60_000;
	/** Most bids and BIN claims kept per profile. */
	static final int MAX_BIDS = 200;

	/** How long a remembered recipe stays usable. */
	static final long INTEREST_MS = 72L * 60 * 60_000;
	/**
	 * Most remembered recipes per profile; the oldest are dropped first.
	 */
	static final int MAX_INTERESTS = 20;
	/* How far before a remembered recipe pooled materials may still count toward it. */
	static final long INTEREST_LEAD_MS = 10L * 60_000;

	/** Values for where units were bought or sold. */
	public static final String BAZAAR = "Bazaar";
	public static final String AUCTION = "Auction";
	public static final String NPC = "NPC";

	private FlipLedger() {}

	/* --- names ------------------------------------------------------- */

	private static final Pattern COLOUR = Pattern.compile("§.");

	/**
	 * The item's name with colour codes removed and whitespace collapsed; any leading symbols before
	 * the first letter, digit or '[' are dropped.
	 */
	public static String cleanName(String rawDisplayName) {
		// Colour codes are the section sign plus one character.
		String stripped = COLOUR
				.matcher(rawDisplayName)
				.replaceAll("")
				.replaceAll("\\s+", " ")
				.trim();
		int start = 0;
		while (start < stripped.length()) {
			char c = stripped.charAt(start);
			// '[' is kept so level prefixes like "[Lvl 12]" survive.
			if (Character.isLetterOrDigit(c) || c == '[') break;
			start++;
		}
		return stripped.substring(start).trim();
	}

	/** Pool / listing-card keys compare case-insensitively so "[Lvl 12]" and "[LVL 12]" pool together. */
	public static String key(String cleanName) {
		// The argument is cleaned again, so raw names give the same key.
		return cleanName(cleanName).toLowerCase(Locale.ROOT);
	}

	/* --- the held pool ----------------------------------------------- */

	/** Adds bought units to the pool at the given total cost. */
	public static void bought(
			FlipData.Profile profile, String rawName, String itemId, int units, double totalCost, String via, long at) {
		// The negated comparison also rejects a NaN cost.
		if (units <= 0 || !(totalCost >= 0)) return;
		prune(profile, at);
		var lot = new FlipData.Lot();
		lot.key = key(rawName);
		lot.name = cleanName(rawName);
		lot.itemId = itemId == null ? "" : itemId;
		lot.units = units;
		// The total cost is spread evenly: 300 for 3 units is 100 each.
		lot.unitCost = totalCost / units;
		lot.at = at;
		lot.via = via;
		profile.pool.add(lot);
	}

	/** Units of this item still in the pool and not expired. */
	public static int poolUnits(FlipData.Profile profile, String itemKey, long now) {
		// Long.MIN_VALUE places no lower bound on lot age.
		return poolUnits(profile, itemKey, now, Long.MIN_VALUE);
	}

	static int poolUnits(FlipData.Profile profile, String itemKey, long now, long epochStart) {
		int units = 0;
		for (var lot : profile.pool) {
			// A lot counts only within LOT_MS of its purchase and not before epochStart.
			if (lot.key.equals(itemKey) && now - lot.at <= LOT_MS && lot.at >= epochStart) units += lot.units;
		}
		return units;
	}

	/**
	 * Remove up to `wanted` units from the pool in arrival order, FIFO: earlier purchases are sold
	 * first. Returns what was taken; a shortfall is the caller's unmatched remainder.
	 */
	public static List<FlipData.Lot> takeLots(
			FlipData.Profile profile, String itemKey, int wanted, long now) {
		return takeLots(profile, itemKey, wanted, now, Long.MIN_VALUE);
	}

	static List<FlipData.Lot> takeLots(
			FlipData.Profile profile, String itemKey, int wanted, long now, long epochStart) {
		var taken = new ArrayList<FlipData.Lot>();
		int need = wanted;
		var it = profile.pool.iterator();
		while (it.hasNext() && need > 0) {
			var lot = it.next();
			// Lots of other items, expired lots, and lots from before the epoch are skipped but
			// left in the pool.
			if (!lot.key.equals(itemKey) || now - lot.at > LOT_MS || lot.at < epochStart) continue;
			int grab = Math.min(lot.units, need);
			var part = new FlipData.Lot();
			part.key = lot.key;
			part.name = lot.name;
			part.itemId = lot.itemId;
			part.units = grab;
			part.unitCost = lot.unitCost;
			part.at = lot.at;
			part.via = lot.via;
			part.step = lot.step;
			// The part's uses are scaled before the lot's, and both before lot.units drops, so
			// both fractions use the original count. For example, a 4-unit lot with an 8-coin use,
			// taking 1, gives the part 2 coins and leaves 6 on the lot.
			part.made = scaled(lot.made, (double) grab / lot.units);
			taken.add(part);
			lot.made = scaled(lot.made, (double) (lot.units - grab) / lot.units);
			lot.units -= grab;
			need -= grab;
			// Emptied lots leave through the iterator, so the scan is not disturbed.
			if (lot.units <= 0) it.remove();
		}
		return taken;
	}

	private static List<FlipData.Use> scaled(List<FlipData.Use> uses, double fraction) {
		var scaled = new ArrayList<FlipData.Use>(uses.size());
		for (var use : uses) {
			scaled.add(use(use.name, use.amount * fraction, use.coins * fraction, use.kind));
		}
		return scaled;
	}

	/** Draw pooled units into `flip` (cost, units, events), oldest lots first. */
	private static int takeFromPool(FlipData.Profile profile, FlipData.Flip flip, int wanted, long now) {
		int funded = 0;
		for (var lot : takeLots(profile, flip.key, wanted, now)) {
			flip.units += lot.units;
			flip.held += lot.units;
			flip.cost += lot.units * lot.unitCost;
			if (flip.itemId.isEmpty()) flip.itemId = lot.itemId;
			// The flip's start moves back to its earliest drawn purchase.
			flip.started = Math.min(flip.started, lot.at);
			// Crafted lots carry a step and log as "made"; the coins are negative as a cost.
			event(flip, lot.at, lot.step.isEmpty() ? "buy" : "made", lot.units, -lot.units * lot.unitCost, lot.via);
			for (var use : lot.made) addUse(flip, use);
			funded += lot.units;
		}
		return funded;
	}

	private static void addUse(FlipData.Flip flip, FlipData.Use use) {
		flip.used.add(use);
		while (flip.used.size() > MAX_EVENTS) flip.used.removeFirst();
	}

	static FlipData.Use use(String name, double amount, double coins, String kind) {
		var use = new FlipData.Use();
		use.name = name;
		use.amount = amount;
		use.coins = coins;
		use.kind = kind;
		return use;
	}

	/* --- auctions ---------------------------------------------------- */

	/** Records a bid, replacing any earlier bid on the same item. */
	public static void bidPlaced(FlipData.Profile profile, String rawName, String itemId, double amount, long at) {
		// The negated comparison also rejects a NaN amount.
		if (!(amount > 0)) return;
		prune(profile, at);
		String itemKey = key(rawName);
		// Only one bid per item is kept.
		profile.bids.removeIf(bid -> bid.key.equals(itemKey));
		var bid = new FlipData.Bid();
		bid.key = itemKey;
		bid.name = cleanName(rawName);
		bid.itemId = itemId == null ? "" : itemId;
		bid.amount = amount;
		bid.at = at;
		profile.bids.add(bid);
		while (profile.bids.size() > MAX_BIDS) profile.bids.removeFirst();
	}

	/**
	 * Forgets the bid on this item.
	 */
	public static void outbid(FlipData.Profile profile, String rawName) {
		String itemKey = key(rawName);
		profile.bids.removeIf(bid -> bid.key.equals(itemKey));
	}

	/** Remembers a BIN purchase so its later claim is not booked as a bid. */
	public static void binBought(FlipData.Profile profile, String rawName, long at) {
		var claim = new FlipData.Claim();
		claim.key = key(rawName);
		claim.at = at;
		profile.binClaims.add(claim);
		while (profile.binClaims.size() > MAX_BIDS) profile.binClaims.removeFirst();
	}

	/**
	 * Pools a claimed auction at the amount bid on it and returns that amount; returns -1 for a BIN
	 * claim or when no bid is known.
	 */
	public static double auctionClaimed(FlipData.Profile profile, String rawName, int amount, long at) {
		prune(profile, at);
		String itemKey = key(rawName);
		// A remembered BIN purchase is consumed first, so that claim is never booked against a
		// bid.
		for (var it = profile.binClaims.iterator(); it.hasNext(); ) {
			if (it.next().key.equals(itemKey)) {
				it.remove();
				return -1;
			}
		}
		FlipData.Bid winner = null;
		// At most one bid per key exists, because bidPlaced replaces any earlier bid.
		for (var bid : profile.bids) if (bid.key.equals(itemKey)) winner = bid;
		if (winner == null || amount <= 0) return -1;
		profile.bids.remove(winner);
		// The claim's amount becomes the units, and the bid becomes their total cost.
		bought(profile, rawName, winner.itemId, amount, winner.amount, AUCTION, at);
		return winner.amount;
	}

	/**
	 * Remembers a recipe seen for an item so later listings or sales can build it from pooled
	 * materials. An explicit interest is not replaced by a non-explicit one and keeps its time.
	 */
	public static void interest(FlipData.Profile profile, String rawName,
			String itemId, String source, int outputCount, List<FlipData.Need> needs, double luckyTavernCost,
			boolean explicit, long at) {
		if (needs.isEmpty()) return;
		String itemKey = key(rawName);
		// Stale recipes are dropped before looking for the one to replace.
		profile.interests.removeIf(interest -> at - interest.at > INTEREST_MS);
		long linkedAt = at;
		for (var it = profile.interests.iterator(); it.hasNext(); ) {
			var interest = it.next();
			if (!interest.key.equals(itemKey)) continue;
			// An explicit recipe is never replaced by a non-explicit one. When an explicit one is
			// replaced, its original time is kept.
			if (interest.explicit && !explicit) return;
			if (interest.explicit) linkedAt = interest.at;
			it.remove();
		}
		var interest = new FlipData.Interest();
		interest.explicit = explicit;
		interest.key = itemKey;
		interest.name = cleanName(rawName);
		interest.itemId = itemId == null ? "" : itemId;
		interest.source = source;
		// At least 1, so the set count in fromInterest never divides by zero.
		interest.outputs = Math.max(1, outputCount);
		interest.needs = new ArrayList<>(needs);
		interest.coins = Math.max(0, luckyTavernCost);
		interest.at = linkedAt;
		profile.interests.add(interest);
		while (profile.interests.size() > MAX_INTERESTS) profile.interests.removeFirst();
	}

	/**
	 * The newest recipe for this key that is still within INTEREST_MS, or null.
	 */
	public static FlipData.@Nullable Interest interestOf(
			FlipData.Profile profile, String itemKey, long at) {
		// Newest first, so a re-remembered recipe wins.
		for (int i = profile.interests.size() - 1; i >= 0; --i) {
			var interest = profile.interests.get(i);
			if (interest.key.equals(itemKey) && at - interest.at <= INTEREST_MS) return interest;
		}
		return null;
	}

	public static FlipData.Need need(String rawName, double amount) {
		var need = new FlipData.Need();
		need.key = key(rawName);
		need.name = cleanName(rawName);
		need.amount = amount;
		return need;
	}

	/**
	 * Builds up to `sets` sets of an item from pooled materials not older than epochStart, as many as
	 * the pool allows, and pools the result at the materials' cost plus feeEach per set. Returns null
	 * when nothing can be made.
	 */
	public static FlipData.@Nullable Lot made(FlipData.Profile profile, String rawName, String itemId,
			int sets, int outputsPerSet, List<FlipData.Need> needs, double feeEach,
			String method, long epochStart, long at) {
		if (sets <= 0 || outputsPerSet <= 0 || needs.isEmpty()) return null;
		prune(profile, at);
		int affordable = sets;
		for (var need : needs) {
			if (!(need.amount > 0)) return null;
			// The small epsilon lets a ratio that should be whole, but which division lands just
			// below, still floor to that whole number.
			affordable = Math.min(affordable, (int) Math.floor(
					(poolUnits(profile, need.key, at, epochStart) + 1e-9) / need.amount));
		}
		if (affordable <= 0) return null;
		var made = new ArrayList<FlipData.Use>();
		double cost = 0;
		for (var need : needs) {
			// Rounded, because a fractional need times the set count may not be whole.
			int wanted = (int) Math.round(need.amount * affordable);
			double funded = 0;
			for (var lot : takeLots(profile, need.key, wanted, at, epochStart)) {
				funded += lot.units * lot.unitCost;
			}
			made.add(use(need.name, wanted, funded, "material"));
			cost += funded;
		}
		if (feeEach > 0) {
			made.add(use(method, 0, feeEach * affordable, "coins"));
			cost += feeEach * affordable;
		}
		var lot = new FlipData.Lot();
		lot.key = key(rawName);
		lot.name = cleanName(rawName);
		lot.itemId = itemId == null ? "" : itemId;
		// The whole cost is spread over every output. For example, 2 sets of 3 outputs costing 600
		// give 6 units at 100 each.
		lot.units = affordable * outputsPerSet;
		lot.unitCost = cost / lot.units;
		lot.at = at;
		lot.via = method;
		lot.step = method;
		lot.made = made;
		profile.pool.add(lot);
		return lot;
	}

	/**
	 * Only explicit recipes are built on demand. Returns the units made, or 0.
	 */
	private static int fromInterest(FlipData.Profile profile, String itemKey, int amount, long at) {
		var interest = interestOf(profile, itemKey, at);
		if (interest == null || !interest.explicit || amount <= 0) return 0;
		// Ceiling division: 5 wanted at 4 outputs per set needs 2 sets.
		int sets = (amount + interest.outputs - 1) / interest.outputs;
		var lot = made(profile, interest.name, interest.itemId, sets, interest.outputs,
				interest.needs, interest.coins, interest.source, interest.at - INTEREST_LEAD_MS, at);
		return lot == null ? 0 : lot.units;
	}

	/**
	 * Returns the open flip or the pool lot holding the one unit of this item, or null.
	 */
	private static @Nullable Object single(FlipData.Profile profile, String itemKey, long now) {
		var flip = openFlip(profile, itemKey);
		// Exactly one unit must exist across the open flip and the pool. Otherwise it is unclear
		// which unit an upgrade belongs to, and nothing is charged.
		if ((flip == null ? 0 : flip.held) + poolUnits(profile, itemKey, now) != 1) return null;
		if (flip != null && flip.held == 1) {
			// A flip only counts if it has carried just this one unit and has nothing listed.
			return flip.units == 1 && flip.listings.isEmpty() ? flip : null;
		}
		for (var lot : profile.pool) {
			if (lot.key.equals(itemKey) && now - lot.at <= LOT_MS && lot.units == 1) return lot;
		}
		return null;
	}

	/**
	 * Charges a use to a flip, logging an "upgrade" event, or folds it into a pooled lot's unit
	 * cost.
	 */
	private static void addCost(Object owner, FlipData.Use use, long at) {
		if (owner instanceof FlipData.Flip flip) {
			flip.cost += use.coins;
			flip.lastActivity = at;
			addUse(flip, use);
			event(flip, at, "upgrade", (int) Math.round(use.amount), -use.coins, use.name);
		} else if (owner instanceof FlipData.Lot lot) {
			// The coins are spread into each unit's cost.
			lot.unitCost += use.coins / lot.units;
			lot.made.add(use);
		}
	}

	/** Charges one pooled upgrade item to the single held unit of the target. */
	public static boolean applied(
			FlipData.Profile profile, String rawTarget, String rawUpgrade, long at) {
		var owner = single(profile, key(rawTarget), at);
		if (owner == null) return false;
		var taken = takeLots(profile, key(rawUpgrade), 1, at);
		if (taken.isEmpty()) return false;
		addCost(owner, use(cleanName(rawUpgrade), 1, taken.getFirst().unitCost, "upgrade"), at);
		return true;
	}

	/**
	 * Renames the single held unit to its reforged name and charges the reforge fee and, if given,
	 * one pooled reforge stone.
	 */
	public static boolean reforged(FlipData.Profile profile, String rawSource, String rawResult,
			double observedFee, @Nullable String rawStone, long at) {
		var owner = single(profile, key(rawSource), at);
		if (owner == null) return false;
		String destination = key(rawResult);
		if (owner instanceof FlipData.Flip flip) {
			flip.key = destination;
			flip.name = cleanName(rawResult);
		} else if (owner instanceof FlipData.Lot lot) {
			lot.key = destination;
			lot.name = cleanName(rawResult);
		}
		if (observedFee > 0) addCost(owner, use("Reforge", 0, observedFee, "coins"), at);
		if (rawStone != null) {
			var taken = takeLots(profile, key(rawStone), 1, at);
			if (!taken.isEmpty()) {
				addCost(owner, use(cleanName(rawStone), 1, taken.getFirst().unitCost, "upgrade"), at);
			}
		}
		return true;
	}

	/**
	 * Charges a Kat upgrade to the single held unit matching this name, with or without a level
	 * prefix. Inputs are taken from the pool; missing ones are priced with priceOf, or recorded as
	 * unpriced when no price is known.
	 */
	public static boolean katUpgrade(FlipData.Profile profile, String rawKat, List<FlipData.Need> inputs,
			double feeEach, ToDoubleFunction<FlipData.Need> priceOf, long at) {
		String expected = key(rawKat);
		// Keys are lower-cased, so the level prefix is matched as "[lvl n] ".
		Pattern levelled = Pattern.compile("^\\[lvl \\d+] " + Pattern.quote(expected) + "$");
		var owners = new LinkedHashSet<String>();
		for (var lot : profile.pool) {
			if (at - lot.at <= LOT_MS && (lot.key.equals(expected) || levelled.matcher(lot.key).matches())) {
				owners.add(lot.key);
			}
		}
		for (var flip : profile.flips) {
			if (flip.open() && flip.held > 0 && (flip.key.equals(expected) || levelled.matcher(flip.key).matches())) {
				owners.add(flip.key);
			}
		}
		// Both the plain and the levelled names must resolve to one item key. Two different keys
		// would be ambiguous, so nothing is charged.
		if (owners.size() != 1) return false;
		var owner = single(profile, owners.iterator().next(), at);
		if (owner == null) return false;
		if (feeEach > 0) addCost(owner, use("Kat", 0, feeEach, "coins"), at);
		for (var need : inputs) {
			int wanted = (int) Math.round(need.amount);
			int funded = 0;
			double cost = 0;
			for (var lot : takeLots(profile, need.key, wanted, at)) {
				funded += lot.units;
				cost += lot.units * lot.unitCost;
			}
			if (funded > 0) addCost(owner, use(need.name, funded, cost, "upgrade"), at);
			int deficit = wanted - funded;
			// The price is looked up only when something is missing.
			double price = deficit > 0 ? priceOf.applyAsDouble(need) : -1;
			if (deficit > 0) {
				// An unknown price is recorded with 0 coins so the input is still listed.
				addCost(owner, use(need.name, deficit, price >= 0 ? deficit * price : 0,
						price >= 0 ? "owned" : "unpriced"), at);
			}
		}
		return true;
	}

	/**
	 * Records a buy order; an empty amount or non-positive cost is ignored.
	 */
	public static void buyOrderSetup(FlipData.Profile profile, String rawName, int amount, double totalCost, long at) {
		if (amount <= 0 || !(totalCost > 0)) return;
		prune(profile, at);
		var order = new FlipData.Order();
		order.key = key(rawName);
		order.name = cleanName(rawName);
		order.amount = amount;
		order.left = amount;
		// Unit price rounded to one decimal.
		order.unitPrice = Math.round(totalCost / amount * 10.0) / 10.0;
		order.at = at;
		profile.orders.add(order);
	}

	/**
	 * Pools claimed buy-order units at the matching order's unit price, or at the reported price when
	 * no order matches, and returns the total cost.
	 */
	public static double buyOrderClaimed(FlipData.Profile profile, String rawName,
			String itemId, int claimed, double reportedEach, long at) {
		var order = matchOrder(profile, key(rawName), reportedEach);
		double unitPrice = order == null ? reportedEach : order.unitPrice;
		if (order != null) {
			// The order shrinks by the claimed units and is dropped once used up.
			order.left -= claimed;
			if (order.left <= 0) profile.orders.remove(order);
		}
		double cost = unitPrice * claimed;
		bought(profile, rawName, itemId, claimed, cost, BAZAAR, at);
		return cost;
	}

	private static FlipData.@Nullable Order matchOrder(
			FlipData.Profile profile, String itemKey, double reportedEach) {
		FlipData.Order matched = null;
		double bestDelta = Double.MAX_VALUE;
		for (var order : profile.orders) {
			if (!order.key.equals(itemKey) || order.left <= 0) continue;
			double delta = Math.abs(order.unitPrice - reportedEach);
			if (delta < bestDelta) {
				matched = order;
				bestDelta = delta;
			}
		}
		if (matched == null) return null;
		// The tolerance is the larger of 0.15 coins and 0.6% of the reported price; a reported 100
		// allows 0.6.
		double tolerance = Math.max(0.15, reportedEach * 0.006);
		return bestDelta <= tolerance ? matched : null;
	}

	/** Removes the first order whose remaining value matches the refund. */
	public static void buyOrderCancelled(FlipData.Profile profile, double totalRefund) {
		for (var order : profile.orders) {
			// The match allows one unit price plus one coin of slack.
			if (Math.abs(order.left * order.unitPrice - totalRefund) <= order.unitPrice + 1) {
				profile.orders.remove(order);
				return;
			}
		}
	}

	/**
	 * A buy order flipped straight into a sell offer: the units are bought at the order's price and
	 * listed on the Bazaar, expecting the order cost plus the given amount back.
	 */
	public static FlipData.@Nullable Flip orderFlipped(FlipData.Profile profile, String rawName,
			String itemId, int amount, double maxOfferTax, long at) {
		String itemKey = key(rawName);
		FlipData.Order order = null;
		for (var candidate : profile.orders) {
			if (!candidate.key.equals(itemKey) || candidate.left <= 0) continue;
			// An order with enough units left is preferred; otherwise the first matching order is
			// used.
			if (order == null
					|| (candidate.left >= amount && order.left < amount)) order = candidate;
		}
		if (order == null || amount <= 0) return null;
		double cost = order.unitPrice * amount;
		order.left -= amount;
		if (order.left <= 0) profile.orders.remove(order);
		bought(profile, rawName, itemId, amount, cost, BAZAAR, at);
		// Listed with no known net price, no price and no fee; the expectation is set below.
		var flip = listed(profile, rawName, itemId, amount, -1, -1, 0, false, BAZAAR, at);
		if (flip == null || flip.listings.isEmpty()) return flip;

		// Per-unit expectation is the order cost plus the offer tax, spread over the units: 1000
		// plus 20 over 10 units gives 102.
		flip.listings.getLast().expectedEach = (cost + maxOfferTax) / amount;
		return flip;
	}

	/**
	 * Lists units of an item, funded from the flip's held units and the pool (or a remembered recipe).
	 * The fee is split over the tracked share; netEach below 0 means the net per unit is not known.
	 */
	public static FlipData.@Nullable Flip listed(FlipData.Profile profile, String rawName,
			String itemId, int amount, double netEach, double price, double fee,
			boolean fromQuote, String method, long at) {
		if (amount <= 0) return null;
		String itemKey = key(rawName);
		var flip = openFlip(profile, itemKey);
		// A recipe is tried only when no units are held or pooled at all.
		int held = (flip == null ? 0 : flip.held) + poolUnits(profile, itemKey, at);
		if (held <= 0) held = fromInterest(profile, itemKey, amount, at);
		if (held <= 0) return null;
		if (flip == null) flip = newFlip(profile, itemKey, rawName, itemId, at);
		if (flip.itemId.isEmpty() && itemId != null) flip.itemId = itemId;

		// Java evaluates the left Math.min before takeFromPool runs, so it sees only the units
		// already held; takeFromPool then adds the pooled units to held, and the subtraction below
		// removes both parts. For example, with 3 held and 5 wanted, 3 come from held and up to 2
		// from the pool.
		int funded = Math.min(flip.held, amount) + takeFromPool(profile, flip, amount - Math.min(flip.held, amount), at);
		flip.held -= funded;

		var listing = new FlipData.Listing();
		listing.via = method;
		listing.total = amount;
		listing.totalLeft = amount;
		listing.tracked = funded;
		listing.trackedLeft = funded;
		listing.netEach = netEach;
		listing.price = price;
		// The fee is charged only for the tracked share. A fee of 100 on 10 units with 4 funded
		// gives 40.
		listing.fee = Math.max(0, fee) * funded / amount;
		listing.feeEstimated = fromQuote;
		listing.at = at;
		if (AUCTION.equals(method) && price > 0) {
			// Expected proceeds per unit, after the claim tax.
			listing.expectedEach = (price - claimTax(price)) / amount;
		}
		flip.listings.add(listing);
		flip.fees += listing.fee;
		flip.via = method;
		flip.lastActivity = at;

		// The list event is worth the price share if known, else the net total, else 0.
		event(flip, at, "list", funded, price > 0 ? price * funded / amount : netEach > 0 ? netEach * funded : 0, method);
		if (listing.fee > 0) event(flip, at, "fee", funded, -listing.fee, method);
		return flip;
	}

	/** Sets a listing's price and fee and updates its list and fee events to match. */
	public static void setListingPrice(
			FlipData.Flip flip, FlipData.Listing listing, double price, double fee, boolean feeEstimated) {
		// The old fee comes off first so flip.fees stays the sum of its listings' fees.
		flip.fees -= listing.fee;
		listing.price = price;
		listing.fee = Math.max(0, fee) * listing.tracked / Math.max(1, listing.total);
		listing.feeEstimated = feeEstimated;
		listing.expectedEach = listing.price > 0
				? (listing.price - claimTax(listing.price)) / Math.max(1, listing.total)
				: -1;
		flip.fees += listing.fee;
		// The listing's events share its timestamp.
		for (int i = flip.events.size() - 1; i >= 0; --i) {
			var event = flip.events.get(i);
			if (event.at == listing.at && event.kind.equals("list")) {
				event.coins = listing.price * listing.tracked / Math.max(1, listing.total);
			}
			if (event.at == listing.at && event.kind.equals("fee")) event.coins = -listing.fee;
		}
		// A listing that had no fee gets its fee event now.
		if (listing.fee > 0 && flip.events.stream().noneMatch(
				e -> e.at == listing.at && e.kind.equals("fee"))) {
			event(flip, listing.at, "fee", listing.tracked, -listing.fee, listing.via);
		}
	}

	/** Instant sale: the carried units leave now, costs apportioned by the share that were carried. */
	public static FlipData.@Nullable Flip soldNow(FlipData.Profile profile, String rawName,
			String itemId, int amount, double gross, double tax, String method, long at) {
		if (amount <= 0) return null;
		String itemKey = key(rawName);
		var flip = openFlip(profile, itemKey);
		int held = (flip == null ? 0 : flip.held) + poolUnits(profile, itemKey, at);
		if (held <= 0) held = fromInterest(profile, itemKey, amount, at);
		if (held <= 0) return null;
		if (flip == null) flip = newFlip(profile, itemKey, rawName, itemId, at);
		int funded = Math.min(flip.held, amount) + takeFromPool(profile, flip, amount - Math.min(flip.held, amount), at);
		// The tracked fraction of the sale; 3 of 4 units carried gives 0.75.
		double share = (double) funded / amount;

		flip.held -= funded;
		flip.sold += funded;
		flip.earned += gross * share;
		flip.taxes += tax * share;
		flip.via = method;
		flip.lastActivity = at;
		event(flip, at, "sell", funded, gross * share, method);
		finishIfDone(flip, at);
		return flip;
	}

	/** Marks a Bazaar offer of this item as filled, preferring the first one with the given amount left. */
	public static void offerFilled(FlipData.Profile profile, String rawName, int total) {
		var flip = openFlip(profile, key(rawName));
		if (flip == null) return;

		FlipData.Listing target = null;
		for (var listing : flip.listings) {
			if (!BAZAAR.equals(listing.via) || listing.state.equals("filled")) continue;
			// A listing whose remaining amount equals the filled total wins over the first
			// unfilled one.
			if (target == null || listing.totalLeft == total && target.totalLeft != total) target = listing;
		}
		if (target != null) target.state = "filled";
	}

	/**
	 * Books claimed coins from Bazaar sell offers, oldest first. Listings without a known net price
	 * are valued at priceEach less taxRate.
	 */
	public static FlipData.@Nullable Flip offerClaimed(FlipData.Profile profile, String rawName,
			int total, double priceEach, double taxRate, long at) {
		var flip = openFlip(profile, key(rawName));
		if (flip == null || total <= 0) return null;

		int remaining = total;
		int tracked = 0;
		double gross = 0;
		double tax = 0;
		var it = flip.listings.iterator();
		while (it.hasNext() && remaining > 0) {
			var listing = it.next();
			if (!BAZAAR.equals(listing.via)) continue;

			int consumed = Math.min(remaining, listing.totalLeft);
			// A fully consumed listing hands over all remaining tracked units, so rounding leaves
			// nothing behind. Otherwise the tracked share is proportional: 5 of 10 left with 4
			// tracked gives 2.
			int units = consumed >= listing.totalLeft
					? listing.trackedLeft
					: (int) Math.round((double) consumed * listing.trackedLeft / listing.totalLeft);
			units = Math.clamp(units, 0, listing.trackedLeft);
			// A negative netEach marks the net price as unknown.
			double each = listing.netEach >= 0 ? listing.netEach : priceEach * (1 - taxRate);
			gross += each * units;
			// `each` is already net of tax, so the tax is recovered from it. At a rate of 0.02, a
			// net of 98 gives 98 * 0.02 / 0.98 = 2. A rate of 1 or more books no tax rather than
			// dividing by zero.
			tax += units * (taxRate < 1 ? each * taxRate / (1 - taxRate) : 0);
			listing.totalLeft -= consumed;
			listing.trackedLeft -= units;
			remaining -= consumed;
			tracked += units;
			if (listing.totalLeft <= 0) it.remove();
		}
		// Nothing was consumed, so nothing is booked.
		if (remaining == total) return null;

		flip.sold += tracked;
		flip.earned += gross;
		flip.taxes += tax;
		flip.lastActivity = at;
		event(flip, at, "sell", tracked, gross, BAZAAR);
		finishIfDone(flip, at);
		return flip;
	}

	/**
	 * Returns cancelled units of a Bazaar offer to the held count, preferring the last offer with the
	 * given amount left, else the last offer.
	 */
	public static FlipData.@Nullable Flip offerCancelled(FlipData.Profile profile, String rawName,
			int total, long at) {
		var flip = openFlip(profile, key(rawName));
		if (flip == null) return null;

		FlipData.Listing target = null;
		for (var listing : flip.listings) {
			if (!BAZAAR.equals(listing.via)) continue;
			// Once a listing matching the total is chosen, later non-matching listings do not
			// displace it. Without a match, the last listing is used.
			if (target != null && listing.totalLeft != total && target.totalLeft == total) continue;
			target = listing;
		}
		if (target == null) return null;

		int consumed = Math.min(total, target.totalLeft);
		int held = consumed >= target.totalLeft
				? target.trackedLeft
				: (int) Math.round((double) consumed * target.trackedLeft / target.totalLeft);
		target.totalLeft -= consumed;
		target.trackedLeft -= held;
		if (target.totalLeft <= 0) flip.listings.remove(target);

		flip.held += held;
		flip.lastActivity = at;

		event(flip, at, "cancel", held, 0, BAZAAR);
		return flip;
	}

	/** Marks the first active auction listing at this price (or without a price) as sold. */
	public static FlipData.@Nullable Flip auctionSold(FlipData.Profile profile, String rawName, double sellPrice) {
		var flip = openFlip(profile, key(rawName));
		if (flip == null) return null;
		for (var listing : flip.listings) {
			if (AUCTION.equals(listing.via) && listing.state.equals("active")
					&& (listing.price < 0 || Math.abs(listing.price - sellPrice) < 1)) {
				listing.state = "sold";
				if (listing.price < 0) listing.price = sellPrice;
				return flip;
			}
		}
		return null;
	}

	/** Books coins collected from an auction; only the listing's tracked share counts toward the flip. */
	public static FlipData.@Nullable Flip auctionCollected(
			FlipData.Profile profile, String rawName, double receiptMoney, long at) {
		var flip = openFlip(profile, key(rawName));
		if (flip == null) return null;
		FlipData.Listing entry = null;
		for (var listing : flip.listings) {
			if (!AUCTION.equals(listing.via)) continue;
			// The first sold listing is preferred; failing that, the first auction listing.
			if (listing.state.equals("sold")) {
				entry = listing;
				break;
			}
			if (entry == null) entry = listing;
		}
		if (entry == null) return null;
		// A listing with a total of 0 counts as fully tracked.
		double share = entry.total > 0 ? (double) entry.tracked / entry.total : 1.0;
		flip.listings.remove(entry);
		flip.sold += entry.trackedLeft;
		flip.earned += receiptMoney * share;
		// The gap between the listed price and what was received is booked as tax, for the tracked
		// share.
		if (entry.price > receiptMoney) flip.taxes += (entry.price - receiptMoney) * share;
		flip.via = AUCTION;
		flip.lastActivity = at;
		event(flip, at, "sell", entry.trackedLeft, receiptMoney * share, AUCTION);
		finishIfDone(flip, at);
		return flip;
	}

	/**
	 * An unsold auction came back, cancelled or expired; its tracked units are held again. An expiry
	 * takes the first unsold listing, a cancellation the last.
	 */
	public static FlipData.@Nullable Flip auctionBack(
			FlipData.Profile profile, String rawName, boolean expired, long at) {
		var flip = openFlip(profile, key(rawName));
		if (flip == null) return null;
		FlipData.Listing entry = null;
		for (var listing : flip.listings) {
			if (!AUCTION.equals(listing.via) || listing.state.equals("sold")) continue;
			// An expiry stops at the first unsold listing; a cancellation keeps overwriting and
			// ends on the last.
			if (entry == null || !expired) entry = listing;
			if (expired) break;
		}
		if (entry == null) return null;
		flip.listings.remove(entry);
		flip.held += entry.trackedLeft;
		flip.lastActivity = at;
		event(flip, at, expired ? "expire" : "cancel", entry.trackedLeft, 0, AUCTION);
		return flip;
	}

	/* --- flip lifecycle ---------------------------------------------- */

	/** The newest open flip for this item, if any. */
	public static FlipData.@Nullable Flip openFlip(FlipData.Profile profile, String cleanKey) {
		// Newest first: several flips can share an item key once earlier ones finished.
		for (int i = profile.flips.size() - 1; i >= 0; --i) {
			var flip = profile.flips.get(i);
			if (flip.open() && flip.key.equals(cleanKey)) return flip;
		}
		return null;
	}

	private static FlipData.Flip newFlip(FlipData.Profile profile, String cleanKey, String rawName, String itemId,
			long started) {
		var flip = new FlipData.Flip();
		// The counter is static, shared by every profile, and masked to 16 bits, so distinct ids
		// also depend on the start time.
		flip.id = Long.toString(started, 36) + "-" + Integer.toString(++counter & 0xffff, 36);
		flip.key = cleanKey;
		flip.name = cleanName(rawName);
		flip.itemId = itemId == null ? "" : itemId;
		flip.started = started;
		flip.lastActivity = started;
		profile.flips.add(flip);
		// Trimming runs after the add, and trim only removes flips that are not open.
		trim(profile);
		return flip;
	}

	private static int counter;

	/** Close the flip when nothing it bought is still held and nothing is still listed. */
	static boolean finishIfDone(FlipData.Flip flip, long at) {
		// Closes on its own once no units are held and no listings remain; unlike finish, this
		// does not set done or count anything as dropped.
		if (!flip.open() || flip.held > 0 || !flip.listings.isEmpty()) return false;
		flip.finished = at;
		return true;
	}

	/** Closes an open flip, counting its held and listed units as dropped. */
	public static void finish(FlipData.Flip flip, long at) {
		if (!flip.open()) return;
		// Whatever is still held or listed is recorded as dropped.
		flip.dropped = flip.held + flip.listedUnits();
		flip.held = 0;
		flip.listings.clear();
		flip.finished = at;
		flip.done = true;
		event(flip, at, "done", flip.dropped, 0, "");
	}

	/**
	 * Removes the flip with this id; returns whether any was removed.
	 */
	public static boolean remove(FlipData.Profile profile, String id) {
		return profile.flips.removeIf(f -> f.id.equals(id));
	}

	private static void event(FlipData.Flip flip, long at, String kind, int units, double coins, String via) {
		var event = new FlipData.Event();
		event.at = at;
		event.kind = kind;
		event.amount = units;
		event.coins = coins;
		event.via = via == null ? "" : via;
		flip.events.add(event);
		while (flip.events.size() > MAX_EVENTS) flip.events.removeFirst();
	}

	static void prune(FlipData.Profile profile, long now) {
		// Lots and orders that are used up or too old go; bids, BIN claims and recipes expire by
		// age.
		profile.pool.removeIf(lot -> lot.units <= 0 || now - lot.at > LOT_MS);
		profile.orders.removeIf(order -> order.left <= 0 || now - order.at > ORDER_MS);
		profile.bids.removeIf(bid -> now - bid.at > LOT_MS);
		profile.binClaims.removeIf(claim -> now - claim.at > LOT_MS);
		profile.interests.removeIf(interest -> now - interest.at > INTEREST_MS);
	}

	private static void trim(FlipData.Profile profile) {
		var it = profile.flips.iterator();
		while (it.hasNext() && profile.flips.size() > MAX_FLIPS) if (!it.next().open()) it.remove();
	}

	/* --- arithmetic, shared by every surface ------------------------- */

	/** What the carried units cost each; 0 while nothing was bought. */
	public static double costEach(FlipData.Flip flip) {
		// Guards the division while no units have been bought.
		return flip.units > 0 ? flip.cost / flip.units : 0;
	}

	/** Money in hand: earnings minus the cost of the sold units, minus the fees paid. */
	public static double realized(FlipData.Flip flip) {
		// Only the sold units' share of the cost counts against earnings.
		return flip.earned - costEach(flip) * flip.sold - flip.fees;
	}

	/**
	 * Expected profit of a flip: realized plus listed and held units at their known or expected price.
	 * `approximate` is set when the fallback market price had to be used; a negative fallback price
	 * leaves those units out.
	 */
	public record Expectation(double profit, boolean approximate) {
	}

	public static Expectation expected(
			FlipData.Flip flip, ToDoubleFunction<String> approximateUnitPrice) {
		double each = costEach(flip);
		double profit = realized(flip);
		// A closed flip has nothing left to estimate.
		if (!flip.open()) return new Expectation(profit, false);
		boolean approximate = false;
		// Fallback price, looked up at most once.
		double fallback = Double.NaN;
		for (var listing : flip.listings) {
			// The net price is preferred, then the expected price, then the fallback.
			double price = listing.netEach >= 0 ? listing.netEach : listing.expectedEach;
			if (price < 0) {
				if (Double.isNaN(fallback)) fallback = approximateUnitPrice.applyAsDouble(flip.itemId);
				price = fallback;
				approximate = true;
			}
			// A negative price leaves these units out.
			if (price >= 0) profit += listing.trackedLeft * (price - each);
		}
		if (flip.held > 0) {
			if (Double.isNaN(fallback)) fallback = approximateUnitPrice.applyAsDouble(flip.itemId);
			approximate = true;
			// Held units always use the fallback and always make the result approximate, even when
			// a negative fallback leaves them out.
			if (fallback >= 0) profit += flip.held * (fallback - each);
		}
		return new Expectation(profit, approximate);
	}

	/** Totals over the flips started since a cutoff. */
	public record Summary(int flips, int done, int active, double profit, double expected, boolean approximate, double spent) {
	}

	public static Summary summary(
			List<FlipData.Flip> flips, long cutoff, ToDoubleFunction<String> approximateUnitPrice) {
		int count = 0;
		int done = 0;
		int active = 0;
		double profit = 0;
		double expected = 0;
		double spent = 0;
		boolean approximate = false;
		for (FlipData.Flip flip : flips) {
			// Flips are selected by their start time.
			if (flip.started < cutoff) continue;
			++count;
			if (flip.open()) ++active;
			else ++done;
			profit += realized(flip);
			Expectation expectation = expected(flip, approximateUnitPrice);
			expected += expectation.profit();
			approximate |= expectation.approximate();
			spent += flip.cost;
		}
		return new Summary(count, done, active, profit, expected, approximate, spent);
	}

	/** Auction listing fee estimate: 1% below 10m, 2% below 100m, then 2.5%. */
	public static double listingFeeEstimate(double startingBid) {
		if (!(startingBid > 0)) return 0;
		// For example, a 5m starting bid costs 50k, 50m costs 1m, and 200m costs 5m.
		return startingBid * (startingBid < 10_000_000 ? 0.01 : startingBid < 100_000_000 ? 0.02 : 0.025);
	}

	/** Tax on claiming a sold auction above 1m: 1% of the price, capped at the part above 1m. */
	public static double claimTax(double sold) {
		// For example, 1.5m gives min(15k, 500k) = 15k, and 1,005,000 gives min(10,050, 5,000) =
		// 5,000.
		return sold > 1_000_000 ? Math.min(0.01 * sold, sold - 1_000_000) : 0;
	}
}
