/*
 * Registers a world-render callback at init that draws four fixed outlined boxes, each in its
 * barrier's colour. The callback draws only while SkyBlock features are active and the player is
 * in the Crystal Hollows.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.world.phys.AABB;

/**
 * Outlines the four barrier walls of the Crystal Nucleus, each in the colour of the crystal that
 * opens it, so the way into the nucleus is plain to see.
 */
public final class NucleusBarriersBox {
    private record Barrier(AABB box, int color) {
    }

    /**
     * Fixed world coordinates: each box spans 17 blocks in x, 17 in y and 7 in z.
     */
    private static final Barrier[] BARRIERS = {
            new Barrier(new AABB(474, 106, 546, 491, 123, 553), 0xFFCDC400), // topaz, north-west
            new Barrier(new AABB(533, 106, 546, 550, 123, 553), 0xFF2964CB), // sapphire, north-east
            new Barrier(new AABB(474, 106, 473, 491, 123, 480), 0xFF68CB00), // jade, south-west
            new Barrier(new AABB(533, 106, 473, 550, 123, 480), 0xFFCB6400), // amber, south-east
    };

    private NucleusBarriersBox() {}

    static void init() {
        WorldRender.init();
        WorldRender.register(NucleusBarriersBox::extractRendering);
    }

    private static void extractRendering(WorldRender render) {
        if (!SkyblockState.skyblockFeaturesActive() || !MiningUtil.isInCrystalHollows()) return;
        for (Barrier barrier : BARRIERS) {
            render.submitOutlinedBox(barrier.box(), WorldRender.rgb(barrier.color()), 1f, 3f, false);
        }
    }
}
