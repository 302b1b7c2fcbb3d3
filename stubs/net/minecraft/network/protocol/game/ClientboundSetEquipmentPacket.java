// Stand-in for Minecraft's ClientboundSetEquipmentPacket (game not available here): items an entity now wears or holds.
package net.minecraft.network.protocol.game;

import java.util.Map;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final Map<EquipmentSlot, ItemStack> slots;

    public ClientboundSetEquipmentPacket(int entity, Map<EquipmentSlot, ItemStack> slots) {
        this.entity = entity;
        this.slots = slots;
    }

    public int getEntity() {
        return entity;
    }

    public Map<EquipmentSlot, ItemStack> getSlots() {
        return slots;
    }
}
