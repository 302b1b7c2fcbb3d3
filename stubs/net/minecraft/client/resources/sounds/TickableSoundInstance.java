// Stand-in for the game's sound that changes while it plays (game not available here): ticked each client tick until stopped.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
