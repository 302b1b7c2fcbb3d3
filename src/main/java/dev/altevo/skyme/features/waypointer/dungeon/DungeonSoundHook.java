/*
 * Keeps one process-wide sound listener that onSoundPacket calls. setListener replaces it, and
 * passing null stops forwarding.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

/** Static bridge that forwards sound packets to the registered listener. */
public final class DungeonSoundHook {

    /**
     * Marked volatile so a listener set on one thread is seen by the thread that delivers packets.
     */
    private static volatile Listener listener;

    private DungeonSoundHook() {}

    public static void setListener(Listener delegate) {
        listener = delegate;
    }

    public static void onSoundPacket(net.minecraft.sounds.SoundEvent sound, float pitch, double x, double y, double z) {
        // Reads the field once so a listener cleared between the null check and the call cannot
        // cause a NullPointerException.
        Listener delegate = listener;
        if (delegate != null) delegate.onSound(sound, pitch, x, y, z);
    }

    @FunctionalInterface
    public interface Listener {
        void onSound(net.minecraft.sounds.SoundEvent sound, float pitch, double x, double y, double z);
    }
}
