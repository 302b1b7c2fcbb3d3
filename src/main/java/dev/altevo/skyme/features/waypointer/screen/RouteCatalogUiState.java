/*
 * Decides which catalog buttons are enabled: install needs a loaded, available, uninstalled entry,
 * refresh needs idle and no pending request, and load-more needs idle, unexhausted and more
 * results.
 */
package dev.altevo.skyme.features.waypointer.screen;

final class RouteCatalogUiState {
	private RouteCatalogUiState() { }

	record Controls(boolean installEnabled, boolean refreshEnabled, boolean loadMoreEnabled) { }

	static Controls controls(boolean loaded, boolean available, boolean installed, boolean busy,
	                         boolean exhausted, boolean hasMore, int pendingRequest) {
		return new Controls(loaded && available && !installed, !busy && pendingRequest == 0,
		                    !busy && !exhausted && hasMore);
	}
}
