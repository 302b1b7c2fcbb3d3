// Stand-in for the game's ResourceKey (game not available here): names an entry (an Identifier) inside a named registry.
package net.minecraft.resources;

import java.util.Objects;
import net.minecraft.core.Registry;

/**
 * Each create call builds a new object, unlike the game, which interns keys so equal keys share
 * one instance; compare these with equals, not ==.
 */
public final class ResourceKey<T> {
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return new ResourceKey<>(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    public Identifier registry() {
        return registryName;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceKey<?> that && registryName.equals(that.registryName)
                && identifier.equals(that.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registryName, identifier);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
