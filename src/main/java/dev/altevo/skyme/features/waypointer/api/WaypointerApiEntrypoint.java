package dev.altevo.skyme.features.waypointer.api;

/**
 * Entrypoint that receives Waypoints' public API.
 */
@FunctionalInterface
public interface WaypointerApiEntrypoint {
	/**
	 * This is the only abstract method, so implementations can be lambdas or method references.
	 */
	void onWaypointerApiReady(WaypointerApi api);
}
