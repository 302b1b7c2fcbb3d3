// Stand-in for the game's DoubleTag (game not available here): a double NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
