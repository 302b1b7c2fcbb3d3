// Stand-in for Minecraft's ClientboundSoundPacket (game not available here): a sound the server plays at a position, with its category, volume and pitch.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps positions as full doubles and stores no seed, whereas the game's packet rounds coordinates
 * to eighths of a block and carries a random seed.
 */
public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public SoundSource getSource() {
        return source;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
