/*
 * Caches the subtitle text of each sound identifier and uses it, next to the identifier itself, to
 * filter sounds by a search string. subtitle checks the cache under its lock, queries the sound
 * manager outside it, then stores the result, null included. clear empties the cache so later
 * lookups query again.
 */
package dev.altevo.skyme.features.sounds;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Maps sound identifiers to their subtitle text, used for searching sounds. Sounds without a subtitle are
 * cached as null too, so they aren't looked up again.
 */
public final class SoundNames {

    private SoundNames() {
    }

    private static final Map<Identifier, String> SUBTITLES = new HashMap<>();

    public static @Nullable String subtitle(Identifier id) {
        synchronized (SUBTITLES) {
            if (SUBTITLES.containsKey(id)) return SUBTITLES.get(id);
        }
        // The lock is not held during the lookup, so concurrent calls for one id may each query
        // the sound manager.
        @Nullable String subtitle = null;
        try {
            var entry = Minecraft.getInstance().getSoundManager().getSoundEvent(id);
            Component component = entry == null ? null : entry.getSubtitle();
            if (component != null) subtitle = component.getString();
        } catch (Exception ignored) {
        }
        synchronized (SUBTITLES) {
            SUBTITLES.put(id, subtitle);
        }
        return subtitle;
    }

    public static boolean matches(Identifier id, String filter) {
        // The filter is compared as given against lowercased text, so it must already be
        // lowercase: "Block" never matches.
        if (filter.isEmpty()) return true;
        if (id.toString().toLowerCase(Locale.ROOT).contains(filter)) return true;
        var subtitle = subtitle(id);
        return subtitle != null && subtitle.toLowerCase(Locale.ROOT).contains(filter);
    }

    public static void clear() {
        synchronized (SUBTITLES) {
            SUBTITLES.clear();
        }
    }
}
