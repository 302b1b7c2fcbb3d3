// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (game not available here): players removed from the tab list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
}
