// Stand-in for the game's DataComponentPatch (game not available here): components to set or remove on top of an item's defaults.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A present value sets the component; an empty Optional removes it. */
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = changes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<DataComponentType<?>, Optional<?>> entrySetView() {
        return Collections.unmodifiableMap(changes);
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public int size() {
        return changes.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch that && changes.equals(that.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            // A null value is stored here as an empty Optional, which reads as removal; the game's
            // builder wraps with Optional.of and rejects null.
            changes.put(type, Optional.ofNullable(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(changes));
        }
    }
}
