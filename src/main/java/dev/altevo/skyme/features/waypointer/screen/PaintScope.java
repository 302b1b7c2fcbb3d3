/*
 * Names one of four appearance levels (global, zone, route or a single waypoint) and reads, writes
 * or clears the waypoint paint stored there. `of` turns a selected appearance target into a scope,
 * resolving route and waypoint keys through the group manager and dropping to GLOBAL whenever a
 * group or index can't be resolved. `ownPaint` reads only the level's own value, `shownPaint`
 * falls back up the chain, and `apply` and `clear` change the config or the group and then fire a
 * change event on the manager.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.config.AppearanceScope;
import dev.altevo.skyme.features.waypointer.config.WaypointStyles;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointPaint;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomRouteLibrary;

/**
 * Which appearance scope a selection maps to, and how to read/write the paint at that scope.
 */
record PaintScope(AppearanceScope.Level level, String zoneKey, WaypointGroup group, int waypointIndex) {

	/**
	 * GLOBAL carries no zone key, no group and index -1, so `previewColor` takes its fixed-green
	 * branch for it.
	 */
	static final PaintScope GLOBAL = new PaintScope(AppearanceScope.Level.GLOBAL, null, null, -1);

	static PaintScope zone(String key) {
		return new PaintScope(AppearanceScope.Level.ZONE, key, null, -1);
	}

	static PaintScope route(WaypointGroup group) {
		return new PaintScope(AppearanceScope.Level.ROUTE, null, group, -1);
	}

	static PaintScope waypoint(WaypointGroup group, int index) {
		return new PaintScope(AppearanceScope.Level.WAYPOINT, null, group, index);
	}

	static PaintScope of(AppearanceTarget target, ActiveGroupManager manager) {
		if (target == null || manager == null) return GLOBAL;
		AppearanceScope scope = target.scope();
		return switch (scope.level()) {
			case ZONE -> zone(scope.key());
			case ROUTE -> {
				// The looked-up group goes through durableEditTarget before use; a key with no
				// matching group makes the selection fall back to GLOBAL.
				WaypointGroup group = durable(manager, manager.get(scope.key()));
				yield group == null ? GLOBAL : route(group);
			}
			case WAYPOINT -> {
				// Waypoint keys are "<group key>#<index>"
				int hash = scope.key().lastIndexOf('#');
				WaypointGroup group = hash < 0 ? null : durable(manager, manager.get(scope.key().substring(0, hash)));
				int index = hash < 0 ? -1 : parseIndex(scope.key().substring(hash + 1));
				// A key like "route#x" parses to -1, and "route#5" on a five-point route fails the
				// size check; both yield GLOBAL.
				yield group == null || index < 0 || index >= group.size() ? GLOBAL : waypoint(group, index);
			}
			default -> GLOBAL;
		};
	}

	/** Layered config for this scope (its own values over everything above it). */
	WaypointerConfig style(WaypointerConfig config) {
		return switch (level) {
			case ZONE -> AppearanceScope.zone(config, zoneKey).effective();
			case ROUTE -> WaypointStyles.resolve(config, group, null);
			case WAYPOINT -> WaypointStyles.resolve(config, group, waypoint());
			default -> config;
		};
	}

	/** Paint at this scope only, inheritance stops here (null = inherited). */
	WaypointPaint ownPaint(WaypointerConfig config) {
		return switch (level) {
			// Zone and waypoint levels store the paint as a code string under "waypointPaint" and
			// decode it here.
			case ZONE -> WaypointPaint.fromCode(config.zoneStyle(zoneKey).values().get("waypointPaint"));
			case ROUTE -> group.paint();
			case WAYPOINT -> WaypointPaint.fromCode(waypoint().styleOverride().values().get("waypointPaint"));
			// At the global level the own paint is the config default itself.
			default -> config.waypointPainterDefaultPaint();
		};
	}

	/** Paint the row previews show: own paint, then the route's paint for waypoints, then the layered default. */
	WaypointPaint shownPaint(WaypointerConfig config) {
		WaypointPaint own = ownPaint(config);
		if (own != null) return own;
		// Only waypoints get this middle step: a route-level paint wins over the layered default.
		if (level == AppearanceScope.Level.WAYPOINT && group.paint() != null) return group.paint();
		return style(config).waypointPainterDefaultPaint();
	}

	void apply(WaypointerConfig config, ActiveGroupManager manager, WaypointPaint paint) {
		switch (level) {
			case ZONE -> {
				writeStyle(config, AppearanceScope.zone(config, zoneKey), paint);
				manager.fireDataChanged();
			}
			case ROUTE -> {
				group.setPaint(paint);
				// Applying a route paint also switches the route's paint on, while `clear` nulls
				// the paint and leaves that flag as it is.
				group.setPaintEnabled(true);
				manager.fireDataChangedFor(group);
			}
			case WAYPOINT -> {
				writeStyle(config, waypointScope(config), paint);
				// Route and waypoint changes notify for their group only, while zone and global
				// changes use the manager-wide event.
				manager.fireDataChangedFor(group);
			}
			default -> {
				config.setWaypointPainterDefaultPaint(paint);
				manager.fireDataChanged();
			}
		}
	}

	void clear(WaypointerConfig config, ActiveGroupManager manager) {
		switch (level) {
			case ZONE -> {
				AppearanceScope.zone(config, zoneKey).inherit("waypointPaint");
				manager.fireDataChanged();
			}
			case ROUTE -> {
				group.setPaint(null);
				manager.fireDataChangedFor(group);
			}
			case WAYPOINT -> {
				waypointScope(config).inherit("waypointPaint");
				manager.fireDataChangedFor(group);
			}
			default -> {
				config.setWaypointPainterDefaultPaint(null);
				manager.fireDataChanged();
			}
		}
	}

	/**
	 * Actual waypoint color standing in for the shape: the selected waypoint's color,
	 * the route's first color, or a fixed green for the zone/default levels (they cover many routes).
	 */
	int previewColor() {
		// Zone and global scopes have no group, so they land here.
		if (group == null) return 0x4FE05A;
		if (waypointIndex >= 0) return waypoint().color();
		// An empty route has no first waypoint to read, so its static color is used.
		return group.isEmpty() ? group.staticColor() : group.get(0).color();
	}

	private Waypoint waypoint() {
		return group.get(waypointIndex);
	}

	private AppearanceScope waypointScope(WaypointerConfig config) {
		// The callback stores the captured style back onto the group at this waypoint's index.
		return AppearanceScope.waypoint(config, group, waypointIndex,
		                                style -> group.setWaypointStyle(waypointIndex, style));
	}

	private static void writeStyle(WaypointerConfig config, AppearanceScope scope, WaypointPaint paint) {
		WaypointerConfig target = scope.effective();
		// A null paint is written as an empty code, then capture records only the "waypointPaint"
		// key into the scope.
		target.setWaypointPaint(paint == null ? "" : paint.toCode());
		scope.capture(target, "waypointPaint");
	}

	private static WaypointGroup durable(ActiveGroupManager manager, WaypointGroup group) {
		return group == null ? null : DungeonRoomRouteLibrary.durableEditTarget(manager, group);
	}

	private static int parseIndex(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
			// An unparsable suffix becomes -1, which `of` rejects as out of range.
			return -1;
		}
	}
}
