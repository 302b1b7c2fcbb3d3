// Stand-in for YACL's option group implementation (library not available here): keeps the values an OptionGroup.Builder was given.
package dev.isxander.yacl3.impl;

import java.util.List;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;

import net.minecraft.network.chat.Component;

public record OptionGroupImpl(Component name, OptionDescription description, List<? extends Option<?>> options, boolean collapsed,
        boolean isRoot) implements OptionGroup {
}
