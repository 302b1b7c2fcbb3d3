// Stand-in for the game's lighting setups (game not available here): which lighting a draw would use; nothing is lit.
package com.mojang.blaze3d.platform;

public class Lighting {
    private Entry current = Entry.LEVEL;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI,
        PLAYER_SKIN
    }
}
