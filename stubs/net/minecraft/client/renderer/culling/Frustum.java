// Stand-in for the game's view frustum (game not available here): with no real camera, everything counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        // Always true here, while the game tests the box against the camera's view planes.
        return true;
    }
}
