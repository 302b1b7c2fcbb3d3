/*
 * Outlines silverfish and spiders in the West Village through the glow hooks of MobGlowAdder,
 * reading the colour from the settings on every call.
 */
package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.rift.RiftApi;

import net.minecraft.world.entity.Entity;

/** Outlines the West Village vermin (silverfish and spiders, by entity name) in the configured colour. */
final class VerminHighlighter extends MobGlowAdder {
    private static boolean initialized = false;

    private VerminHighlighter() {
    }

    static void init() {
        // The flag makes repeated init calls create only one instance.
        if (initialized) return;
        initialized = true;
        new VerminHighlighter();
    }

    @Override
    public int computeColour(Entity entity) {
        String name = entity.getName().getString();
        // Matches the exact displayed name; any other entity gets 0.
        if (!name.equals("Silverfish") && !name.equals("Spider")) return 0;
        int rgb = RiftVillage.config().verminHighlight.color & 0xFFFFFF;
        // 0 is the value returned for entities that are not vermin, so a configured black is sent
        // as 0x010101 to keep vermin distinct; the alpha bits are dropped first.
        return rgb == 0 ? 0x010101 : rgb;
    }

    @Override
    public boolean isEnabled() {
        return RiftVillage.config().verminHighlight.enabled && RiftApi.inWestVillage();
    }
}
