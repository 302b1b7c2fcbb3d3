// Stand-in for the game's resource pack screen (game not available here): a titled screen.
package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists no packs in this stub, unlike the game.
 */
public class PackSelectionScreen extends Screen {
    public PackSelectionScreen(Component title) {
        super(title);
    }
}
