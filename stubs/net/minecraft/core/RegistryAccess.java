// Stand-in for Minecraft's RegistryAccess (game not available here): the set of registries of a connection or world.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen(List.of());

    /** A fixed list of registries, found by their key. */
    record Frozen(List<? extends Registry<?>> registries) implements RegistryAccess {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            for (Registry<?> registry : registries) {
                if (registry.key().equals(key)) {
                    return Optional.of((Registry<T>) registry);
                }
            }
            return Optional.empty();
        }
    }
}
