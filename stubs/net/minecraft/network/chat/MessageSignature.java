// Stand-in for the game's MessageSignature (game not available here): the signature bytes of a signed chat message.
package net.minecraft.network.chat;

public record MessageSignature(byte[] bytes) {
}
