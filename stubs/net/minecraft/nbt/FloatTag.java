// Stand-in for the game's FloatTag (game not available here): a float NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
