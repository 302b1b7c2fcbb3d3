// Stand-in for YACL's NameableEnum (library not available here): an enum that names its own values for the enum controller.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

public interface NameableEnum {
    Component getDisplayName();
}
