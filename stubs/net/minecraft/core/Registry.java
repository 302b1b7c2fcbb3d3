// Stand-in for Minecraft's Registry (game not available here): a named registry of game objects keyed by Identifier.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    Set<Identifier> keySet();

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    default boolean containsKey(Identifier id) {
        return keySet().contains(id);
    }
}
