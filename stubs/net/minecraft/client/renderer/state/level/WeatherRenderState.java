// Stand-in for the game's weather render state (game not available here): the rain level of a frame.
package net.minecraft.client.renderer.state.level;

public class WeatherRenderState {
    public float intensity;
}
