// Stand-in for the game's level renderer (game not available here): keeps the debug gizmos added on the main thread; draws nothing.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.gizmos.SimpleGizmoCollector;

public class LevelRenderer {
    private final List<SimpleGizmoCollector.GizmoInstance> mainThreadGizmos = new ArrayList<>();

    public void addMainThreadGizmos(List<SimpleGizmoCollector.GizmoInstance> gizmos) {
        mainThreadGizmos.addAll(gizmos);
    }

    /** Stand-in only: the gizmos added so far. */
    public List<SimpleGizmoCollector.GizmoInstance> mainThreadGizmos() {
        return mainThreadGizmos;
    }
}
