// Stand-in for Minecraft's EnumProperty (game not available here): a block state property taking enum values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Takes any enum here; the game's class also requires its values to be StringRepresentable.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, List<T> values) {
        super(name);
        this.values = values;
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }
}
