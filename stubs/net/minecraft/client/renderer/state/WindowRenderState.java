// Stand-in for the game's window render state (game not available here): the window size of the frame.
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    public int width = 1920;
    public int height = 1080;
    public int guiScale = 2;
}
