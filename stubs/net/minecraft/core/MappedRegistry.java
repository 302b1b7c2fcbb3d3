// Stand-in for Minecraft's MappedRegistry (game not available here): a registry backed by an insertion-ordered map.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> idByValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public Holder.Reference<T> register(Identifier id, T value) {
        Holder.Reference<T> reference = Holder.Reference.of(ResourceKey.create(key, id), value);
        // A repeated id or value silently replaces the earlier entry here, whereas the game's
        // registry throws on duplicates.
        byId.put(id, reference);
        idByValue.put(value, id);
        return reference;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        return idByValue.get(value);
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> reference = id == null ? null : byId.get(id);
        return reference == null ? null : reference.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
