// Stand-in for the game's narratable element (game not available here): an element that can describe itself to the narrator.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    /**
     * Defaults to NONE here, while the game's interface has each element return its own priority.
     */
    default NarrationPriority narrationPriority() {
        return NarrationPriority.NONE;
    }

    default void updateNarration(NarrationElementOutput output) {
    }

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED
    }
}
