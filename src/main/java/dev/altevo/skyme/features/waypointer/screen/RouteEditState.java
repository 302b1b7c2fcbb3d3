/*
 * Captures a route's editable fields, including its waypoints, manual colors and which static
 * waypoints were reached, and writes them back onto a group in a fixed order. `capture` copies the
 * waypoint list and records reached waypoints as indices, so `restore` must put the waypoints back
 * before it replays those indices.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointPaint;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;

import java.util.List;
import java.util.stream.IntStream;

/** Snapshot of a route's editable state that can be restored onto a group. */
record RouteEditState(String name, String zoneId, boolean enabled, WaypointGroup.LoadMode loadMode,
		WaypointGroup.GradientMode gradientMode, int staticColor, int startColor, int endColor,
		double radius, WaypointGroup.RadiusSource radiusSource, boolean skipAhead, List<Waypoint> points,
		List<Integer> manualColors, int currentIndex, List<Integer> reached, String preset,
		WaypointStyle style, WaypointPaint paint, boolean paintEnabled) {
	static RouteEditState capture(WaypointGroup group) {
		// Reached state is saved as the indices i in 0..size-1 for which isStaticWaypointReached
		// holds.
		return new RouteEditState(group.name(), group.zoneId(), group.enabled(), group.loadMode(),
			group.gradientMode(), group.staticColor(), group.gradientStartColor(), group.gradientEndColor(),
			group.defaultRadius(), group.radiusSource(), group.skipAheadEnabled(), List.copyOf(group.waypoints()),
			group.manualColorSnapshot(), group.currentIndex(), IntStream.range(0, group.size())
				.filter(group::isStaticWaypointReached).boxed().toList(), group.stylePresetId(),
			group.styleOverride(), group.paint(), group.paintEnabled());
	}

	void restore(WaypointGroup group) {
		group.setName(name);
		group.setZoneId(zoneId);
		group.setEnabled(enabled);
		group.setLoadMode(loadMode);
		// Gradient mode is set to MANUAL while the waypoints and manual color snapshot go in, and
		// the saved mode is applied only afterwards.
		group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
		group.setStaticColor(staticColor);
		group.setGradientStartColor(startColor);
		group.setGradientEndColor(endColor);
		group.replaceWaypoints(points);
		group.setManualColorSnapshot(manualColors);
		group.setGradientMode(gradientMode);
		group.setDefaultRadius(radius);
		group.setRadiusSource(radiusSource);
		group.setSkipAheadEnabled(skipAhead);
		group.setCurrentIndex(currentIndex);
		// Reach state is cleared and then rebuilt from the saved indices, which refer to positions
		// in the restored point list.
		group.resetStaticReachState();
		reached.forEach(group::markStaticWaypointReached);
		group.setStylePresetId(preset);
		group.setStyleOverride(style);
		group.setPaint(paint);
		group.setPaintEnabled(paintEnabled);
	}
}
