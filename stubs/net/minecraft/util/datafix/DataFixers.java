// Stand-in for the game's DataFixers (game not available here): the game's upgrade rules for old saved data are not part of this stand-in, so data passes through unchanged.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public final class DataFixers {
    private static final DataFixer DATA_FIXER = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(com.mojang.datafixers.DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            return input;
        }
    };

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return DATA_FIXER;
    }
}
