/*
 * Turns a list of waypoint groups into a share string that starts with "SKYSOFT:". Each group
 * becomes a JSON route object with its island, flags, style list and points. The routes go into a
 * versioned payload, and that payload is stored as a JSON string inside an envelope. The envelope
 * is then gzipped and Base64url-encoded without padding. Checks run while the JSON is built:
 * counts first, then names, islands, coordinates and radii. Any violation throws
 * IllegalArgumentException and no partial result is returned.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.config.WaypointStyles;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

final class SkysoftWaypointExporter {
	private static final String PREFIX = "SKYSOFT:";
	private static final int ROUTE_LIMIT = 256, POINT_LIMIT = 20_000;
	private static final double WORLD_LIMIT = 30_000_000D;
	/**
	 * Island names the target format accepts; island() rejects any zone whose mapped name is not
	 * in this set.
	 */
	private static final Set<String> ISLANDS = Set.of("PRIVATE_ISLAND", "THE_END", "KUUDRA", "DWARVEN_MINES",
			"GLACITE_TUNNELS", "DUNGEON_HUB", "DUNGEONS", "HUB", "THE_FARMING_ISLANDS", "CRYSTAL_HOLLOWS",
			"THE_PARK", "DEEP_CAVERNS", "GOLD_MINE", "GARDEN", "SPIDERS_DEN", "JERRYS_WORKSHOP", "THE_RIFT",
			"GLACITE_MINESHAFTS", "CRIMSON_ISLE", "BACKWATER_BAYOU", "GALATEA", "TORRHUS_CANYON", "SAFARI",
			"LOTUS_ATOLL");

	private SkysoftWaypointExporter() {}

	static String encode(List<WaypointGroup> groups, WaypointerConfig config) {
		// Uses Options built with no settings, so the builder's defaults decide whether names,
		// colors, radii and group metadata are written.
		return encode(groups, config, WaypointCodec.Options.builder().build());
	}

	static String encode(List<WaypointGroup> groups, WaypointerConfig config,
			WaypointCodec.Options options) {
		if (groups == null || groups.isEmpty() || groups.size() > ROUTE_LIMIT) {
			throw new IllegalArgumentException("Skysoft exports require between 1 and 256 routes.");
		}
		// The sizes are summed as a long, so many large groups cannot overflow before the limit
		// check.
		long points = groups.stream().mapToLong(WaypointGroup::size).sum();
		if (points == 0L || points > POINT_LIMIT) {
			throw new IllegalArgumentException("Skysoft exports require between 1 and 20,000 waypoints.");
		}
		JsonArray routes = new JsonArray();
		for (WaypointGroup group : groups) routes.add(group(group, config, options));
		JsonObject payload = new JsonObject();
		payload.addProperty("version", 2);
		payload.add("groups", routes);
		JsonObject envelope = new JsonObject();
		envelope.addProperty("formatVersion", 1);
		envelope.addProperty("type", "waypoints");
		envelope.addProperty("schemaVersion", 2);
		// The payload is embedded as serialized text rather than as a nested object, so the
		// envelope holds a JSON string inside JSON.
		envelope.addProperty("payload", payload.toString());
		byte[] json = envelope.toString().getBytes(StandardCharsets.UTF_8);
		// This limit applies to the uncompressed UTF-8 bytes; a second limit below applies to the
		// encoded text.
		if (json.length > 2_000_000)
			throw new IllegalArgumentException("Skysoft share is too large.");
		try {
			var bytes = new ByteArrayOutputStream();
			// Closing the gzip stream writes its trailer, so toByteArray is read only after the
			// try block ends; reading earlier would give truncated data.
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(json);
			}
			String code = PREFIX
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
			if (code.length() > 1_000_000)
				throw new IllegalArgumentException("Skysoft share is too large.");
			return code;
		} catch (IOException e) {
			throw new IllegalStateException("Could not compress Skysoft share.", e);
		}
	}

	private static JsonObject group(WaypointGroup group, WaypointerConfig config,
			WaypointCodec.Options options) {
		// Passing a null waypoint resolves the group-level style, which every point's styles are
		// later compared against.
		WaypointerConfig effective = WaypointStyles.resolve(config, group, null);
		boolean route = group.loadMode() == WaypointGroup.LoadMode.SEQUENCE;
		JsonObject out = new JsonObject();
		out.addProperty("name", name(group.name(), true));
		out.addProperty("island", island(group.zoneId()));
		// Without group metadata, enabled is forced to true, and loop and skipAhead are forced to
		// false.
		out.addProperty("enabled", !options.includeGroupMeta || group.enabled());
		out.addProperty("route", route);
		out.addProperty("loop", options.includeGroupMeta && route && config.restartRouteWhenComplete());
		out.addProperty("skipAhead", options.includeGroupMeta && group.skipAheadEnabled());
		if (options.includeRadii) out.addProperty("radius", radius(group.defaultRadius()));
		// The mask keeps only the RGB bits, for example 0x80FF0000 becomes 0xFF0000.
		if (options.includeColors) out.addProperty("color", group.staticColor() & 0xFF_FF_FF);
		JsonArray groupStyles = styles(effective, null);
		out.add("styles", groupStyles);
		out.addProperty("filled", filled(effective));
		out.addProperty("lines",
				route && effective.showRouteLines() && effective.routeLineOpacity() > 0D);
		out.addProperty("scope", "ISLAND");
		JsonArray points = new JsonArray();
		for (Waypoint waypoint : group.waypoints()) {
			JsonObject point = new JsonObject();
			point.addProperty("name",
					options.includeNames ? name(waypoint.name(), false) : "");
			point.addProperty("x", coordinate(waypoint.preciseX()));
			point.addProperty("y", coordinate(waypoint.preciseY()));
			point.addProperty("z", coordinate(waypoint.preciseZ()));
			point.addProperty("enabled", !waypoint.isDisabled());
			if (options.includeColors)
				point.addProperty("color",
						WaypointStyles.waypointColor(config, group, waypoint) & 0xFF_FF_FF);
			JsonArray waypointStyles = styles(
					WaypointStyles.resolve(config, group, waypoint), waypoint);
			// A point gets its own styles array only when it differs from the group's, so points
			// that match the group omit it.
			if (!waypointStyles.equals(groupStyles)) point.add("styles", waypointStyles);
			// Non-positive custom radii are not written; positive ones must still pass the 0.25 to
			// 32 range in radius().
			if (options.includeRadii && waypoint.customRadius() > 0D)
				point.addProperty("radius", radius(waypoint.customRadius()));
			points.add(point);
		}
		out.add("points", points);
		return out;
	}

	/**
	 * Yields at most two entries: MARKER or BLOCK when an outline or fill is visible, then BEACON.
	 * Flag 64 counts as fill, flag 32 forces MARKER and flag 1 removes BEACON.
	 */
	private static JsonArray styles(WaypointerConfig config, Waypoint waypoint) {
		JsonArray styles = new JsonArray();
		boolean outline = (config.effectiveBoxStyle()
				== WaypointerConfig.BoxStyle.OUTLINED
				|| config.effectiveBoxStyle()
						== WaypointerConfig.BoxStyle.FILLED_OUTLINED)
				&& config.waypointOutlineOpacity() > 0D;
		boolean fill = filled(config)
				|| (waypoint != null && waypoint.hasFlag(64)
						&& config.beaconOpacity() > 0D);
		if (outline || fill) {
			boolean marker = config.waypointMarkerScale() < 0.5D
					|| (waypoint != null && waypoint.hasFlag(32));
			styles.add(marker ? "MARKER" : "BLOCK");
		}
		if (config.beaconBeamMode() != WaypointerConfig.BeaconBeamMode.OFF
				&& config.beaconOpacity() > 0D
				&& (waypoint == null || !waypoint.hasFlag(1)))
			styles.add("BEACON");
		return styles;
	}
	/**
	 * True for any box style other than OUTLINED, as long as beacon opacity is above zero.
	 */
	private static boolean filled(WaypointerConfig config) {
		return config.effectiveBoxStyle()
						!= WaypointerConfig.BoxStyle.OUTLINED
				&& config.beaconOpacity() > 0D;
	}
	private static double coordinate(int fixed) {
		// Input is in sixteenths of a block, shifted down by half: fixed 40 gives 40/16 - 0.5 =
		// 2.0.
		double value = fixed / 16D - .5D;
		if (Math.abs(value) > WORLD_LIMIT)
			throw new IllegalArgumentException("Skysoft coordinates must be within 30,000,000 blocks.");
		return value;
	}
	private static double radius(double value) {
		// NaN and infinities fail isFinite; both bounds are inclusive.
		if (!Double.isFinite(value) || value < .25D || value > 32D)
			throw new IllegalArgumentException("Skysoft arrival distance must be between 0.25 and 32 blocks.");
		return value;
	}
	private static String name(String value, boolean required) {
		// Because && binds tighter than ||, blankness is checked only for required route names, so
		// point names may be empty. Control characters, DEL and the § sign are rejected.
		if (value.length() > 80 || required && value.isBlank()
				|| value.chars().anyMatch(c -> c < 0x20 || c == 0x7f || c == 0xa7))
			throw new IllegalArgumentException("Skysoft names must be at most 80 characters without formatting; route names cannot be blank.");
		return value;
	}
	private static String island(String zone) {
		// Lowercase zone ids with a different name are mapped explicitly; others are uppercased,
		// so "hub" becomes "HUB".
		String island = switch (zone) {
			case "the_farming_isles" -> "THE_FARMING_ISLANDS";
			case "winter" -> "JERRYS_WORKSHOP";
			case "mineshaft", "mineshaft_unknown" -> "GLACITE_MINESHAFTS";
			case "dungeon" -> "DUNGEONS";
			case "rift" -> "THE_RIFT";
			default -> zone.toUpperCase(Locale.ROOT);
		};
		if (!ISLANDS.contains(island)) throw new IllegalArgumentException("Skysoft cannot represent the route area: " + zone);
		return island;
	}
}
