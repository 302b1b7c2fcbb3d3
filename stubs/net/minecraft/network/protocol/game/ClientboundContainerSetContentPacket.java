// Stand-in for Minecraft's ClientboundContainerSetContentPacket (game not available here): every item of an open container.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem)
        implements Packet<ClientGamePacketListener> {
}
