// Stand-in for the game's FontDescription (game not available here): names the font a piece of text uses.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
