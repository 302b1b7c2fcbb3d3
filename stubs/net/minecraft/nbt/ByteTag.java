// Stand-in for the game's ByteTag (game not available here): a byte NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record ByteTag(byte value) implements Tag {
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
