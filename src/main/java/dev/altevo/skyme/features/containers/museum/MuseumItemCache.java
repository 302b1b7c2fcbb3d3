/*
 * Expands a donated item id into every museum id it counts for, and keeps the current profile's
 * donation record synced. A client tick handler checks every 100 ticks whether a sync is due and,
 * if so, calls sync. sync fetches the museum data, runs each donated key through collectedIdsFor
 * and hands the merged set to MuseumDonations. collectedIdsFor depends on links(), which lazily
 * parses the repo's museum.json into three lookup maps and parses it again whenever the repo
 * manager's generation number changes. The parsed maps, the generation and the timing fields are
 * static state shared by every caller.
 */
package dev.altevo.skyme.features.containers.museum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.items.tooltip.MuseumDonations;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.util.SkyblockState;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.jspecify.annotations.Nullable;

/**
 * The museum links of the item repo's museum list: the museum id an item is stored under, the armor
 * set a piece belongs to, and the lower tier each item makes redundant. Donating an item marks all
 * of these as collected. The donations of the current profile are also synced from the museum API
 * when none are stored for it, and again once a day.
 */
public final class MuseumItemCache {
	/**
	 * The parsed lookup maps. This is null until the museum list has been read, and again after a
	 * read fails. Only the synchronized links() assigns it.
	 */
	private static @Nullable Links links;
	/**
	 * The repo generation the links were built from. Since links also starts as null, the first
	 * call to links() always reads the file.
	 */
	private static int generation = -1;

	/**
	 * One day is 86,400,000 ms. A stored record younger than this is not synced again.
	 */
	private static final long RESYNC_MILLIS = 24 * 60 * 60 * 1000L;
	/**
	 * Ten minutes is 600,000 ms, the least gap between two sync attempts whether or not the last
	 * one succeeded.
	 */
	private static final long RETRY_MILLIS = 10 * 60 * 1000L;
	private static long lastAttempt = 0;
	private static int ticks = 0;

	private MuseumItemCache() {
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The ticks counter is only incremented and tested modulo 100, so the checks below run
			// on every 100th client tick.
			if (++ticks % 100 != 0 || client.player == null || !SkyblockState.isOnSkyblock()) return;
			String profileId = ItemsChatState.profileId();
			long now = System.currentTimeMillis();
			if (profileId.isEmpty() || now - lastAttempt < RETRY_MILLIS) return;
			// Skips when the profile already has stored donations and its last resync is under a
			// day old. A profile with no stored record syncs as soon as the retry gap allows.
			if (MuseumDonations.hasCurrentProfile() && now - MuseumDonations.lastResync() < RESYNC_MILLIS) return;
			// lastAttempt is stamped before the request is made, so a slow or failing request
			// still holds off the next try for RETRY_MILLIS.
			lastAttempt = now;
			sync(MuseumDonations.playerUuid(), profileId);
		});
	}

	/** Reads the profile's museum from the API and stores the player's donated ids. */
	static void sync(String player, String profileId) {
		ProfileViewer.extra("museum", profileId).thenAccept(root -> {
			long now = System.currentTimeMillis();
			// When the response has no members object, or no entry for this player, the result
			// goes through putEmptyIfAbsent with the current time instead of put.
			if (!(root.get("members") instanceof JsonObject members) || !(members.get(player) instanceof JsonObject member)) {
				MuseumDonations.putEmptyIfAbsent(player, profileId, now);
				return;
			}
			// A LinkedHashSet merges ids reached from several donations, such as two pieces of one
			// set, and keeps them in first-seen order.
			Set<String> donated = new LinkedHashSet<>();
			if (member.get("items") instanceof JsonObject items) {
				for (String id : items.keySet()) donated.addAll(collectedIdsFor(id));
			}
			MuseumDonations.put(player, profileId, donated, now);
		}).exceptionally(error -> {
			SkyMe.LOGGER.warn("[SkyMe] Couldn't sync the museum donations", error);
			return null;
		});
	}

	/** The museum ids a donation of {@code itemId} counts for: its own, its set's and every lower tier's. */
	public static Set<String> collectedIdsFor(String itemId) {
		Set<String> ids = new LinkedHashSet<>();
		Links current = links();
		// With no museum list, only the raw id is returned. Otherwise mapped turns an item id into
		// its museum id and falls back to the id itself.
		String id = current == null ? itemId : current.mapped.getOrDefault(itemId, itemId);
		ids.add(id);
		if (current == null) return ids;
		// The set lookup uses the mapped id, not the raw one.
		String set = current.pieceToSet.get(id);
		if (set != null) ids.add(set);
		// Iterates over a copy because ids grows inside the loop. Lower tiers are followed from
		// both the item and its set. Example: A is in set S and children holds A→B and B→C, which
		// gives {A, S, B, C}.
		for (String start : Set.copyOf(ids)) {
			String lower = current.children.get(start);
			// The chain ends at the lowest tier; the set stops a looping list.
			while (lower != null && ids.add(lower)) {
				lower = current.children.get(lower);
			}
		}
		return ids;
	}

	private static synchronized @Nullable Links links() {
		// The cached maps are reused only while the generation matches and the last parse
		// succeeded. After a failure links is null, so every later call reads the file again.
		if (generation == NeuRepoManager.generation() && links != null) return links;
		NEURepoFile file = NeuRepoManager.file("constants/museum.json");
		// A missing file returns null and leaves generation and the old maps as they were.
		if (file == null) return null;
		generation = NeuRepoManager.generation();
		try (BufferedReader reader = Files.newBufferedReader(file.getFsPath())) {
			links = new Links(JsonParser.parseReader(reader).getAsJsonObject());
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Couldn't read the museum list", e);
			links = null;
		}
		return links;
	}

	/**
	 * Three maps built from museum.json. A missing section leaves its map empty, and an entry
	 * whose value is not a JSON primitive is skipped.
	 */
	private static final class Links {
		final Map<String, String> mapped = new HashMap<>();
		final Map<String, String> pieceToSet = new HashMap<>();
		final Map<String, String> children = new HashMap<>();

		Links(JsonObject root) {
			if (root.get("mapped_ids") instanceof JsonObject object) {
				object.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) mapped.put(e.getKey(), e.getValue().getAsString()); });
			}
			if (root.get("sets_to_items") instanceof JsonObject sets) {
				for (Map.Entry<String, JsonElement> set : sets.entrySet()) {
					if (set.getValue() instanceof JsonArray pieces) {
						// putIfAbsent means that a piece listed under several sets keeps the first
						// set in iteration order.
						pieces.forEach(piece -> { if (piece.isJsonPrimitive()) pieceToSet.putIfAbsent(piece.getAsString(), set.getKey()); });
					}
				}
			}
			if (root.get("children") instanceof JsonObject object) {
				// children maps an id to the next lower tier. collectedIdsFor follows these links
				// as a chain.
				object.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) children.put(e.getKey(), e.getValue().getAsString()); });
			}
		}
	}
}
