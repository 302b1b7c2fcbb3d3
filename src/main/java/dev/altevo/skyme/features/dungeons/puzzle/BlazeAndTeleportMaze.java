/*
 * A cyclic scan rebuilds the sorted blaze list from nearby health tags, and a teleport listener
 * adds pads to a set. One world-render callback draws both from that shared state, each part gated
 * by its puzzle config flag. Both collections are cleared on a level change; otherwise the pad set
 * only grows. init also starts the other puzzle solvers.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * Two room puzzles. Blaze: the blazes must die in order of their health, so the lowest is boxed green
 * and the next yellow. Teleport maze: every end-portal-frame pad the player has teleported from or to
 * is boxed red, so the pads not yet tried stand out. The block-grid puzzles (creeper beams, ice fill,
 * ice path, boulder) start here too.
 */
public final class BlazeAndTeleportMaze {
    /**
     * Matches a stripped tag such as "Blaze 1,234/5,000❤"; group 1 is the current health, with
     * commas allowed.
     */
    private static final Pattern BLAZE_TAG = Pattern.compile("Blaze.* ([\\d,]+)/([\\d,]+)❤");
    private static final float[] GREEN = {0.2F, 1.0F, 0.2F};
    private static final float[] YELLOW = {1.0F, 1.0F, 0.2F};
    private static final float[] RED = {1.0F, 0.2F, 0.2F};
    /**
     * Fewer tags than this means no blaze puzzle, so nothing is boxed.
     */
    private static final int MIN_BLAZES = 3;

    private record Blaze(ArmorStand tag, int health) {
    }

    private static final List<Blaze> BLAZES = new ArrayList<>();
    private static final Set<BlockPos> USED_PADS = new HashSet<>();

    private BlazeAndTeleportMaze() {
    }

    public static void init() {
        DungeonsUtil.scheduleCyclic("blaze solver", BlazeAndTeleportMaze::scanBlazes, 10);
        CreeperBeams.init();
        IceFill.init();
        IcePath.init();
        Boulder.init();
        DungeonsWorldEvents.TELEPORT.register((from, to) -> DungeonsUtil.safe("teleport maze", () -> onTeleport(from, to)));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            BLAZES.clear();
            USED_PADS.clear();
        });
        WorldRender.register(render -> {
            if (DungeonsUtil.config().puzzleSolvers.blazeSolver) {
                for (int i = 0; i < Math.min(2, BLAZES.size()); i++) {
                    // Boxes the two lowest blazes: index 0 green, index 1 yellow. The tag floats
                    // above the blaze, so its box is moved down 2 blocks and widened to cover the
                    // body.
                    render.submitOutlinedBox(BLAZES.get(i).tag.getBoundingBox().move(0, -2, 0).inflate(0.3, 1, 0.3), i == 0 ? GREEN : YELLOW, 1.0F, 3.0F, true);
                }
            }
            if (DungeonsUtil.config().puzzleSolvers.solveTeleportMaze) {
                // Every tried pad gets a half-opaque red filled box.
                for (BlockPos pad : USED_PADS) render.submitFilledBox(pad, RED, 0.5F, false);
            }
        });
    }

    /** Blazes by health, lowest first; fewer than three blaze tags around means no blaze puzzle. */
    private static void scanBlazes() {
        // Cleared first, so the boxes vanish as soon as a scan finds no puzzle or the player
        // leaves dungeons.
        BLAZES.clear();
        Minecraft client = Minecraft.getInstance();
        if (!DungeonsUtil.isInDungeons() || client.level == null || client.player == null) return;
        List<Blaze> found = new ArrayList<>();
        // Only named stands within 24 blocks of the player are read.
        for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class, client.player.getBoundingBox().inflate(24), ArmorStand::hasCustomName)) {
            String name = ChatFormatting.stripFormatting(stand.getName().getString());
            Matcher matcher = name == null ? null : BLAZE_TAG.matcher(name);
            // Commas are removed before parsing, so "1,234" counts as 1234.
            if (matcher != null && matcher.find()) found.add(new Blaze(stand, Integer.parseInt(matcher.group(1).replace(",", ""))));
        }
        if (found.size() < MIN_BLAZES) return;
        // Sorted by ascending health, so the weakest blaze is at index 0.
        found.sort(Comparator.comparingInt(Blaze::health));
        BLAZES.addAll(found);
    }

    /** A teleport between two maze pads marks both as tried. */
    static void onTeleport(@Nullable BlockPos from, BlockPos to) {
        if (!DungeonsUtil.isInDungeons()) return;
        // Both ends must be pads. A teleport with no from position, or between spots that aren't
        // pads, marks nothing.
        BlockPos start = from == null ? null : pad(from);
        BlockPos end = pad(to);
        if (start != null && end != null) {
            USED_PADS.add(start);
            USED_PADS.add(end);
        }
    }

    /** The end portal frame under (or at) a position, or null. */
    private static @Nullable BlockPos pad(BlockPos pos) {
        var level = Minecraft.getInstance().level;
        if (level == null) return null;
        // Checks the position itself and the two blocks below, returning the first frame found
        // going down.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos below = pos.offset(0, dy, 0);
            if (level.getBlockState(below).is(Blocks.END_PORTAL_FRAME)) return below;
        }
        return null;
    }
}
