package dev.altevo.skyme.features.waypointer.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Mod API for querying and editing Waypoints data.
 */
public interface WaypointerApi {

	/** Returns the current zone, or {@code null} if unknown. */
	ZoneSnapshot currentZone();

	/** Returns the current zone when it is known. */
	default Optional<ZoneSnapshot> currentZoneOptional() {
		// Adapts the nullable currentZone result for callers that prefer Optional.
		return Optional.ofNullable(currentZone());
	}

	/** Returns every persisted group. */
	List<WaypointGroupSnapshot> allGroups();

	/** Returns persisted routes. */
	List<WaypointGroupSnapshot> savedRoutes();

	/** Returns groups active this session. */
	List<WaypointGroupSnapshot> activeGroups();

	/** Returns groups for a zone id. */
	List<WaypointGroupSnapshot> groupsForZone(String zoneId);

	/**
	 * Creates a route from the given spec.
	 *
	 * @return the group id of the created route
	 */
	String createRoute(RouteSpec spec);

	/** Removes a route by id. */
	boolean removeRoute(String routeId);

	/** Appends a waypoint to a group. */
	boolean addWaypoint(String groupId, WaypointSpec spec);

	/** Updates a waypoint addressed by group id and index. */
	@Deprecated(forRemoval = false, since = "1.8.2")
	boolean updateWaypoint(String groupId, int index, WaypointSpec spec);

	/** Updates the waypoint a reference points to. */
	boolean updateWaypoint(WaypointReference reference, WaypointSpec spec);

	/** Removes the waypoint a reference points to. */
	boolean removeWaypoint(WaypointReference reference);

	/** Adds a temporary waypoint. */
	@Deprecated(forRemoval = false, since = "1.8.2")
	WaypointGroupSnapshot addTempWaypoint(WaypointSpec spec);

	/** Shows a temporary waypoint until the returned handle is closed. */
	WaypointerHandle showTempWaypoint(WaypointSpec spec);

	/** Shows a route overlay until the returned handle is closed. */
	WaypointerHandle showRouteOverlay(RouteOverlaySpec spec);

	/** Imports routes from an exported string. */
	ImportSummary importRoutes(String data, ImportOptions options);

	/** Imports routes from an exported string with default options. */
	default ImportSummary importRoutes(String data) {
		// Delegates with ImportOptions.defaults(), so implementations only need the two-argument
		// form.
		return importRoutes(data, ImportOptions.defaults());
	}

	/** Exports the given groups to a string. */
	String exportRoutes(List<String> groupIds, ExportOptions options);

	/** Exports the given groups to a string with default options. */
	default String exportRoutes(List<String> groupIds) {
		// Delegates with ExportOptions.defaults(), so implementations only need the two-argument
		// form.
		return exportRoutes(groupIds, ExportOptions.defaults());
	}

	/** Registers a listener for Waypoints data changes. */
	WaypointerHandle onDataChanged(Runnable listener);

	/** Registers a listener that receives the new zone snapshot on zone changes. */
	WaypointerHandle onZoneChanged(Consumer<ZoneSnapshot> listener);

	/**
	 * Registers a listener for zone changes, wrapping the zone snapshot in an
	 * {@link Optional} that is empty when the snapshot is null.
	 */
	default WaypointerHandle onZoneStateChanged(Consumer<Optional<ZoneSnapshot>> listener) {
		// Checked up front so a null listener fails at registration, not on the first zone change.
		Objects.requireNonNull(listener, "listener");
		// The wrapping lambda is what gets registered, so a null zone always arrives as
		// Optional.empty().
		return onZoneChanged(zone -> listener.accept(Optional.ofNullable(zone)));
	}
}
