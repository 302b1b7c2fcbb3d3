package dev.altevo.skyme.features.waypointer.api;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

/**
 * Public vocabulary for how a group is loaded, mirroring
 * {@link WaypointGroup.LoadMode}.
 */
public enum RouteLoadMode {
	STATIC,
	SEQUENCE;

	WaypointGroup.LoadMode toCore() {
		// No default branch, so a new constant in either enum fails compilation until mapped here.
		return switch (this) {
			case STATIC -> WaypointGroup.LoadMode.STATIC;
			case SEQUENCE -> WaypointGroup.LoadMode.SEQUENCE;
		};
	}

	static RouteLoadMode fromCore(WaypointGroup.LoadMode mode) {
		return switch (mode) {
			case STATIC -> STATIC;
			case SEQUENCE -> SEQUENCE;
		};
	}
}
