// Stand-in for Minecraft's ServerboundSignUpdatePacket (game not available here): the four lines the player wrote on a sign, sent to the server.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, String[] lines) implements Packet<Object> {
    public ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, String line1, String line2, String line3, String line4) {
        this(pos, isFrontText, new String[] {line1, line2, line3, line4});
    }
}
