// Stand-in for the game's StringTag (game not available here): a text NBT value.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        // Always double-quoted here; the game may pick single quotes instead.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
