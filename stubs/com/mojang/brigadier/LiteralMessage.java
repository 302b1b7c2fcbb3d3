// Stand-in for brigadier's plain message (library not available here): a fixed text.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}
