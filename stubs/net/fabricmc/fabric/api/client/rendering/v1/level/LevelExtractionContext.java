// Stand-in for Fabric API's level extraction context (library not available here): what a listener reads while the world's render state is gathered.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelExtractionContext {
    LevelRenderState levelState();

    LevelRenderer levelRenderer();

    DeltaTracker deltaTracker();
}
