/*
 * Classifies a waypoint in a SEQUENCE group as PREVIOUS, CURRENT or NEXT relative to the group's
 * current step. resolve then picks the matching caller-supplied color.
 */
package dev.altevo.skyme.features.waypointer.core;

/** Colors waypoints by their position relative to the current step of a sequence. */
public final class SequenceRoleColor {
    public enum Role {
        PREVIOUS,
        CURRENT,
        NEXT,
        NONE
    }

    private SequenceRoleColor() {}

    public static Role roleFor(WaypointGroup group, int index) {
        if (group == null
                || group.loadMode() != WaypointGroup.LoadMode.SEQUENCE
                || index < 0
                || index >= group.size())
            return Role.NONE;
        int current = group.currentIndex();
        int active = group.activeSubwaypointParentIndex();
        // For a main waypoint, being the active subwaypoint parent makes it CURRENT even when it
        // lies before the current index.
        if (!group.isSubwaypoint(index)) {
            if (index == active) return Role.CURRENT;
            if (index < current) return Role.PREVIOUS;
            if (index == current) return Role.CURRENT;
            return Role.NEXT;
        }
        int parent = group.parentMainIndex(index);
        // Otherwise a subwaypoint follows its parent, so with current 5 and parent 2 it is
        // PREVIOUS.
        if (parent == active || index == current || parent == current) return Role.CURRENT;
        return parent < current ? Role.PREVIOUS : Role.NEXT;
    }

    public static int resolve(WaypointGroup group, int index, boolean enabled,
                              int previous, int current, int next, int none) {
        // Masking keeps only the low 24 RGB bits, so 0xFF00FF00 becomes 0x00FF00.
        if (!enabled) return none & 0xFFFFFF;
        return switch (roleFor(group, index)) {
            case PREVIOUS -> previous & 0xFFFFFF;
            case CURRENT -> current & 0xFFFFFF;
            case NEXT -> next & 0xFFFFFF;
            case NONE -> none & 0xFFFFFF;
        };
    }
}
