// Stand-in for Minecraft's Holder (game not available here): a reference to a registry value, optionally with its key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default boolean is(Identifier id) {
        return unwrapKey().map(key -> key.identifier().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        // Here the TagKey is asked whether it holds the key's id; in the game a holder answers
        // from the tags its registry bound to it.
        return unwrapKey().map(key -> tag.contains(key.identifier())).orElse(false);
    }

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> of(ResourceKey<T> key, T value) {
            return new Reference<>(key, value);
        }

        @Override
        public T value() {
            return value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
