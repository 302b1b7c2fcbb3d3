// Stand-in for the game's DataComponentType (game not available here): the key of one kind of data component, with the codec that reads it.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public interface DataComponentType<T> {
    Codec<T> codec();
}
