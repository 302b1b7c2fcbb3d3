/*
 * Builds count phrases from a language key chosen by whether the count is exactly one, with an
 * English fallback.
 */
package dev.altevo.skyme.features.waypointer.i18n;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Counted nouns ("1 route", "3 waypoints") from the language file. */
public final class Counts {
    private Counts() {}

    /** {@code waypointer.count.<noun>.one} for 1, {@code waypointer.count.<noun>.other} otherwise. */
    public static MutableComponent of(String noun, int count) {
        String key = "waypointer.count." + noun + (count == 1 ? ".one" : ".other");
        // The fallback only appends "s", so 0 and 2 give "0 routes" and "2 routes". The count is
        // also passed as the translation argument.
        return Component.translatableWithFallback(key, count + " " + noun + (count == 1 ? "" : "s"), count);
    }
}
