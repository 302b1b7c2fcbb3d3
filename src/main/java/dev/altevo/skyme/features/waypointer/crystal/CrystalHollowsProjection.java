/*
 * Applies the per-structure style from the config to every waypoint group tied to a Crystal
 * Hollows structure. A stored structure route is matched directly through
 * CrystalHollowsStructureRoutes. A generated runtime copy is matched through the group its
 * runtimeSourceGroupId names, so the copy and its source carry the same look. Only groups whose
 * style actually differs are updated.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;

/** The look shared by every route of one Crystal Hollows structure, stored per structure in the config. */
public final class CrystalHollowsProjection {
    private CrystalHollowsProjection() {}

    /** The structure id of a stored structure route, or null for any other route. */
    public static String structureIdForGroup(WaypointGroup group) {
        CrystalHollowsStructure structure = CrystalHollowsStructureRoutes.structureFor(group);
        return structure == null ? null : structure.id();
    }

    /** Gives every structure route (and its projected copy) the shared look of its structure. */
    public static void refreshStyles(ActiveGroupManager manager, WaypointerConfig config) {
        boolean changed = false;
        for (WaypointGroup group : manager.allGroups()) {
            String structureId = structureIdForGroup(group);
            WaypointGroup source = group;
            // A generated copy has no structure of its own, so its structure id is taken from the
            // stored group it was made from. The style is still set on the copy itself.
            if (structureId == null && CrystalHollowsStructureRouteSync.isGeneratedGroup(group)) {
                source = manager.get(group.runtimeSourceGroupId());
                structureId = structureIdForGroup(source);
            }
            if (structureId == null) continue;
            WaypointStyle style = config.crystalHollowsStyle(structureId);
            if (!style.equals(group.styleOverride())) {
                group.setStyleOverride(style);
                changed = true;
            }
        }
        // Listeners are told once, after all groups are updated, and not at all when every style
        // already matched.
        if (changed) manager.fireDataChanged();
    }
}
