// Stand-in for the game's mouse handler (game not available here): keeps the cursor position.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** A scroll of the wheel: the open screen scrolls under the cursor. */
    private void onScroll(long window, double horizontal, double vertical) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() != null) {
            double x = getScaledXPos(minecraft.getWindow());
            double y = getScaledYPos(minecraft.getWindow());
            minecraft.gui.screen().mouseScrolled(x, y, horizontal, vertical);
        }
    }

    /** Stand-in only: moves the cursor (window pixels). */
    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
