/*
 * Keeps a per-profile list of the player's BIN listings that were priced at or under the cached
 * lowest BIN, and posts a chat alert once that lowest BIN falls below a listing's unit price. The
 * init method wires four inputs: a Create BIN Auction screen tick that stores a pending offer,
 * chat lines that add or remove watches, Manage Auctions inventory views that rebuild the list,
 * and price-cache updates that run check. The pending offer and its timestamp pass from the screen
 * hook to the next "created a BIN auction" line, which uses them up. The list lives in profile
 * storage unless a test list is set, and each change to it is followed by markDirty.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Watches the player's own BIN listings and sends a chat alert when the lowest BIN drops below one of
 * them. Lowest BIN prices are only requested from {@link PriceService} while there are watches.
 *
 * <p>A listing is only tracked if its per-unit price is not above the current lowest BIN. The price
 * and stack size come from the Create BIN Auction screen (via {@link MarketGuard#offer}) when it was
 * seen shortly before, otherwise the item id is looked up by name. The "Manage Auctions" page
 * reconciles the list by item id and price. Watches are removed when the auction is cancelled,
 * claimed, collected or bought, and dropped after 15 days.
 */
public final class LowestBinWatch {
	/**
	 * Checked against each container screen's title right after it is initialised; only a match
	 * gets the per-tick offer reader.
	 */
	private static final Pattern CREATE_TITLE = Pattern.compile("^Create BIN Auction$");
	/**
	 * Allows an optional bracketed rank before the name; the coins group holds digits and commas,
	 * which are stripped before parsing, so "1,250,000" becomes 1250000.0.
	 */
	private static final Pattern CREATED = Pattern.compile(
			"^(?:\\[[^]]+] )?(?<player>\\S+) created a BIN auction for (?<item>.+) at (?<coins>[\\d,]+) coins!$");
	private static final Pattern CANCELLED = Pattern.compile(
			"^(?:\\[[^]]+] )?(?<player>\\S+) cancelled an auction for (?<item>.+)!$");
	/**
	 * Covers both ending messages: exactly one of the expired or sold groups is set, and onChat
	 * uses whichever is non-null.
	 */
	private static final Pattern ENDED_CHAT = Pattern.compile(
			"^(?:You claimed (?<expired>.+) back from your expired auction!.*"
					+ "|You collected [\\d,]+ coins from selling (?<sold>.+) to .+ in an auction!)$");
	/**
	 * The buyer name is not compared with the player; a watch is removed only when both its item
	 * text and its total price match.
	 */
	private static final Pattern BOUGHT = Pattern.compile(
			"^\\[Auction] (?:\\[[^]]+] )?\\S+ bought (?<item>.+) for (?<coins>[\\d,]+) coins.*$");
	/**
	 * A lore line matching this marks a Manage Auctions entry as finished, so readManageAuctions
	 * skips it and its watch is not carried into the rebuilt list.
	 */
	private static final Pattern ENDED = Pattern.compile(
			"Status: (?:Sold|Expired).*|.*Click to collect.*", Pattern.CASE_INSENSITIVE);
	/**
	 * 15 days in milliseconds: 15 × 24 × 60 × 60 × 1000 = 1,296,000,000.
	 */
	private static final long MAX_AGE_MS = 15 * 24 * 60 * 60 * 1000L;
	/**
	 * A pending offer older than two minutes is ignored; the created line then looks the id up by
	 * name and uses a stack count of 1.
	 */
	private static final long PENDING_MS = 120_000L;
	/**
	 * Written by setPending; read and cleared by the next own created-auction line whether or not
	 * it is used.
	 */
	private static MarketGuard.@Nullable Offer pending;
	private static long pendingAt;
	/** Tests divert alerts and use the list directly. */
	public static @Nullable Consumer<Component> sinkForTesting;
	public static @Nullable List<MiscProfileStorage.AuctionWatchData> watchesForTesting;

	private LowestBinWatch() {}

