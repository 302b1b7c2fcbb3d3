package dev.altevo.skyme.features.waypointer.api;

import dev.altevo.skyme.features.waypointer.codec.WaypointImporter;

/**
 * Known origins for importing Skyblock waypoint data into Waypoints.
 *
 * <p>The codec contains the parsing details for each source. This public
 * enum is a stable, non-codec API surface for compatibility callers.
 */
public enum ImportSource {
	WAYPOINTER,
	SKYBLOCKER,
	SKYTILS,
	SKYHANNI,
	SOOPY,
	FIRMAMENT,
	COLEWEIGHT,
	ODIN,
	JSON,
	CHUNKLOGGER,
	SKYSOFT;

	static ImportSource from(WaypointImporter.Source source) {
		// Matched by constant name, so every importer source needs a same-named constant here or
		// valueOf throws IllegalArgumentException.
		return ImportSource.valueOf(source.name());
	}
}
