// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (game not available here): the item of one slot of an open container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/**
 * Only holds the four values; unlike the game's packet, it has no stream codec and cannot be
 * written, read or handled.
 */
public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack item;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }
}
