/*
 * Keeps a set of the skin hashes found in the items resource so that a head's skin can be checked
 * against it. loadSkins reads each item's skin texture value and decodes it with
 * getSkinHashFromBase64, which cuts the texture URL to its last path part with getSkinHashFromUrl;
 * it then stores that string's hashCode. contains answers lookups by that int. The set is rebuilt
 * whole on each load and swapped in at once.
 */
package dev.altevo.skyme.features.inventory.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The skin hashes of every SkyBlock item head in the items resource, so skins of those heads can be
 * told apart from player skins. A skin hash is the last path part of its texture URL; the set holds
 * the hash strings' hash codes.
 */
public final class PlayerHeadHashCache {
	/**
	 * Replaced as a whole, never changed in place, and volatile, so a reader on another thread
	 * sees either the old full set or the new one. It starts empty, so contains is false until the
	 * first load.
	 */
	private static volatile IntSet hashes = new IntOpenHashSet();

	private PlayerHeadHashCache() {
	}

	/** Rebuilds the set from the items resource ({@code skin} is a base64 texture value, or an object with {@code value}). */
	public static void loadSkins(JsonArray items) {
		// Filled on the side and assigned at the end so that lookups never see a half-built set.
		IntSet loaded = new IntOpenHashSet();
		for (JsonElement element : items) {
			if (!(element instanceof JsonObject item) || !item.has("skin")) continue;
			JsonElement skin = item.get("skin");
			// A skin object without a value, or an array or null skin, gives null and is skipped.
			String value = skin.isJsonObject() && skin.getAsJsonObject().has("value") ? skin.getAsJsonObject().get("value").getAsString()
					: skin.isJsonPrimitive() ? skin.getAsString() : null;
			if (value == null) continue;
			String hash = getSkinHashFromBase64(value);
			// Unreadable textures come back as "" and add nothing.
			if (!hash.isEmpty()) loaded.add(hash.hashCode());
		}
		hashes = loaded;
	}

	/**
	 * Expects the hashCode of a hash string, as stored, not the string itself.
	 */
	public static boolean contains(int hash) {
		return hashes.contains(hash);
	}

	/** The skin hash in a base64 texture property, or an empty string when it can't be read. */
	public static String getSkinHashFromBase64(String base64) {
		try {
			String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
			JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
			return getSkinHashFromUrl(textures.getAsJsonObject("SKIN").get("url").getAsString());
		} catch (RuntimeException exception) {
			return "";
		}
	}

	/** The last path part of a texture URL. */
	public static String getSkinHashFromUrl(String url) {
		// ".../texture/abc" gives "abc"; a URL with no slash is returned whole.
		int slash = url.lastIndexOf('/');
		return slash < 0 ? url : url.substring(slash + 1);
	}
}