	/**
	 * Feature gate checked by every event handler before it does any work.
	 */
	private static boolean on() {
		return EconomyFeatures.active() && EconomyFeatures.config().lowestBinWatch;
	}

	static void init() {
		// Registers demand so the lowest BIN source is only fetched while the feature is on and at
		// least one watch exists.
		PriceService.addDemand(PriceService.Source.LOWEST_BINS, () -> on() && hasWatches());
		ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
			if (!(screen instanceof ContainerScreen container)
					|| !CREATE_TITLE.matcher(screen.getTitle().getString()).matches()) {
				return;
			}
			// Re-reads slots 13 and 31 on every tick, so the pending offer tracks edits to the
			// item or price until the auction is created.
			ScreenEvents.afterTick(screen).register(tickedScreen -> {
				if (!on()) {
					return;
				}
				MarketGuard.Offer offer = MarketGuard.offer(
						container.getMenu().getSlot(13).getItem(),
						container.getMenu().getSlot(31).getItem());
				if (offer != null) {
					setPending(offer);
				}
			});
		});
		MiscInventory.onFullyOpened(LowestBinWatch::onInventory);
		MiscInventory.onUpdated(LowestBinWatch::onInventory);
		// Action-bar text is skipped; other messages have formatting stripped and are trimmed so
		// the anchored patterns can match the whole line.
		ClientReceiveMessageEvents.GAME.register((message, isActionBar) -> {
			if (isActionBar) {
				return;
			}
			// Exceptions are logged instead of escaping the event callback.
			try {
				if (on()) {
					onChat(ChatFormatting.stripFormatting(message.getString()).trim());
				}
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Lowest BIN watch failed", e);
			}
		});
		PriceService.onUpdate(() -> {
			try {
				if (on()) {
					check();
				}
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Lowest BIN watch failed", e);
			}
		});
	}

	private static @Nullable List<MiscProfileStorage.AuctionWatchData> watches() {
		if (watchesForTesting != null) {
			return watchesForTesting;
		}
		MiscProfileStorage.ProfileData data = MiscProfileStorage.profileSpecific();
		// Returns null when no profile data is loaded, and every caller then does nothing.
		return data == null ? null : data.auctionWatches;
	}

	private static boolean hasWatches() {
		List<MiscProfileStorage.AuctionWatchData> watches = watches();
		return watches != null && !watches.isEmpty();
	}

	/** Remembers the offer shown on the Create BIN Auction screen for the chat line that follows. */
	static void setPending(MarketGuard.Offer offer) {
		pending = offer;
		pendingAt = System.currentTimeMillis();
	}

	/** Test hook simulating a confirm screen. */
	public static void setPendingForTesting(String apiId, String item, double price, int stackCount) {
		setPending(new MarketGuard.Offer(apiId, item, item, price, stackCount));
	}

	/**
	 * Returns early without a profile list; otherwise the four patterns are tried in order and
	 * only the first match is acted on.
	 */
	public static void onChat(String message) {
		List<MiscProfileStorage.AuctionWatchData> watches = watches();
		if (watches == null) {
			return;
		}
		Matcher matcher;
		if ((matcher = CREATED.matcher(message)).matches()) {
			if (!isOwnName(matcher.group("player"))) {
				return;
			}
			String item = matcher.group("item");
			double coins = Double.parseDouble(matcher.group("coins").replace(",", ""));
			// Takes the pending offer and clears it at once, so one confirm screen can feed at
			// most one created line.
			MarketGuard.Offer pending = LowestBinWatch.pending;
			LowestBinWatch.pending = null;
			boolean matchesPending = pending != null && System.currentTimeMillis() - pendingAt <= PENDING_MS
					&& !pending.apiId().isEmpty();
			String id = matchesPending ? pending.apiId() : SkyblockItemIndex.idOf(item);
			if (id == null || id.isEmpty()) {
				return;
			}
			// Divides the total price by the stack size: 64 items listed for 6,400 coins give a
			// unit price of 100.
			double unitCoins = coins / (matchesPending ? pending.stackCount() : 1);
			OptionalDouble lowest = PriceService.lowestBin(id);
			// Uses a tolerance of 0.5 coins: with a lowest BIN of 100, a unit price of 100.5 is
			// watched and 101 is not.
			if (lowest.isEmpty() || unitCoins > lowest.getAsDouble() + 0.5) {
				return;
			}
			MiscProfileStorage.AuctionWatchData watch = new MiscProfileStorage.AuctionWatchData();
			watch.apiId = id;
			watch.item = item;
			watch.price = coins;
			watch.unitPrice = unitCoins;
			watch.listedAt = System.currentTimeMillis();
			watches.add(watch);
			MiscProfileStorage.markDirty();
		} else if ((matcher = CANCELLED.matcher(message)).matches()) {
			if (isOwnName(matcher.group("player"))) {
				// The cancel message carries only the display text, so the first watch with that
				// item text is removed.
				removeFirst(watches, matcher.group("item"));
			}
		} else if ((matcher = ENDED_CHAT.matcher(message)).matches()) {
			removeFirst(watches, matcher.group("expired") != null ? matcher.group("expired")
					: matcher.group("sold"));
		} else if ((matcher = BOUGHT.matcher(message)).matches()) {
			double coins = Double.parseDouble(matcher.group("coins").replace(",", ""));
			String item = matcher.group("item");
			for (MiscProfileStorage.AuctionWatchData watch : watches) {
				if (watch.item.equals(item) && Math.abs(watch.price - coins) < 0.5) {
					// The method returns straight after removing inside the for-each, so the
					// iterator is never advanced over the changed list.
					watches.remove(watch);
					MiscProfileStorage.markDirty();
					return;
				}
			}
		}
	}

	/**
	 * Removes at most one watch, the first whose item text matches; the method returns right after
	 * the removal, so the loop never continues over the changed list.
	 */
	private static void removeFirst(List<MiscProfileStorage.AuctionWatchData> watches, String item) {
		for (MiscProfileStorage.AuctionWatchData watch : watches) {
			if (watch.item.equals(item)) {
				watches.remove(watch);
				MiscProfileStorage.markDirty();
				return;
			}
		}
	}

	private static boolean isOwnName(String player) {
		// When a test list is installed, every name counts as the player's own.
		if (watchesForTesting != null) {
			return true;
		}
		Minecraft client = Minecraft.getInstance();
		return client.player != null && client.player.getGameProfile().name().equalsIgnoreCase(player);
	}

	private static void onInventory(MiscInventory.Inventory inventory) {
		if (on() && inventory.title.equals("Manage Auctions")) {
			readManageAuctions(inventory.items());
		}
	}

	/** Reconciles the watch list against the open "Manage Auctions" page. */
	public static void readManageAuctions(Map<Integer, ItemStack> items) {
		// Builds a fresh list from the page and then replaces the stored one, so any watch without
		// a matching listing on this page is discarded.
		List<MiscProfileStorage.AuctionWatchData> watches = watches();
		if (watches == null) {
			return;
		}
		List<MiscProfileStorage.AuctionWatchData> kept = new ArrayList<>();
		for (ItemStack stack : items.values()) {
			if (stack.isEmpty() || ended(stack)) {
				continue;
			}
			Double price = MarketGuard.readPrice(stack);
			String id = InvItemUtils.getApiId(stack);
			if (price == null || id.isEmpty()) {
				continue;
			}
			String item = ChatFormatting.stripFormatting(stack.getHoverName().getString()).trim();
			MiscProfileStorage.AuctionWatchData match = null;
			for (MiscProfileStorage.AuctionWatchData watch : watches) {
				// The kept.contains check stops one watch from matching two listings that share an
				// id and price, so two identical listings keep two separate watches.
				if (watch.apiId.equals(id) && Math.abs(watch.price - price) < 0.5 && !kept.contains(watch)) {
					match = watch;
					break;
				}
			}
			if (match == null) {
				// An unmatched listing is added only under the same unit-price rule as chat, at or
				// below the lowest BIN plus 0.5.
				double unitCoins = price / MarketGuard.stackCount(stack);
				OptionalDouble lowest = PriceService.lowestBin(id);
				if (lowest.isEmpty() || unitCoins > lowest.getAsDouble() + 0.5) {
					continue;
				}
				match = new MiscProfileStorage.AuctionWatchData();
				match.apiId = id;
				match.item = item;
				match.price = price;
				match.unitPrice = unitCoins;
				match.listedAt = System.currentTimeMillis();
			}
			kept.add(match);
		}
		// Clearing and refilling keeps the same list object held by profile storage.
		watches.clear();
		watches.addAll(kept);
		MiscProfileStorage.markDirty();
	}

	private static boolean ended(ItemStack stack) {
		for (Component line : InvItemUtils.getLore(stack)) {
			String text = ChatFormatting.stripFormatting(line.getString()).trim();
			if (ENDED.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}

	/** Drops old watches and re-checks the rest against the lowest BIN cache; runs on each cache update. */
	public static void check() {
		List<MiscProfileStorage.AuctionWatchData> watches = watches();
		if (watches == null || watches.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Expiry runs before alerting, so a watch older than 15 days is dropped without an alert.
		boolean changed = watches.removeIf(watch -> now - watch.listedAt > MAX_AGE_MS);
		for (MiscProfileStorage.AuctionWatchData watch : watches) {
			// Because alerted is only ever set here, never reset, each watch alerts at most once.
			if (watch.alerted) {
				continue;
			}
			OptionalDouble lowest = PriceService.lowestBin(watch.apiId);
			// Alerts only when the lowest BIN is more than 0.5 below the unit price: a watch with
			// a unit price of 100 fires at 99.4 but not at 99.5.
			if (lowest.isEmpty() || lowest.getAsDouble() >= watch.unitPrice - 0.5) {
				continue;
			}
			watch.alerted = true;
			changed = true;
			// The copy button is added only when copyUnderbidPrice is on.
			send(message(watch, lowest.getAsDouble(), EconomyFeatures.config().copyUnderbidPrice));
		}
		if (changed) {
			MiscProfileStorage.markDirty();
		}
	}

	/**
	 * The alert. With {@code copyButton}, a button copies the item price (falling back to the given
	 * lowest BIN) minus one coin.
	 */
	static Component message(MiscProfileStorage.AuctionWatchData watch, double lowest, boolean copyButton) {
		MutableComponent message = SkyMe.prefix().append(Component.literal("§6[Auction] §eYou're no longer the lowest BIN for §a"
				+ watch.item + "§e: yours §6" + coins(watch.unitPrice) + "§e, lowest BIN now §6"
				+ coins(lowest) + "§e."));
		if (copyButton) {
			// Truncates the item price, or the given lowest when none is found, to a whole number
			// and subtracts one: 1,000.7 gives 999. A result of zero or less shows no button.
			long undercut = (long) InvItemUtils.getItemPrice(watch.apiId).orElse(lowest) - 1;
			if (undercut > 0) {
				message.append(Component.literal(" §a§l[Copy " + coins(undercut) + "]").withStyle(
						style -> style.withClickEvent(new ClickEvent.CopyToClipboard(String.valueOf(undercut)))
								.withHoverEvent(new HoverEvent.ShowText(Component.literal(
										"§eCopies " + coins(undercut) + " (the lowest BIN minus one coin)")))));
			}
		}
		return message;
	}

	private static void send(Component message) {
		if (sinkForTesting != null) {
			sinkForTesting.accept(message);
			return;
		}
		Minecraft client = Minecraft.getInstance();
		// When no player exists, the alert is dropped.
		if (client.player != null) {
			client.gui.hud.getChat().addClientSystemMessage(message);
		}
	}

	private static String coins(double coins) {
		// Rounds to whole coins with comma grouping: 1234567.6 gives "1,234,568".
		return String.format(Locale.ENGLISH, "%,.0f", coins);
	}
}
