// Stand-in for Minecraft's ClientboundDamageEventPacket (game not available here): an entity took damage of some type.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public record ClientboundDamageEventPacket(int entityId, Holder<DamageType> sourceType, int sourceCauseId, int sourceDirectId)
        implements Packet<ClientGamePacketListener> {
    /**
     * This stub has no source position, so the source is always built from the two entity ids; the
     * game's packet builds a position-based source when one is present.
     */
    public DamageSource getSource(Level level) {
        return new DamageSource(sourceType, level.getEntity(sourceDirectId), level.getEntity(sourceCauseId));
    }
}
