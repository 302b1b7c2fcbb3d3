/*
 * Drives the sign search overlay from one shared field, open, which holds the kind of search sign
 * that is open or null when there is none. onSignOpened sets it, suggestions/complete/extract read
 * it, and onSignDone clears it and stores the query. Suggestions merge the kind's history with
 * item names taken from price data and the item index. History lists live in the config and are
 * saved after each change.
 */
package dev.altevo.skyme.features.auction.searchoverlay;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The search overlay on the bazaar, auction house and museum search signs: while typing, the best
 * matching item names (and the previous searches) are listed under the sign, and Tab takes the
 * first one. Searches are remembered for next time if set.
 */
public final class SearchOverManager {
	public enum Kind {
		BAZAAR, AUCTION, MUSEUM
	}

	/**
	 * Shared by every method here. It is null whenever no enabled search sign is open.
	 */
	private static @Nullable Kind open;

	private SearchOverManager() {
	}

	private static AuctionBazaarConfig.SearchOverlay config() {
		return SkyMeConfigManager.get().auctionBazaar.searchOverlay;
	}

	public static void init() {
		open = null;
	}

	/** Called when a sign opens: a search sign of an enabled kind starts the overlay. */
	public static void onSignOpened(String[] lines) {
		// Cleared first, so any sign that is not a search sign leaves the overlay closed.
		open = null;
		String text = String.join(" ", lines).toLowerCase(Locale.ROOT);
		// All lines are joined and lower-cased. The sign must mention "enter query" or "search" to
		// count.
		if (!text.contains("enter query") && !text.contains("search")) return;
		AuctionBazaarConfig.SearchOverlay config = config();
		// The checks run in order: bazaar, then museum, then auction house as the fallback. A sign
		// that mentions "bazaar" while the bazaar overlay is off therefore falls through to the
		// later checks and opens as AUCTION when that option is on.
		if (text.contains("bazaar") && config.enableBazaar) open = Kind.BAZAAR;
		else if (text.contains("museum") && config.enableMuseum) open = Kind.MUSEUM;
		else if (config.enableAuctionHouse) open = Kind.AUCTION;
	}

	public static boolean isOpen() {
		return open != null;
	}

	/** The item names that can be searched on the bazaar or in the auction house. */
	static List<String> names(boolean bazaar) {
		// A LinkedHashSet keeps the price list's order and drops duplicate display names. Ids with
		// no known name are skipped.
		Set<String> names = new LinkedHashSet<>();
		if (bazaar) {
			for (PriceService.BazaarProduct product : PriceService.bazaarProducts()) {
				String name = SkyblockItemIndex.nameOf(product.id());
				if (name != null) names.add(name);
			}
		} else {
			// The non-bazaar list comes from the ids that have a three-day average price. The
			// museum kind also uses this list.
			for (String id : PriceService.threeDayAverageIds()) {
				String name = SkyblockItemIndex.nameOf(id);
				if (name != null) names.add(name);
			}
		}
		return new ArrayList<>(names);
	}

	private static List<String> history(Kind kind) {
		AuctionBazaarConfig.SearchOverlay config = config();
		return switch (kind) {
			case BAZAAR -> config.bazaarHistory;
			case AUCTION -> config.auctionHistory;
			case MUSEUM -> config.museumHistory;
		};
	}

	/** The suggestions for the text typed so far: matching previous searches, then matching names. */
	public static List<String> suggestions(String typed) {
		// open is read once, so a sign closing partway through cannot change the kind used.
		Kind kind = open;
		if (kind == null) return List.of();
		String query = typed.strip().toLowerCase(Locale.ROOT);
		// At least one name suggestion is allowed, even when the option is 0 or negative.
		int max = Math.max(1, config().maxSuggestions);
		Set<String> found = new LinkedHashSet<>();
		if (config().keepPreviousSearches) {
			for (String previous : history(kind)) {
				// History entries match by substring. An empty query matches every entry, so all
				// history shows before any typing.
				if (previous.toLowerCase(Locale.ROOT).contains(query)) found.add(previous);
			}
		}
		// Item names are offered only once something has been typed.
		if (!query.isEmpty()) {
			List<String> names = names(kind == Kind.BAZAAR);
			// Names that start with the query are added first, then names that contain it further
			// in. The set skips names the prefix pass or the history already added.
			for (String name : names) if (name.toLowerCase(Locale.ROOT).startsWith(query)) found.add(name);
			for (String name : names) if (name.toLowerCase(Locale.ROOT).contains(query)) found.add(name);
		}
		// The cap is maxSuggestions plus historyLength while history is kept. For example, 5 and
		// 10 give up to 15 lines.
		return found.stream().limit(max + (long) (config().keepPreviousSearches ? config().historyLength : 0)).toList();
	}

	/** The first suggestion, for Tab; null when there is none. */
	public static @Nullable String complete(String typed) {
		List<String> list = suggestions(typed);
		// Tab takes the first entry, so a matching previous search wins over an item name.
		return list.isEmpty() ? null : list.getFirst();
	}

	/** Draws the suggestions below the sign. */
	public static void extract(GuiGraphicsExtractor graphics, String typed, int centerX, int top) {
		if (open == null) return;
		Font font = Minecraft.getInstance().font;
		int y = top;
		// Lines are stacked down from top, each one font line height plus 2 pixels apart.
		for (String suggestion : suggestions(typed)) {
			graphics.centeredText(font, Component.literal(suggestion), centerX, y, 0xFFFFFF55);
			y += font.lineHeight + 2;
		}
	}

	/** The sign was sent: the search joins the history of its kind. */
	public static void onSignDone(String query) {
		Kind kind = open;
		// The overlay is closed before the query is stored. A blank query is dropped, and the
		// query is stripped before storing.
		open = null;
		if (kind != null && !query.isBlank()) remember(kind, query.strip());
	}

	static void remember(Kind kind, String query) {
		if (!config().keepPreviousSearches) return;
		List<String> history = history(kind);
		// The query moves to the front: history [a, b, c] with query b becomes [b, a, c].
		history.remove(query);
		history.addFirst(query);
		while (history.size() > Math.max(0, config().historyLength)) history.removeLast();
		SkyMeConfigManager.save();
	}
}
