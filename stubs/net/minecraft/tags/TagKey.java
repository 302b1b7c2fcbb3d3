// Stand-in for the game's TagKey (game not available here): a named group of registry entries; membership is decided by a rule over entry ids, as no data packs are loaded here.
package net.minecraft.tags;

import java.util.Objects;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Predicate<Identifier> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location, Predicate<Identifier> members) {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    /** A tag with no known members. */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        // Every tag made here matches no id, while in the game a tag's members come from the tag
        // files of the loaded data packs.
        return new TagKey<>(registry, location, id -> false);
    }

    /** A tag whose members are the entries whose id matches the rule. */
    static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, String name, Predicate<Identifier> members) {
        return new TagKey<>(registry, Identifier.withDefaultNamespace(name), members);
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public Identifier location() {
        return location;
    }

    public boolean contains(Identifier id) {
        return id != null && members.test(id);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TagKey<?> that && registry.equals(that.registry) && location.equals(that.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
