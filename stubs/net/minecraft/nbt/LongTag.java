// Stand-in for the game's LongTag (game not available here): a long NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
