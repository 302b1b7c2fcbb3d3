// Stand-in for the game's ShortTag (game not available here): a short NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record ShortTag(short value) implements Tag {
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
