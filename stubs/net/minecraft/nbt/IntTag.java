// Stand-in for the game's IntTag (game not available here): a int NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
