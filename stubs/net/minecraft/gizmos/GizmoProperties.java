// Stand-in for Minecraft's GizmoProperties (game not available here): how a submitted shape is drawn (on top of the world or not).
package net.minecraft.gizmos;

public class GizmoProperties {
    private boolean alwaysOnTop;

    public GizmoProperties setAlwaysOnTop() {
        this.alwaysOnTop = true;
        return this;
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }
}
