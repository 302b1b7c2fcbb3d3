/*
 * Colours slots in a container whose title is exactly "Stereo Harmony" by reading each item's
 * cleaned lore: green for the line that stops playback, yellow for the one that starts it. The
 * solver is one shared instance. It reports itself enabled when either of two flags in the garden
 * pestHighlighter config is set.
 */
package dev.altevo.skyme.features.garden;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * "Stereo Harmony" menu: the vinyl playing now ("Click to stop playing!") is marked green and the
 * others that can be played ("Click to play!") yellow.
 */
public final class StereoHarmonyHelper extends SimpleContainerSolver {
    public static final StereoHarmonyHelper INSTANCE = new StereoHarmonyHelper();

    private StereoHarmonyHelper() {
        // The pattern is anchored at both ends, so a title with anything before or after these
        // words does not match.
        super("^Stereo Harmony$");
    }

    @Override
    public boolean isEnabled() {
        var config = GardenFeatures.config().pestHighlighter;
        return config.vinylHighlighter || config.enableStereoHarmonyHelperForContest;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
        List<ColorHighlight> highlights = new ArrayList<>();
        for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
            for (String line : MiscItems.cleanLore(entry.getValue())) {
                // Each matching lore line adds its own highlight under that slot key. A slot with
                // neither phrase gets none, and an empty map gives an empty list.
                if (line.contains("Click to stop playing!")) highlights.add(ColorHighlight.green(entry.getIntKey()));
                else if (line.contains("Click to play!")) highlights.add(ColorHighlight.yellow(entry.getIntKey()));
            }
        }
        return highlights;
    }
}
