package dev.altevo.skyme.features.waypointer.api;

import java.util.Objects;

/**
 * Validated reference to one waypoint in a saved group.
 */
public record WaypointReference(
	String groupId,
	int index,
	WaypointSnapshot expected
) {
	/**
	 * Create a validated reference to a waypoint's position and expected data.
	 *
	 * @throws NullPointerException when {@code groupId} or {@code expected} are null
	 * @throws IllegalArgumentException when {@code index} is negative
	 */
	public WaypointReference {
		groupId = Objects.requireNonNull(groupId, "groupId");
		// Only the lower bound is checked; whether the index exists in the group is not known
		// here.
		if (index < 0) {
			throw new IllegalArgumentException("index must be non-negative");
		}
		expected = Objects.requireNonNull(expected, "expected");
	}
}
