// Stand-in for the game's frame render state (game not available here): the level, GUI and window states of a frame.
package net.minecraft.client.renderer.state;

import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final GuiRenderState guiRenderState = new GuiRenderState();
    public final WindowRenderState windowRenderState = new WindowRenderState();
}
