// Stand-in for the game's level render state (game not available here): the camera and block entities extracted for a frame.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public final WeatherRenderState weatherRenderState = new WeatherRenderState();
    public long gameTime;
}
