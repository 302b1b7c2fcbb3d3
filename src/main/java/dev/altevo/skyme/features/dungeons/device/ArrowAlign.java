package dev.altevo.skyme.features.dungeons.device;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.WrongClicks;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * The F7 Arrow Align device: arrows in item frames on a wall form a path from the frame on the lime
 * wool to the frame on the red wool, and each arrow must point along it. Every arrow still off shows
 * how many clicks (eighth turns) it needs; a click on an arrow already right can be refused.
 */
final class ArrowAlign {
    private static final int RANGE = 10;
    /** Frame rotation at which the arrow points up, right, down and left (seen facing the wall). */
    private static final int UP = 7;
    private static final int RIGHT = 1;
    private static final int DOWN = 3;
    private static final int LEFT = 5;
    private static final Map<ItemFrame, Integer> CLICKS = new HashMap<>();

    private ArrowAlign() {
    }

    static void init() {
        DungeonsUtil.scheduleCyclic("arrow align", ArrowAlign::scan, 5);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> CLICKS.clear());
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                entity instanceof ItemFrame frame && Integer.valueOf(0).equals(CLICKS.get(frame))
                        && WrongClicks.mayBlock(player, level, () -> DungeonsUtil.config().devices.arrowAlignBlockIncorrectClicks)
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        WorldRender.register(render -> {
            if (!DungeonsUtil.config().devices.solveArrowAlign) return;
            CLICKS.forEach((frame, clicks) -> {
                if (clicks > 0) render.submitText(Component.literal(String.valueOf(clicks)).withStyle(ChatFormatting.GREEN), frame.position(), true);
            });
        });
    }

    private static void scan() {
        CLICKS.clear();
        Minecraft client = Minecraft.getInstance();
        Level level = client.level;
        if (!BossFeatures.inF7Boss() || !DungeonsUtil.config().devices.solveArrowAlign || level == null || client.player == null) return;
        Map<BlockPos, ItemFrame> arrows = new HashMap<>();
        for (ItemFrame frame : level.getEntitiesOfClass(ItemFrame.class, client.player.getBoundingBox().inflate(RANGE), frame -> frame.getItem().is(Items.ARROW))) {
            arrows.put(frame.blockPosition(), frame);
        }
        if (arrows.isEmpty()) return;
        BlockPos any = arrows.keySet().iterator().next();
        boolean alongZ = arrows.keySet().stream().allMatch(pos -> pos.getX() == any.getX());
        // The wall is on one side of the frames: the side with the wool blocks.
        BlockPos start = null;
        BlockPos end = null;
        int wallSide = 0;
        for (BlockPos pos : arrows.keySet()) {
            for (int side = -1; side <= 1; side += 2) {
                BlockPos behind = alongZ ? pos.offset(side, 0, 0) : pos.offset(0, 0, side);
                if (level.getBlockState(behind).is(Blocks.WOOL.lime())) start = pos;
                else if (level.getBlockState(behind).is(Blocks.WOOL.red())) end = pos;
                else continue;
                wallSide = side;
            }
        }
        if (start == null || end == null) return;
        // Facing the wall, "right" along the wall's horizontal axis.
        int rightStep = alongZ ? wallSide : -wallSide;
        List<BlockPos> path = path(arrows, start, end, alongZ);
        if (path == null) return;
        for (int i = 0; i < path.size(); i++) {
            BlockPos from = path.get(Math.max(0, i == path.size() - 1 ? i - 1 : i));
            BlockPos to = path.get(i == path.size() - 1 ? i : i + 1);
            int dy = to.getY() - from.getY();
            int dh = alongZ ? to.getZ() - from.getZ() : to.getX() - from.getX();
            int wanted = dy > 0 ? UP : dy < 0 ? DOWN : dh * rightStep > 0 ? RIGHT : LEFT;
            ItemFrame frame = arrows.get(path.get(i));
            CLICKS.put(frame, Math.floorMod(wanted - frame.getRotation(), 8));
        }
    }

    /** The frames from start to end, stepping between neighbouring arrow frames on the wall; null when they do not join. */
    private static @Nullable List<BlockPos> path(Map<BlockPos, ItemFrame> arrows, BlockPos start, BlockPos end, boolean alongZ) {
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        previous.put(start, start);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            if (at.equals(end)) {
                LinkedList<BlockPos> path = new LinkedList<>();
                for (BlockPos pos = end; !pos.equals(start); pos = previous.get(pos)) path.addFirst(pos);
                path.addFirst(start);
                return path;
            }
            BlockPos[] next = {at.above(), at.below(), alongZ ? at.offset(0, 0, 1) : at.offset(1, 0, 0), alongZ ? at.offset(0, 0, -1) : at.offset(-1, 0, 0)};
            for (BlockPos pos : next) {
                if (arrows.containsKey(pos) && previous.putIfAbsent(pos, at) == null) queue.add(pos);
            }
        }
        return null;
    }
}
