// Stand-in for the game's TooltipDisplay (game not available here): which component sections a tooltip hides.
package net.minecraft.world.item.component;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        Set<DataComponentType<?>> changed = new LinkedHashSet<>(hiddenComponents);
        if (hidden) {
            changed.add(type);
        } else {
            changed.remove(type);
        }
        return new TooltipDisplay(hideTooltip, Set.copyOf(changed));
    }

    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }
}
