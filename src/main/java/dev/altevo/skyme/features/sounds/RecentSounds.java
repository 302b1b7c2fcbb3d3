package dev.altevo.skyme.features.sounds;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Keeps track of the sounds that the game has actually played. Every playback is recorded with how
 * often it happened and whether it was silenced or not.
 * <p>
 * Entries are kept most-recent last in a bounded map. Playing a sound again moves it to the end, and
 * the oldest entry is dropped once the limit is exceeded.
 */
public final class RecentSounds {

    /**
     * Upper bound on tracked entries; once a new key pushes the size past this, the oldest entry
     * is evicted.
     */
    public static final int LIMIT = 150;

    private RecentSounds() {
    }

    public record Heard(Identifier id, @Nullable Component subtitle, long lastMillis, int count,
                        boolean silenced, @Nullable SkyMeSound skyMe) {
    }

    private static final LinkedHashMap<Identifier, Heard> HEARD = new LinkedHashMap<>();
    private static long version = 0;

    /**
     * Called for all playbacks and is thread safe. Logs what the game actually started.
     */
    public static void onPlay(SoundInstance sound, @Nullable WeighedSoundEvents weighed, boolean silenced) {
        // Previews are skipped so that trying out a sound never appears in this list.
        if (sound instanceof VolumeData.PreviewSoundInstance || SkyMeSounds.isPreview(sound)) return;
        var actuallyPlayedId = sound.getIdentifier(); // could be a variant
        if (actuallyPlayedId == null) return;
        var subtitle = weighed == null ? null : weighed.getSubtitle();
        var skyMe = SkyMeSounds.soundOf(sound);
        // All variants of one SkyMeSound share a single entry keyed by its feature id, while the
        // id field still records the variant actually played.
        var trackerKey = skyMe == null ? actuallyPlayedId : SkyMe.id("feature/" + skyMe.id()); // key by SkyMeSound

        synchronized (HEARD) {
            // Remove-then-put moves the key to the end, because a plain put on an existing key
            // keeps its old insertion position.
            var previous = HEARD.remove(trackerKey);
            HEARD.put(trackerKey, new Heard(actuallyPlayedId, subtitle, System.currentTimeMillis(),
                    previous == null ? 1 : previous.count() + 1, silenced, skyMe));
            // Each call adds at most one key, so dropping only the first (oldest) key keeps the
            // size at LIMIT.
            if (HEARD.size() > LIMIT) {
                Iterator<Identifier> iterator = HEARD.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
            // Bumped on every change so readers can compare versions and skip rebuilding when
            // nothing changed.
            version++;
        }
    }

    /**
     * Most recent first and a snapshot, it's safe to render or modify while this is being used.
     */
    public static List<Heard> list() {
        synchronized (HEARD) {
            var result = new ArrayList<>(HEARD.values());
            Collections.reverse(result);
            return result;
        }
    }

    public static long version() {
        synchronized (HEARD) {
            return version;
        }
    }

    public static void clear() {
        synchronized (HEARD) {
            HEARD.clear();
            version++;
        }
    }

    /**
     * A short "how long ago" label in seconds, minutes or hours.
     */
    public static Component ago(long playedAt, long now) {
        // A negative difference is clamped to 0. For example, 125000 ms gives 125 s, shown as 2
        // minutes, and 7200000 ms shows as 2 hours.
        var elapsed = Math.max(0, (now - playedAt) / 1000);
        if (elapsed < 60) return Component.translatable("skyme.sounds.recent.secondsAgo", elapsed);
        if (elapsed < 3600) return Component.translatable("skyme.sounds.recent.minutesAgo", elapsed / 60);
        return Component.translatable("skyme.sounds.recent.hoursAgo", elapsed / 3600);
    }

    /**
     * Takes the tracker key, which for SkyMe sounds is the feature id rather than the played id.
     */
    public static @Nullable Heard get(Identifier id) {
        synchronized (HEARD) {
            return HEARD.get(id);
        }
    }
}
