/*
 * Records which SkyMeSound each SoundInstance belongs to so volume can be scaled per sound. play
 * and with set a thread-local marker, and onPlay tags any instance seen inside that scope. tag
 * attaches a sound explicitly, and preview instances go in a separate map so their factor ignores
 * mute. Config edits only set a flag, and the save happens later in saveIfChanged.
 */
package dev.altevo.skyme.features.sounds.skyme;

import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.jspecify.annotations.Nullable;

public final class SkyMeSounds {

    /**
     * Holds the sound for the innermost play or with call on this thread.
     */
    private static final ThreadLocal<SkyMeSound> CURRENT = new ThreadLocal<>();
    /**
     * Weak keys mean tagging does not keep a sound instance reachable. The synchronized wrapper
     * guards each individual map call.
     */
    private static final Map<SoundInstance, SkyMeSound> TAGGED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<SoundInstance, SkyMeSound> PREVIEWS = Collections.synchronizedMap(new WeakHashMap<>());

    private SkyMeSounds() {
    }

    public static void play(SkyMeSound sound, Runnable play) {
        SkyMeSound previous = CURRENT.get();
        CURRENT.set(sound);
        try {
            play.run();
        } finally {
            // Restores the outer value rather than clearing it, so in play(A, () -> play(B, r))
            // the inner call hands back A once it ends.
            restore(previous);
        }
    }

    public static <T> T with(SkyMeSound sound, Supplier<T> play) {
        SkyMeSound previous = CURRENT.get();
        CURRENT.set(sound);
        try {
            return play.get();
        } finally {
            restore(previous);
        }
    }

    private static void restore(@Nullable SkyMeSound previous) {
        if (previous == null) {
            // Removes the thread's slot entirely instead of storing null.
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }

    public static <T extends SoundInstance> T tag(SkyMeSound sound, T instance) {
        TAGGED.put(instance, sound);
        return instance;
    }

    public static @Nullable SkyMeSound onPlay(SoundInstance instance) {
        SkyMeSound current = CURRENT.get();
        if (current != null)
            TAGGED.putIfAbsent(instance, current);
        return soundOf(instance);
    }

    public static boolean isPreview(SoundInstance instance) {
        return PREVIEWS.containsKey(instance);
    }

    public static @Nullable SkyMeSound soundOf(SoundInstance instance) {
        // A preview mapping takes precedence over a tag for the same instance.
        SkyMeSound preview = PREVIEWS.get(instance);
        return preview != null ? preview : TAGGED.get(instance);
    }

    public static float factor(SoundInstance instance, SkyMeSound sound) {
        // Previews use the percent alone and ignore mute. A muted sound at 80 previews at 0.8 but
        // plays at 0 otherwise.
        return PREVIEWS.containsKey(instance) ? sound.percent() / 100.0F : sound.factor();
    }

    public static SoundInstance preview(SkyMeSound sound) {
        SoundInstance instance = previewInstance(sound);
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    public static SoundInstance previewInstance(SkyMeSound sound) {
        // The instance plays at the sound's sample pitch with volume 1.0. It is registered in
        // PREVIEWS before being returned, so later lookups already see it as a preview.
        SoundInstance instance = SimpleSoundInstance.forUI(sound.sample(), sound.samplePitch, 1.0F);
        PREVIEWS.put(instance, sound);
        return instance;
    }

    /**
     * Set by markChanged and read by saveIfChanged, which lets many edits share one save.
     */
    private static boolean changed = false;

    public static void markChanged() {
        changed = true;
    }

    public static void saveIfChanged() {
        if (!changed)
            return;

        // Reset before saving, so each batch of edits triggers exactly one save call.
        changed = false;
        SkyMeConfigManager.save();
    }

    /**
     * For each sound, setPercent(100) removes its map entry or writes 100 to its dedicated field,
     * and setMuted(false) unmutes it. The save then runs at once, whatever the changed flag says.
     */
    public static void resetAll() {
        for (SkyMeSound sound : SkyMeSound.values()) {
            sound.setPercent(SkyMeSound.DEFAULT_PERCENT);
            sound.setMuted(false);
        }
        SkyMeConfigManager.save();
    }
}
