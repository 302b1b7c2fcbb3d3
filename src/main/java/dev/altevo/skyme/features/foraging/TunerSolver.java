/*
 * Solver for container menus whose title matches ^Tuner.*. It reads the display name of slot 4 and
 * returns a green highlight for every other slot numbered up to 53 whose item has exactly the same
 * display name.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Tuner menu: the option matching the target shown in the top middle slot (same name) is marked green. */
public final class TunerSolver extends SimpleContainerSolver {
    public static final TunerSolver INSTANCE = new TunerSolver();
    static final int TARGET_SLOT = 4;

    private TunerSolver() {
        super("^Tuner.*");
    }

    @Override
    public boolean isEnabled() {
        return ForagingUtil.config().moongladeMarsh.enableTunerSolver;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
        List<ColorHighlight> highlights = new ArrayList<>();
        ItemStack target = slots.get(TARGET_SLOT);
        // Without a target item there is nothing to match, so no slot is highlighted.
        if (target == null || target.isEmpty()) return highlights;
        String name = target.getHoverName().getString();
        for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
            int slot = entry.getIntKey();
            // The target slot is never highlighted itself, and slot numbers above 53 are ignored.
            if (slot == TARGET_SLOT || slot > 53) continue;
            // Compares the plain text of the names, so colours and styles do not matter.
            if (entry.getValue().getHoverName().getString().equals(name)) highlights.add(ColorHighlight.green(slot));
        }
        return highlights;
    }
}
