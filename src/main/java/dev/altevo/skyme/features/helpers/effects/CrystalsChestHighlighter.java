/*
 * Block updates from DungeonsWorldEvents add positions to or drop them from one shared set. A
 * level change empties the set, and the world render pass draws a filled box on each stored
 * position. The set changes only inside the Crystal Hollows while SkyBlock features are active,
 * and drawing also needs the chestHighlighter option.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** Crystal Hollows treasure chests: each chest that appears is highlighted until it goes away. */
public final class CrystalsChestHighlighter {
    /**
     * A LinkedHashSet, so a chest reported twice is stored once.
     */
    private static final Set<BlockPos> chests = new LinkedHashSet<>();

    private CrystalsChestHighlighter() {
    }

    public static void init() {
        DungeonsWorldEvents.BLOCK_STATE_UPDATE.register((pos, oldState, newState) -> onBlockChange(pos, newState));
        // Stored positions belong to the previous world, so every level change drops them.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> chests.clear());
        WorldRender.register(CrystalsChestHighlighter::render);
    }

    static void onBlockChange(BlockPos pos, BlockState newState) {
        if (!SkyblockState.skyblockFeaturesActive() || !SkyblockState.mode().equals("crystal_hollows")) return;
        // The block is matched by registry path, so "chest" from any namespace counts but
        // "trapped_chest" does not. immutable stores a copy that cannot shift if the caller reuses
        // a mutable position. Any other new state at a stored position removes it.
        if (BuiltInRegistries.BLOCK.getKey(newState.getBlock()).getPath().equals("chest")) chests.add(pos.immutable());
        else chests.remove(pos);
    }

    private static void render(WorldRender render) {
        var config = EffectsFeatures.config().crystalHollows;
        if (!config.chestHighlighter || chests.isEmpty()) return;
        // The top byte of the ARGB colour is the opacity: 0x80FF0000 gives 128 / 255 ≈ 0.5.
        float alpha = ((config.chestHighlightColor >>> 24) & 0xFF) / 255f;
        for (BlockPos pos : chests) render.submitFilledBox(pos, WorldRender.rgb(config.chestHighlightColor), alpha, false);
    }
}
