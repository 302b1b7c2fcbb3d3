// Stand-in for the game's PatchedDataComponentMap (game not available here): an item's default components with its own changes on top.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new LinkedHashMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch patch) {
        PatchedDataComponentMap map = new PatchedDataComponentMap(prototype);
        map.applyPatch(patch);
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        if (changed != null) {
            return (T) changed.orElse(null);
        }
        return prototype.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        if (value == null) {
            remove(type);
        } else {
            // A value equal to the prototype's is still kept as a change here; the game's map
            // drops such entries, so asPatch and equals can differ.
            patch.put(type, Optional.of(value));
        }
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (prototype.has(type)) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return previous;
    }

    public void applyPatch(DataComponentPatch changes) {
        changes.entrySetView().forEach((type, value) -> {
            if (value.isPresent()) {
                // As in set, a present value equal to the prototype's stays in the patch here,
                // unlike the game.
                patch.put(type, value);
            } else if (prototype.has(type)) {
                patch.put(type, Optional.empty());
            } else {
                patch.remove(type);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch asPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value.isPresent()) {
                builder.set((DataComponentType) type, value.get());
            } else {
                builder.remove(type);
            }
        });
        return builder.build();
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch));
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((type, value) -> {
            if (value.isPresent()) {
                keys.add(type);
            } else {
                keys.remove(type);
            }
        });
        return keys;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PatchedDataComponentMap that && prototype.equals(that.prototype) && patch.equals(that.patch);
    }

    @Override
    public int hashCode() {
        return prototype.hashCode() * 31 + patch.hashCode();
    }
}
