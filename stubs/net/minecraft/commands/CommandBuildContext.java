// Stand-in for Minecraft's CommandBuildContext (game not available here): the registries handed to command registration.
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public interface CommandBuildContext extends HolderLookup.Provider {
    /** No registries unless made from some. */
    @Override
    default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.empty();
    }

    /**
     * Takes no feature flags, where the game's simple also takes the enabled feature set.
     */
    static CommandBuildContext simple(HolderLookup.Provider registries) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return registries.lookup(key);
            }
        };
    }

    static CommandBuildContext empty() {
        return simple(RegistryAccess.EMPTY);
    }
}
