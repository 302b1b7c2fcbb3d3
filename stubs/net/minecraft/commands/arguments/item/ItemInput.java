// Stand-in for Minecraft's ItemInput (game not available here): a parsed item and the components written after it.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;

public record ItemInput(Item item, DataComponentPatch components) {
}
