// Stand-in for the game's server transfer state (game not available here): the cookies carried to a new server.
package net.minecraft.client.multiplayer;

import java.util.Map;
import net.minecraft.resources.Identifier;

public record TransferState(Map<Identifier, byte[]> cookies) {
}
