// Stand-in for Minecraft's SynchedEntityData (game not available here): an entity's synced data values, keyed by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynchedEntityData {
    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> itemsById = new HashMap<>();

    public SynchedEntityData(SyncedDataHolder entity) {
        this.entity = entity;
    }

    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        itemsById.put(accessor.id(), new DataItem<>(accessor, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        DataItem<?> item = itemsById.get(accessor.id());
        return item == null ? null : (T) item.getValue();
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) itemsById.get(accessor.id());
        if (item == null) {
            define(accessor, value);
        } else {
            item.setValue(value);
        }
        // Listeners are told on every call here, even when the value is unchanged; the game
        // notifies only when the new value differs from the old one.
        entity.onSyncedDataUpdated(accessor);
    }

    /** Applies values received from the server, one entry at a time. */
    public void assignValues(List<DataValue<?>> entries) {
        for (DataValue<?> item : entries) {
            DataItem<?> dataItem = itemsById.get(item.id());
            if (dataItem != null) {
                assignValue(dataItem, item);
                entity.onSyncedDataUpdated(dataItem.getAccessor());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void assignValue(DataItem<T> dataItem, DataValue<?> value) {
        // The value is cast without checking its type, while the game checks that the entry's
        // serializer matches and throws IllegalStateException when it does not.
        dataItem.setValue((T) value.value());
    }

    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    public record DataValue<T>(int id, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), value);
        }
    }
}
