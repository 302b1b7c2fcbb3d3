// Stand-in for the game window (game not available here): a fixed-size window with a GUI scale; no real window is opened.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 1920;
    private int height = 1080;
    private int guiScale = 2;
    private boolean fullscreen;

    /**
     * The size stays 1920 by 1080 until setSize changes it; window and framebuffer sizes are the
     * same here, while the game's Window keeps them apart.
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = Math.max(1, scale);
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleFullScreen() {
        fullscreen = !fullscreen;
    }

    /** No native window exists here: the handle is 0. */
    public long handle() {
        return 0L;
    }

    /** Stand-in only: resizes the window (pixels). */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
