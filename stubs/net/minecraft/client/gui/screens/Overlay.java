// Stand-in for the game's overlay base (game not available here): something drawn over everything, like the loading screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        // Always true here; the game's base Overlay returns false.
        return true;
    }
}
