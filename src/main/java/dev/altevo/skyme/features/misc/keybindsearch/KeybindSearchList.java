package dev.altevo.skyme.features.misc.keybindsearch;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;

// Implemented by the keybind list: applies a filter and sort order to the shown entries.
public interface KeybindSearchList {
	/**
	 * The filter and order are passed even when active is false.
	 */
	void skyme$filter(boolean active, Predicate<KeyMapping> filter, Comparator<KeyMapping> order);

	// Number of entries shown by the last filter.
	int skyme$shownKeys();
}
