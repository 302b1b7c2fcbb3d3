/*
 * Sends edits on dungeon room routes to where they last. A projected copy in the world is
 * runtime-only and rebuilt from its stored source, so durableEditTarget maps the copy back to that
 * source. applyProgress changes every copy of the route so the shown and stored sides agree.
 * setRouteEnabled keeps at most one shown stored route per room.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.dungeon.config.DungeonConfig;

import java.util.function.Consumer;

/** Edits aimed at a room route go to its stored definition, whether they start there or at its projection. */
public final class DungeonRoomRouteLibrary {
    private DungeonRoomRouteLibrary() {}

    /**
     * The group an edit must land on to last: the stored route behind a projected room route, the
     * group itself when it is stored, and null for a runtime group with nothing stored behind it.
     */
    public static WaypointGroup durableEditTarget(ActiveGroupManager manager, WaypointGroup group) {
        if (group == null) return null;
        if (DungeonRoomRouteProjection.isGeneratedGroup(group)) return manager.get(group.runtimeSourceGroupId());
        return group;
    }

    /** Applies a progress change to the route and to the other side of a room projection, so both agree. */
    public static void applyProgress(ActiveGroupManager manager, WaypointGroup group, Consumer<WaypointGroup> change) {
        // The change lands on the given group first, then on its stored source when that is a
        // different group.
        change.accept(group);
        WaypointGroup durable = durableEditTarget(manager, group);
        if (durable != null && durable != group) change.accept(durable);
        // When the change starts from a stored dungeon route, every generated projection made from
        // it is updated too, so progress on the definition shows at once in the world.
        if (!DungeonRoomRouteProjection.isGeneratedGroup(group) && group.routeKind() == WaypointGroup.RouteKind.DUNGEON) {
            for (WaypointGroup other : manager.allGroups()) {
                if (DungeonRoomRouteProjection.isGeneratedGroup(other) && group.id().equals(other.runtimeSourceGroupId())) {
                    change.accept(other);
                }
            }
        }
    }

    /**
     * Shows or hides a room route. A room shows one route at a time, so showing one hides the
     * room's other routes. The projection follows only while dungeon routes are on.
     */
    public static void setRouteEnabled(ActiveGroupManager manager, DungeonConfig config, WaypointGroup group, boolean shown) {
        WaypointGroup durable = durableEditTarget(manager, group);
        // With no stored group behind it, only the group itself is toggled and no other route is
        // hidden.
        if (durable == null) {
            group.setEnabled(shown);
            return;
        }
        DungeonRoomRouteSync.batched(() -> {
            if (shown) {
                for (WaypointGroup other : manager.groupsForZone(durable.zoneId())) {
                    // Only stored dungeon routes in the same room zone are hidden; runtime copies
                    // and other kinds of route are left alone.
                    if (other != durable && other.routeKind() == WaypointGroup.RouteKind.DUNGEON && !other.runtimeOnly()) {
                        other.setEnabled(false);
                    }
                }
            }
            durable.setEnabled(shown);
            // The projection follows the shown flag only while a config is given and enabled.
            // Hiding therefore always hides it, but showing can leave it hidden.
            if (durable != group) group.setEnabled(shown && config != null && config.enabled());
        });
    }
}
