// Stand-in for YACL's ValueFormatter (library not available here): turns a value into the text a control shows.
package dev.isxander.yacl3.api.controller;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ValueFormatter<T> {
    Component format(T value);
}
