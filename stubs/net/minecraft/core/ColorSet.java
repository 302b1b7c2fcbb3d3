// Stand-in for the game's per-colour sets of blocks and items (game not available here): one entry for each dye colour.
package net.minecraft.core;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

public final class ColorSet<T> {
    private final Map<DyeColor, T> entries = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) {
        for (DyeColor color : DyeColor.values()) {
            entries.put(color, factory.apply(color));
        }
    }

    public T pick(DyeColor color) {
        return entries.get(color);
    }

    public T white() {
        return pick(DyeColor.WHITE);
    }

    public T orange() {
        return pick(DyeColor.ORANGE);
    }

    public T magenta() {
        return pick(DyeColor.MAGENTA);
    }

    public T lightBlue() {
        return pick(DyeColor.LIGHT_BLUE);
    }

    public T yellow() {
        return pick(DyeColor.YELLOW);
    }

    public T lime() {
        return pick(DyeColor.LIME);
    }

    public T pink() {
        return pick(DyeColor.PINK);
    }

    public T gray() {
        return pick(DyeColor.GRAY);
    }

    public T lightGray() {
        return pick(DyeColor.LIGHT_GRAY);
    }

    public T cyan() {
        return pick(DyeColor.CYAN);
    }

    public T purple() {
        return pick(DyeColor.PURPLE);
    }

    public T blue() {
        return pick(DyeColor.BLUE);
    }

    public T brown() {
        return pick(DyeColor.BROWN);
    }

    public T green() {
        return pick(DyeColor.GREEN);
    }

    public T red() {
        return pick(DyeColor.RED);
    }

    public T black() {
        return pick(DyeColor.BLACK);
    }
}
