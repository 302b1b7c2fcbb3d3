package dev.altevo.skyme.util;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.multiplayer.PlayerInfo;

import org.jspecify.annotations.Nullable;

/**
 * Accessors for tab-list text tracked on PlayerInfo entries.
 */
public final class TabListText {
	/**
	 * An atomic counter so increments from any thread are neither lost nor stale. Readers compare
	 * versions to detect changes.
	 */
	private static final AtomicInteger VERSION = new AtomicInteger();
	private TabListText() {
	}
	/**
	 * @return cached formatted tab-list text, or null if unavailable
	 */
	public static @Nullable String text(PlayerInfo info) {
		// Throws ClassCastException unless the PlayerInfo implements Holder.
		return ((Holder) info).skyme$tabText();
	}
	/**
	 * @return cached plain tab-list text, or null if unavailable
	 */
	public static @Nullable String plain(PlayerInfo info) {
		return ((Holder) info).skyme$tabPlainText();
	}
	/**
	 * Marks tracked tab-list text as changed.
	 */
	public static void markChanged() {
		VERSION.incrementAndGet();
	}
	/**
	 * @return tracked tab-list text change version
	 */
	public static int version() {
		return VERSION.get();
	}
	/**
	 * Any PlayerInfo passed to text or plain must implement this.
	 */
	public interface Holder {
		@Nullable String skyme$tabText();
		@Nullable String skyme$tabPlainText();
	}
}
