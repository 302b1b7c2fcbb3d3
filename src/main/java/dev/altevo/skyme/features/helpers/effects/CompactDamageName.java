/*
 * Accessor pair for a replacement display name; both default bodies throw
 * UnsupportedOperationException, so only implementing types can answer these calls.
 */
package dev.altevo.skyme.features.helpers.effects;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public interface CompactDamageName {
    default @Nullable Component skyme$getDisplayName() {
        throw new UnsupportedOperationException("Implemented via Mixin");
    }

    default void skyme$setDisplayName(Component displayName) {
        throw new UnsupportedOperationException("Implemented via Mixin");
    }
}
