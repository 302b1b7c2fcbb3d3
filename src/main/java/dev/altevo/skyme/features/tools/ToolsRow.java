package dev.altevo.skyme.features.tools;

import dev.altevo.skyme.features.materials.MaterialsPlan;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * One row of a tool table: the item, its name, cells and tooltip, an optional
 * command and an optional materials plan.
 */
public record ToolsRow(@Nullable String itemId, Component name, List<Component> cells,
                       List<Component> tooltip, @Nullable String command,
                       @Nullable MaterialsPlan plan) {

    /**
     * For rows without a materials plan. The plan is null.
     */
    public ToolsRow(@Nullable String itemId, Component name, List<Component> cells,
                    List<Component> tooltip, @Nullable String command) {
        this(itemId, name, cells, tooltip, command, null);
    }
}
