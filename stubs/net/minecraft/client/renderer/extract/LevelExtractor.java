// Stand-in for the game's level extraction (game not available here): which entities a frame would draw; nothing is extracted.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class LevelExtractor {
    private boolean needsFullRebuild;

    public void allChanged() {
        needsFullRebuild = true;
    }

    public boolean isEntityVisible(Entity entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    public void extract(DeltaTracker deltaTracker, Camera camera, float partialTicks) {
        // Only clears the flag here, so no entities or chunks are gathered, unlike the game.
        needsFullRebuild = false;
    }
}
