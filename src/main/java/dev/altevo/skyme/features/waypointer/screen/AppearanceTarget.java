package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.config.AppearanceScope;
import dev.altevo.skyme.features.waypointer.config.WaypointStyles;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsProjection;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomRouteLibrary;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomData;
import dev.altevo.skyme.features.waypointer.text.AmpersandFormatting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The subject of the appearance editor — one zone, route, or single waypoint — plus the
 * presentation of it the editor shows.
 */
record AppearanceTarget(
	AppearanceScope scope,
	Component name,
	Runnable afterWrite,
	/** RGB accent for {@link #coloredName()}; {@link #NO_COLOR} = plain. */
	int color
) {

	/**
	 * Route and waypoint colours are masked to 24 bits, so they can never equal -1 and be mistaken
	 * for "plain".
	 */
	static final int NO_COLOR = -1;

	/**
	 * Zone targets are built this way and show their name uncoloured.
	 */
	AppearanceTarget(AppearanceScope scope, Component name, Runnable afterWrite) {
		this(scope, name, afterWrite, NO_COLOR);
	}

	/** The family-wide zone rows, always offered in the zone switcher. */
	static final List<String> ZONE_FAMILIES = List.of("dungeon", "mineshaft", "crystal_hollows");

	// Fields a route editor doesn't show.
	private static final java.util.Set<String> ROUTE_HIDDEN = java.util.Set.of("defaultWaypointColor");
	// A single waypoint has no group-level route look and never sequences.
	private static final java.util.Set<String> WAYPOINT_HIDDEN = java.util.Set.of(
		"defaultWaypointColor", "waypointSkipFadeMs",
		"colorSequenceWaypointsByRole", "sequencePreviousWaypointColor",
		"sequenceCurrentWaypointColor", "sequenceNextWaypointColor",
		"dimSequenceContextWaypoints",
		// route-line rendering is group-level, not per-waypoint
		"showRouteLines", "useEtherwarpHeight", "routeLineColor", "routeMinRenderDistance",
		"routeMaxRenderDistance", "routeLineWidth", "routeLineOpacity", "routeLineDashed",
		// read at group level, not per waypoint
		"hideTracerOnStaticRoutes", "showRouteProgress"
	);

	static AppearanceTarget zone(WaypointerConfig config, String zoneKey) {
		return new AppearanceTarget(AppearanceScope.zone(config, zoneKey), zoneLabel(zoneKey), () -> {});
	}

	/** The route editor: fans a Crystal Hollows write out to the shared structure look. Null when
	 * the given group has no durable definition to carry the look (its edit would be lost). */
	static AppearanceTarget route(ActiveGroupManager manager, WaypointerConfig config, WaypointGroup group, Runnable afterWrite) {
		// The durable target may be a different group from the one passed in. The style is written
		// to the target, and the live group is updated below.
		WaypointGroup target = DungeonRoomRouteLibrary.durableEditTarget(manager, group);
		if (target == null) return null;
		// Null when the group is not a Crystal Hollows structure. The write then only touches the
		// group's own override.
		String structureId = CrystalHollowsProjection.structureIdForGroup(target);
		AppearanceScope scope = AppearanceScope.route(config, target, style -> {
			if (structureId != null) {
				// The config is written before the refresh, so the projected groups pick up the
				// new style.
				config.setCrystalHollowsStyle(structureId, style);
				CrystalHollowsProjection.refreshStyles(manager, config);
			}
			// Keep the live group in step with the write.
			target.setStyleOverride(style);
			// When the edited group is a projection of the durable one, both must carry the style
			// or the live view lags behind.
			if (group != target) group.setStyleOverride(style);
		});
		// First marker's colour, or the static colour of an empty route.
		int argb = target.isEmpty() ? target.staticColor() : target.get(0).color();
		return new AppearanceTarget(scope,
			Component.literal(AmpersandFormatting.translate(target.name())),
			afterWrite, argb & 0xFFFFFF);
	}

	/** A single waypoint's editor: writes this marker's own look only — never the route or the
	 * shared structure. Null when there is nothing durable to write the look onto. */
	static AppearanceTarget waypoint(ActiveGroupManager manager, WaypointerConfig config, WaypointGroup group, int index, Runnable afterWrite) {
		// Bounds are checked before any get(index) below. An out-of-range index yields no editor
		// rather than an exception.
		if (index < 0 || index >= group.size()) return null;
		// Unlike route(), there is no redirect: the index only has meaning in this group, so it
		// must be its own durable target.
		if (DungeonRoomRouteLibrary.durableEditTarget(manager, group) != group) return null;
		AppearanceScope scope = AppearanceScope.waypoint(config, group, index, style -> group.setWaypointStyle(index, style));
		String waypointName = group.get(index).name();
		MutableComponent name = waypointName != null && !waypointName.isBlank()
			? Component.literal(AmpersandFormatting.translate(waypointName))
			// Unnamed waypoints show their number, without the leading "#".
			: Component.translatable("waypointer.screen.appearance.waypoint_number", group.displayIndexLabel(index).replaceFirst("^#", ""));
		return new AppearanceTarget(scope, name, afterWrite, group.get(index).color() & 0xFFFFFF);
	}

	/** The target's name on its waypoint colour, lifted toward white so dark colours stay
	 * readable. */
	Component coloredName() {
		if (color == NO_COLOR) return name;
		return name.copy().withColor(readable(color));
	}

	/** Blend darker-than-threshold colours toward white, preserving hue. */
	static int readable(int rgb) {
		// Worked example: pure blue 0x0000FF has luma 0.0722. The amount is (0.45 - 0.0722) / 0.45
		// * 0.6 ≈ 0.504, giving 0x8080FF. Black lifts the most (60%, to 0x999999). The lift
		// shrinks to zero at the threshold.
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		double luma = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255;
		final double THRESHOLD = 0.45;
		if (luma >= THRESHOLD) return rgb & 0xFFFFFF;
		double amount = (THRESHOLD - luma) / THRESHOLD * 0.6;
		return (int) Math.round(r + (255 - r) * amount) << 16
			| (int) Math.round(g + (255 - g) * amount) << 8
			| (int) Math.round(b + (255 - b) * amount);
	}

	/** Whether {@code key} belongs on this target's editor. */
	boolean includes(String key) {
		// Zone-level and other scopes show every field.
		return switch (scope.level()) {
			case WAYPOINT -> !WAYPOINT_HIDDEN.contains(key);
			case ROUTE -> !ROUTE_HIDDEN.contains(key);
			default -> true;
		};
	}

	/** The display name to attribute one breadcrumb layer to. */
	Component sourceLabel(AppearanceScope.Layer layer) {
		// A null layer means nothing overrides the value, so it comes from the global defaults.
		if (layer == null) return Component.translatable("waypointer.screen.appearance.source.global");
		return switch (layer.level()) {
			case WAYPOINT, GLOBAL -> name;
			case ROUTE -> Component.translatable("waypointer.screen.appearance.source.route");
			case ZONE -> zoneLabel(layer.key());
			case SAVED_STYLE -> Component.translatable("waypointer.screen.appearance.source.saved_style", layer.key());
		};
	}

	/** The editor's inheritance trail, root-first: Global, each enclosing zone, Route, its name. */
	List<Component> breadcrumb() {
		List<Component> crumbs = new ArrayList<>();
		crumbs.add(Component.translatable("waypointer.screen.appearance.source.global"));
		for (AppearanceScope.Layer layer : scope.parents()) {
			// Only zone layers join the trail.
			if (layer.level() == AppearanceScope.Level.ZONE) crumbs.add(zoneLabel(layer.key()));
		}
		// A waypoint's trail gets a generic Route step between its zones and its own name.
		if (scope.level() == AppearanceScope.Level.WAYPOINT) {
			crumbs.add(Component.translatable("waypointer.screen.appearance.source.route"));
		}
		crumbs.add(coloredName());
		return crumbs;
	}

	/** Dungeon room behind this look, when it has one: the first enclosing zone that is a known
	 * room. */
	Component roomName() {
		// The first zone layer in parents() order that the room catalogue knows wins. Returns null
		// when none is a room.
		for (AppearanceScope.Layer layer : scope.parents()) {
			if (layer.level() == AppearanceScope.Level.ZONE
				&& dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomData.entry(layer.key()) != null) {
				return zoneLabel(layer.key());
			}
		}
		return null;
	}

	/** Display name for a zone row. The family rows are translatable; other keys resolve through
	 * the room catalogue, falling back to {@link Zone#displayName()}. */
	static Component zoneLabel(String zoneKey) {
		return switch (zoneKey) {
			case "dungeon" -> Component.translatable("waypointer.screen.appearance.zone.dungeon");
			case "mineshaft" -> Component.translatable("waypointer.screen.appearance.zone.mineshaft");
			case "crystal_hollows" -> Component.translatable("waypointer.screen.appearance.zone.crystal_hollows");
			default -> {
				var room = dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomData.entry(zoneKey);
				yield Component.literal(room != null ? room.displayName() : Zone.fromId(zoneKey).displayName());
			}
		};
	}

	/** Zone keys to offer in the zone-row switcher: the given zone's own keys (other than the
	 * families), then the family rows. */
	static List<String> switcherZoneKeys(Zone zone) {
		return switcherZoneKeys(zone, List.of(), List.of());
	}

	/** As {@link #switcherZoneKeys(Zone)}, plus the single zone key of each offered id that isn't
	 * listed yet and isn't a dungeon room, sorted by display name. */
	static List<String> switcherZoneKeys(Zone zone, Collection<String> primary, Collection<String> secondary) {
		List<String> keys = new ArrayList<>();
		// Unknown and private-world zones contribute no specific rows, only the family rows.
		if (zone != null && zone != Zone.UNKNOWN && zone != Zone.PRIVATE_WORLD) {
			// The zone's own specific keys come first; the family rows follow below.
			for (String key : WaypointStyles.zoneKeys(zone.id())) {
				if (!ZONE_FAMILIES.contains(key)) keys.add(key);
			}
		}
		keys.addAll(ZONE_FAMILIES);
		// Extra rows sorted by visible name, id as the stable tiebreak.
		java.util.TreeMap<String, String> labeled = new java.util.TreeMap<>();
		// The map key is the lowercased label plus "|" plus the id. The same key offered twice, or
		// by both collections, collapses to one row, and the order of the two collections does not
		// matter.
		java.util.function.Consumer<String> add = offered -> {
			if (offered == null || offered.isBlank()) return;
			var offeredKeys = WaypointStyles.zoneKeys(offered);
			// Only an id that resolves to exactly one zone key is offered.
			if (offeredKeys.size() != 1) return;
			String offeredKey = offeredKeys.getFirst();
			// Rows already listed, the unknown and private-world zones, and dungeon rooms are
			// never added as extra rows.
			if (keys.contains(offeredKey)
				|| offeredKey.equals(Zone.PRIVATE_WORLD.id())
				|| offeredKey.equals(Zone.UNKNOWN.id())
				|| DungeonRoomData.entry(offeredKey) != null) return;
			labeled.put(zoneLabel(offeredKey).getString().toLowerCase(java.util.Locale.ROOT) + "|" + offeredKey, offeredKey);
		};
		primary.forEach(add);
		secondary.forEach(add);
		keys.addAll(labeled.values());
		return keys;
	}
}
