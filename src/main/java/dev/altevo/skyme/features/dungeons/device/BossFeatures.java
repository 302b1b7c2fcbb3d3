package dev.altevo.skyme.features.dungeons.device;

import dev.altevo.skyme.features.dungeon.DungeonState;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.dungeons.core.WrongClicks;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;

/**
 * F7 devices. Simon Says: the sea lanterns that flash on the device wall are remembered in order and
 * the button in front of the next one to press is boxed (green, then yellow for the one after); a
 * pressed button moves the order on, and a button pressed out of turn is refused when so configured.
 * Target Practice: each target that lights up (an emerald block) is boxed until it goes out. Lights On
 * and Arrow Align start here too.
 */
public final class BossFeatures {
    private static final float[] GREEN = {0.2F, 1.0F, 0.2F};
    private static final float[] YELLOW = {1.0F, 1.0F, 0.2F};
    private static final List<BlockPos> SIMON = new ArrayList<>();
    private static final Set<BlockPos> TARGETS = new HashSet<>();
    private static int pressed;

    private BossFeatures() {
    }

    static boolean inF7Boss() {
        return DungeonsUtil.isInDungeons() && DungeonState.floor() == 7 && DungeonState.isInBoss();
    }

    public static void init() {
        DungeonsWorldEvents.BLOCK_STATE_UPDATE.register((pos, oldState, newState) -> DungeonsUtil.safe("boss devices", () -> {
            if (!inF7Boss()) return;
            if (newState.is(Blocks.SEA_LANTERN) && oldState != null && oldState.is(Blocks.OBSIDIAN)) onFlash(pos.immutable());
            if (newState.is(Blocks.EMERALD_BLOCK)) TARGETS.add(pos.immutable());
            else TARGETS.remove(pos);
        }));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!level.isClientSide() || !inF7Boss() || SIMON.isEmpty()) return InteractionResult.PASS;
            BlockPos clicked = hit.getBlockPos();
            int index = SIMON.indexOf(clicked.east());
            if (index < 0) return InteractionResult.PASS;
            if (index == pressed) {
                pressed++;
                return InteractionResult.PASS;
            }
            return WrongClicks.mayBlock(player, level, () -> DungeonsUtil.config().devices.simonSaysBlockIncorrectClicks)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            SIMON.clear();
            TARGETS.clear();
            pressed = 0;
        });
        WorldRender.register(render -> {
            if (DungeonsUtil.config().devices.solveSimonSays) {
                for (int i = pressed; i < Math.min(pressed + 2, SIMON.size()); i++) {
                    render.submitFilledBox(SIMON.get(i).west(), i == pressed ? GREEN : YELLOW, 0.6F, true);
                }
            }
            if (DungeonsUtil.config().devices.solveTargetPractice) {
                for (BlockPos target : TARGETS) render.submitOutlinedBox(target, GREEN, 1.0F, true);
            }
        });
        LightsOn.init();
        ArrowAlign.init();
    }

    /** A lantern lit on the device wall: a new round starts when the first lantern of the order lights again. */
    static void onFlash(BlockPos lantern) {
        if (!SIMON.isEmpty() && SIMON.getFirst().equals(lantern)) {
            SIMON.clear();
            pressed = 0;
        }
        if (!SIMON.contains(lantern)) SIMON.add(lantern);
    }
}
