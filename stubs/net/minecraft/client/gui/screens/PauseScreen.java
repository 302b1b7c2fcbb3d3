// Stand-in for the game's pause menu (game not available here): the menu opened with Escape in game.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Builds no buttons, unlike the game's pause menu.
 */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }
}
