// Stand-in for Minecraft's SimpleGizmoCollector (game not available here): collects submitted shapes until they are drained.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

public class SimpleGizmoCollector {
    private final List<GizmoInstance> gizmos = new ArrayList<>();

    public GizmoProperties add(Gizmo gizmo) {
        GizmoInstance instance = new GizmoInstance(gizmo, new GizmoProperties());
        gizmos.add(instance);
        return instance.properties();
    }

    /** Everything submitted since the last drain, oldest first; the collector is empty afterwards. */
    public List<GizmoInstance> drainGizmos() {
        List<GizmoInstance> drained = List.copyOf(gizmos);
        gizmos.clear();
        return drained;
    }

    public record GizmoInstance(Gizmo gizmo, GizmoProperties properties) {
    }
}
