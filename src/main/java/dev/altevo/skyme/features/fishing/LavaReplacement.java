/*
 * Swaps the model used to draw lava while on the Crimson Isle with the option on. onModelsBaked
 * keeps a solid-layer copy of the water model, and getReplacementModel hands it out for lava
 * states. A tick hook watches isActive and, whenever it flips, has every loaded chunk rebuilt so
 * the change shows at once.
 */
package dev.altevo.skyme.features.fishing;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/** Renders lava with an opaque water model on the Crimson Isle. */
public final class LavaReplacement {

    private static @Nullable FluidModel opaqueWaterModel;
    /**
     * Starts false, so the first tick triggers a rebuild only if the feature is already active.
     */
    private static boolean lastActive = false;

    private LavaReplacement() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            boolean active = isActive();
            if (active != lastActive) {
                lastActive = active;
                // Chunks already built keep their old lava geometry until rebuilt; skipped when no
                // world is loaded.
                if (mc.level != null) mc.levelExtractor.allChanged();
            }
        });
    }

    public static boolean isActive() {
        return SkyblockState.skyblockFeaturesActive()
                && SkyblockState.mode().equals("crimson_isle")
                && SkyMeConfigManager.get().fishing.lavaReplacement;
    }

    public static void onModelsBaked(Map<Fluid, FluidModel> models) {
        FluidModel water = models.get(Fluids.WATER);
        // Keeps water's materials and tint but puts them in the SOLID layer, which makes the
        // surface opaque; stays null without a water model, leaving lava unchanged.
        opaqueWaterModel = water != null
                ? new FluidModel(ChunkSectionLayer.SOLID, water.stillMaterial(), water.flowingMaterial(),
                water.overlayMaterial(), water.tintSource())
                : null;
    }

    /** The opaque water model for lava while active, otherwise the given model. */
    public static FluidModel getReplacementModel(FluidState state, FluidModel fallback) {
        if (!isActive()) return fallback;
        Fluid fluid = state.getType();
        // Both still and flowing lava are swapped; every other fluid keeps its model.
        if (fluid != Fluids.LAVA && fluid != Fluids.FLOWING_LAVA) return fallback;
        // Before the first bake there is no copy yet, so the given model is used.
        return opaqueWaterModel != null ? opaqueWaterModel : fallback;
    }

    public static boolean bakedForTesting() { return opaqueWaterModel != null; }

    public static void rebuildForTesting() {
        Minecraft mc = Minecraft.getInstance();
        // Syncing lastActive first stops the tick hook from queuing a second rebuild for the same
        // state.
        lastActive = isActive();
        if (mc.level != null) {
            mc.levelExtractor.allChanged();
        }
    }
}
