// Stand-in for the game's datafix References (game not available here): the names of the data types fixers apply to.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";

    private References() {
    }
}
