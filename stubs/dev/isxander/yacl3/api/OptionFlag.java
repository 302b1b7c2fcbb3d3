// Stand-in for YACL's OptionFlag (library not available here): an action run with the client after a changed option is saved.
package dev.isxander.yacl3.api;

import net.minecraft.client.Minecraft;

@FunctionalInterface
public interface OptionFlag {
    void accept(Minecraft client);
}
