package dev.altevo.skyme.features.waypointer.api;

import java.util.List;
import java.util.Objects;

/**
 * Summary of a foreign string import.
 *
 * <p>A null label is stored as an empty string; {@link #groupIds()} is an
 * immutable copy.
 */
public record ImportSummary(
	ImportSource source,
	String label,
	int groupCount,
	int waypointCount,
	List<String> groupIds
) {
	public ImportSummary {
		source = Objects.requireNonNull(source, "source");
		label = label == null ? "" : label;
		// List.copyOf throws NullPointerException for a null list or any null id.
		groupIds = List.copyOf(groupIds);
	}
}
