/*
 * Picks a glow colour for pelt animals from the rarity word in their name, while the barn
 * highlighter option is on and isInFarm holds.
 */
package dev.altevo.skyme.features.locations.barn;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.locations.LocationsFeatures;

import net.minecraft.world.entity.Entity;

/** Trevor's pelt animals on the Farming Islands glow by their rarity (Trackable to Elusive). */
public final class MushroomDesertGlowAdder extends MobGlowAdder {
    private static boolean initialized = false;

    private MushroomDesertGlowAdder() {
    }

    /**
     * Only the first call creates an instance; later calls return at once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        new MushroomDesertGlowAdder();
    }

    @Override
    public int computeColour(Entity entity) {
        String name = entity.getName().getString();
        // Untrackable is tested before Trackable because that name also contains "Trackable". A
        // name with none of the words gives 0.
        if (name.contains("Untrackable")) return 0xAA00AA;
        if (name.contains("Trackable")) return 0xFFFFFF;
        if (name.contains("Undetected")) return 0x5555FF;
        if (name.contains("Endangered")) return 0xFFAA00;
        if (name.contains("Elusive")) return 0xFF55FF;
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return LocationsFeatures.config().barn.enablePeltAnimalHighlighter && LocationsFeatures.isInFarm();
    }
}
