// Stand-in for the game's DataComponentHolder (game not available here): an object that owns a component map and reads through it.
package net.minecraft.core.component;

public interface DataComponentHolder extends DataComponentGetter {
    DataComponentMap getComponents();

    @Override
    default <T> T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    default boolean has(DataComponentType<?> type) {
        return getComponents().has(type);
    }
}
