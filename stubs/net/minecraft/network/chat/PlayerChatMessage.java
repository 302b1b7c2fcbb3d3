// Stand-in for the game's PlayerChatMessage (game not available here): a player's chat message with its sender, time and shown text (no signing here).
package net.minecraft.network.chat;

import java.time.Instant;
import java.util.UUID;

/**
 * Holds just sender, time and shown text; the game's record carries a signed body, signature and
 * link.
 */
public record PlayerChatMessage(UUID sender, Instant timeStamp, Component decoratedContent) {
}
