// Stand-in for the game's mouse handler (game not available here): keeps the cursor position.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private double accumulatedDX;
    private double accumulatedDY;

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
        // Only an open screen gets scrolls here. With no screen, the game scrolls the hotbar or
        // the spectator menu, and it applies the scroll settings first.
        if (minecraft.gui.screen() != null) {
            double x = getScaledXPos(minecraft.getWindow());
            double y = getScaledYPos(minecraft.getWindow());
            minecraft.gui.screen().mouseScrolled(x, y, horizontal, vertical);
        }
    }

    /** Stand-in only: moves the cursor (window pixels); in game the movement turns the player. */
    public void setPosition(double x, double y) {
        accumulatedDX += x - xpos;
        accumulatedDY += y - ypos;
        this.xpos = x;
        this.ypos = y;
    }

    /** A button went down (action 1) or up (action 0): the open screen gets the click or release at the cursor. */
    private void onButton(long window, MouseButtonInfo buttonInfo, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.screen();
        // With no screen open, the press is dropped here. The game then passes it to the key
        // mappings, such as attack or use.
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), buttonInfo);
        if (action == 1) screen.mouseClicked(event, false);
        else screen.mouseReleased(event);
    }

    /** Stand-in only: a press or release of a mouse button, as the window reports it. */
    public void press(MouseButtonInfo buttonInfo, boolean down) {
        onButton(0L, buttonInfo, down ? 1 : 0);
    }

    /** Turns the player by the mouse movement since the last turn, scaled by the sensitivity setting. */
    private void turnPlayer(double movementTime) {
        Minecraft minecraft = Minecraft.getInstance();
        double sensitivity = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double scale = sensitivity * sensitivity * sensitivity * 8.0;
        // Smooth camera only halves the turn here, where the game smooths the movement instead.
        // Invert-mouse and the spyglass slowdown are also ignored here, and the turn applies
        // whenever no screen is open rather than when the mouse is grabbed.
        if (minecraft.options.smoothCamera) scale *= 0.5;
        if (minecraft.player != null && minecraft.gui.screen() == null) {
            minecraft.player.setYRot(minecraft.player.getYRot() + (float) (accumulatedDX * scale * 0.15));
            minecraft.player.setXRot(Math.clamp(minecraft.player.getXRot() + (float) (accumulatedDY * scale * 0.15), -90.0F, 90.0F));
        }
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    /** Stand-in only: one frame of mouse handling (turns the player). */
    public void handleAccumulatedMovement() {
        turnPlayer(0.0);
    }
}
