// Stand-in for the game's narrator (game not available here): keeps nothing, says nothing.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    public void saySystemQueued(Component message) {
    }
}
