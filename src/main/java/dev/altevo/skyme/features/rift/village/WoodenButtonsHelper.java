/*
 * Helps find the wooden buttons in the Dreadfarm. Every 20 active ticks, a cube around the player
 * is scanned and oak buttons are added to the known set. Punching a known button, or using the
 * Blowgun at it, marks it hit. Chat replies confirm repeats and end the hunt, after which active()
 * is false and nothing more is scanned or drawn. Unhit buttons are highlighted, with an optional
 * line to the nearest one.
 */
package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wooden buttons (Dreadfarm Enigma Soul): wooden buttons near the player are listed as they come in
 * range; hitting one with the Blowgun (or punching it) marks it done; the rest are highlighted.
 * The chat's "found all" or "already hit" messages finish or confirm the hunt.
 */
public final class WoodenButtonsHelper {
    static final String BLOWGUN = "BERBERIS_BLOWGUN";
    static final Pattern ALL_FOUND = Pattern.compile("^.*You've hit all of the wooden buttons!.*$");
    static final Pattern ALREADY_HIT = Pattern.compile("^You've already hit this button!$");
    /**
     * Scans 12 blocks each way: a 25-block cube of 15,625 positions per scan.
     */
    static final int SCAN_RADIUS = 12;

    /**
     * Insertion-ordered sets; buttons only grows during a visit and is cleared on a world change,
     * while hit is kept.
     */
    private static final Set<BlockPos> buttons = new LinkedHashSet<>();
    private static final Set<BlockPos> hit = new LinkedHashSet<>();
    /**
     * The last button marked, used to tie the server's "already hit" reply to a position.
     */
    private static @Nullable BlockPos lastClicked = null;
    private static boolean finished = false;
    private static boolean blowgunInCursor = false;
    private static int ticks = 0;

    private WoodenButtonsHelper() {
    }

    static RiftVillageConfig.WoodenButtons config() {
        return RiftVillage.config().woodenButtons;
    }

    static void init() {
    }

    static boolean active() {
        return config().showButtonsHelper && RiftApi.inRift() && RiftApi.inDreadfarm() && !finished;
    }

    /** A new menu starts without the Blowgun on the cursor. */
    static void onInventoryFullyOpened(String title) {
        blowgunInCursor = false;
    }

    static void onInventoryClose() {
        blowgunInCursor = false;
    }

    /** Picking the Blowgun up in a menu counts as holding it. */
    public static void onSlotClick(ItemStack item, @Nullable ItemStack cursor) {
        // Set from the clicked slot's item, not the cursor: clicking the Blowgun sets it, and
        // clicking anything else clears it.
        blowgunInCursor = BLOWGUN.equals(MiscItems.internalName(item));
    }

    static void onChat(String original, String clean) {
        if (ALL_FOUND.matcher(clean).matches()) {
            finished = true;
        } else if (ALREADY_HIT.matcher(clean).matches() && lastClicked != null) {
            hit.add(lastClicked);
        }
    }

    static void onTick() {
        // The counter only advances while active, because the check returns first otherwise.
        if (!active() || ++ticks % 20 != 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        BlockPos center = mc.player.blockPosition();
        for (int x = -SCAN_RADIUS; x <= SCAN_RADIUS; x++) {
            for (int y = -SCAN_RADIUS; y <= SCAN_RADIUS; y++) {
                for (int z = -SCAN_RADIUS; z <= SCAN_RADIUS; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    String block = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(pos).getBlock()).getPath();
                    // Positions are only ever added here; a button that disappears stays in the
                    // set until the world changes.
                    if (block.equals("oak_button")) buttons.add(pos.immutable());
                }
            }
        }
    }

    static void onWorldChange() {
        buttons.clear();
        lastClicked = null;
    }

    static void onBlockClick(BlockPos pos) {
        // Clicks on blocks never scanned as buttons are ignored, and lastClicked keeps its
        // previous value.
        if (!active() || !buttons.contains(pos)) return;
        lastClicked = pos.immutable();
        hit.add(lastClicked);
    }

    static void onItemUse(ItemStack stack) {
        // Reads as: return if inactive, or if the Blowgun is neither in hand nor on the cursor.
        if (!active() || !BLOWGUN.equals(MiscItems.internalName(stack)) && !blowgunInCursor) return;
        Vec3 target = VillageUtil.targetedBlock();
        // The targeted block is handled like a punch, so the same known-button check applies.
        if (target != null) onBlockClick(VillageUtil.blockPos(target));
    }

    static void onRenderWorld(WorldRender render) {
        if (!active()) return;
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos pos : buttons) {
            if (hit.contains(pos)) continue;
            Vec3 position = Vec3.atLowerCornerOf(pos);
            VillageUtil.drawWaypointFilled(render, position, config().color, true, false, true);
            double distance = VillageUtil.distanceToPlayer(position);
            // Distances are measured to each block's lower corner, while the line itself goes to
            // the block's centre.
            if (distance < best) {
                best = distance;
                nearest = pos;
            }
        }
        if (config().showPathFinder && nearest != null) {
            VillageUtil.draw3DLine(render, VillageUtil.playerEyeLocation(), Vec3.atCenterOf(nearest), config().color, 2, true);
        }
    }
}
