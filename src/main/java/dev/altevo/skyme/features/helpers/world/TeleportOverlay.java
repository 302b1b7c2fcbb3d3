/*
 * Draws a box on the block where the held teleport item would land, on every world-render pass
 * registered in init. The render callback picks a range and ether mode from the main-hand item's
 * ID and custom data. target turns the eye position and view direction into a block through
 * raycast, and the last overload draws that block as set in the config. raycast walks the view ray
 * one block at a time, using canTeleportThrough and isBlockFloor to stop at walls, corners, floors
 * and ceilings, and returns an offset from the eye rather than a world position.
 */
package dev.altevo.skyme.features.helpers.world;

import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class TeleportOverlay {
    private static final Minecraft client = Minecraft.getInstance();

    private TeleportOverlay() {}

    public static void init() {
        WorldRender.register(TeleportOverlay::extractRendering);
    }

    /**
     * Splits the packed ARGB config color into red, green, blue and alpha floats in that order;
     * index 3 is later used as the fill alpha.
     */
    private static float[] colorComponents() {
        int color = WorldHelpers.config().teleportOverlay.teleportOverlayColor;
        return new float[] {
                ARGB.redFloat(color),
                ARGB.greenFloat(color),
                ARGB.blueFloat(color),
                ARGB.alphaFloat(color)
        };
    }

    /**
     * Does nothing unless Skyblock features and the overlay are on and a player and level exist.
     * Each item case then checks its own toggle, and break only leaves the switch because arrow
     * cases never fall through.
     */
    private static void extractRendering(WorldRender render) {
        WorldHelpersConfig.TeleportOverlay config = WorldHelpers.config().teleportOverlay;
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (!config.enableTeleportOverlays) return;
        if (client.player == null || client.level == null) return;

        ItemStack item = client.player.getMainHandItem();
        String itemId = ItemUtils.getItemId(item);
        CompoundTag customData = ItemUtils.getCustomData(item);

        switch (itemId) {
            case "ASPECT_OF_THE_LEECH_1" -> {
                if (!config.enableWeirdTransmission) break;
                extractRendering(render,3, false);
            }
            case "ASPECT_OF_THE_LEECH_2" -> {
                if (!config.enableWeirdTransmission) break;
                extractRendering(render,4, false);
            }
            case "ASPECT_OF_THE_LEECH_3" -> {
                if (!config.enableWeirdTransmission) break;
                extractRendering(render,5, false);
            }
            case "ASPECT_OF_THE_END", "ASPECT_OF_THE_VOID" -> {
                // Ether warp, with a 57-block base range, applies only while sneaking and when the
                // ethermerge tag is 1; otherwise the instant-transmission toggle decides whether
                // the 8-block teleport is shown.
                if (config.enableEtherTransmission && client.options.keyShift.isDown() && customData.getIntOr("ethermerge",0) == 1) {
                    extractRendering(render, customData, 57, true);
                } else if (config.enableInstantTransmission) {
                    extractRendering(render, customData, 8, false);
                }
            }
            case "ETHERWARP_CONDUIT" -> {
                if (!config.enableEtherTransmission) break;
                extractRendering(render,customData, 57, true);
            }
            case "SINSEEKER_SCYTHE" -> {
                if (!config.enableSinrecallTransmission) break;
                extractRendering(render,customData, 4, false);
            }
            case "NECRON_BLADE", "ASTRAEA", "HYPERION", "SCYLLA", "VALKYRIE" -> {
                if (!config.enableWitherImpact) break;
                extractRendering(render,10, false);
            }
            default -> {}
        }
    }

    /**
     * Adds tuned_transmission to the base range when the tag has it; a null tag or a missing key
     * keeps the base, e.g. base 57 with tuned_transmission 3 gives 60.
     */
    private static void extractRendering(WorldRender render, @Nullable CompoundTag tag, int range, boolean ether) {
        extractRendering(render,tag != null && tag.contains("tuned_transmission") ? range + tag.getIntOr("tuned_transmission",0) : range, ether);
    }

    private static void extractRendering(WorldRender render, int range, boolean ether) {
        BlockPos blockPos = target(range, ether);
        if (blockPos == null) return;

        WorldHelpersConfig.TeleportOverlay config = WorldHelpers.config().teleportOverlay;
        float[] color = colorComponents();
        // The two checks are independent, so OUTLINED_HIGHLIGHT passes both and draws the filled
        // box and the 4-wide outline.
        if (config.highlightType != WorldHelpersConfig.TeleportOverlay.HighlightType.OUTLINE) {
            render.submitFilledBox(blockPos, color, color[3], false);
        }
        if (config.highlightType != WorldHelpersConfig.TeleportOverlay.HighlightType.HIGHLIGHT) {
            render.submitOutlinedBox(blockPos, color, 4.0f, false);
        }
    }

    /**
     * Ether needs two air blocks above the hit block, or the result is null. Other teleports
     * report the block below the landing cell. With showWhenInAir off, an air result is dropped.
     */
    public static @Nullable BlockPos target(int range, boolean ether) {
        if (client.player == null || client.level == null) return null;
        float pitch = client.player.getXRot();
        float yaw = client.player.getYRot();
        Vec3 rotationVector = client.player.calculateViewVector(pitch, yaw);
        Vec3 cameraPos = client.player.position().add(0, getEyeHeight(client.player), 0);

        Vec3 result = raycast(range, rotationVector, cameraPos, ether);
        if (result != null) {
            BlockPos hitPos = BlockPos.containing(cameraPos.add(result));
            if (ether) {
                if (!client.level.getBlockState(hitPos.above()).isAir()) {
                    return null;
                }
                if (!client.level.getBlockState(hitPos.above(2)).isAir()) {
                    return null;
                }
            } else {
                hitPos = hitPos.below();
            }

            if (!WorldHelpers.config().teleportOverlay.showWhenInAir && client.level.getBlockState(hitPos).isAir()) return null;
            return hitPos;
        }
        return null;
    }

    /**
     * Standing and sneaking eye heights in blocks; the ray starts this far above the feet.
     */
    private static float getEyeHeight(Player player) {
        if (!player.isShiftKeyDown()) {
            return 1.62f;
        } else {
            return 1.27f;
        }
    }

    /**
     * Samples dist 0 through range inclusive. addVector and subVector are single steps toward the
     * ray's x and z signs, used for the diagonal floor and corner tests. Most stops return the
     * previous sample, scale(dist - 1).
     */
    private static @Nullable Vec3 raycast(int range, Vec3 rotationVector, Vec3 cameraPos, boolean ether) {
        if (client.level == null || rotationVector == null || cameraPos == null) return null;

        BlockPos addVector;
        BlockPos subVector;
        float rayStep = 1.0f;
        if (rotationVector.x() > 0) {
            addVector = new BlockPos(1, 0, 0);
        } else {
            addVector = new BlockPos(-1, 0, 0);
        }

        if (rotationVector.z() > 0) {
            subVector = new BlockPos(0, 0, 1);
        } else {
            subVector = new BlockPos(0, 0, -1);
        }

        // Sentinel no block Y can equal, so the floor-level stop below can't fire until a floor is
        // recorded.
        int yOffset = Integer.MAX_VALUE;

        for (double dist = 0; dist <= range; dist += rayStep) {
            Vec3 pos = cameraPos.add(rotationVector.scale(dist));
            BlockPos blockPos = BlockPos.containing(pos);

            if (!canTeleportThrough(blockPos)) {
                // Ether returns scale(dist), which is dist - 1 plus one step, so it lands on the
                // blocking block itself. Other teleports stop one step short, and a solid block at
                // the eye gives null.
                if (ether || dist != 0) {
                    if (ether) {
                        return rotationVector.scale(dist - 1).add(rotationVector);
                    } else {
                        return rotationVector.scale(dist - 1);
                    }
                } else return null;
            }

            // wall
            if (canTeleportThrough(blockPos.above()) || ether) {
                // corner
                if (dist != 0 && rotationVector.x() < 0 && isBlockFloor(blockPos.east())
                        && isBlockFloor(BlockPos.containing(pos.subtract(rotationVector)).offset(subVector))) {
                    // Moving toward negative x with floor blocks both east of this cell and beside
                    // the previous sample on the z side stops one step back; the next branch
                    // mirrors this for negative z.
                    return rotationVector.scale(dist - 1);
                } else if (dist != 0 && rotationVector.z() < 0 && isBlockFloor(blockPos.south())
                        && isBlockFloor(BlockPos.containing(pos.subtract(rotationVector)).offset(addVector))) {
                    return rotationVector.scale(dist - 1);
                }

                // Remember the floor level when the ray passes just above a floor block
                if (isBlockFloor(blockPos.below()) || (isBlockFloor(blockPos.below().offset(addVector)) && isBlockFloor(blockPos.below().offset(subVector)))) {
                    // Counts only in the lowest 0.31 of the cell, e.g. a sample at y 64.2 over a
                    // floor at 63 records 63.
                    if ((pos.y() - Math.floor(pos.y())) < 0.31) {
                        yOffset = blockPos.getY() - 1;
                    }
                }

                // A later sample in block Y 63 from that example means the ray dropped to the
                // floor level, so it stops before it.
                if (yOffset == blockPos.getY()) {
                    return rotationVector.scale(dist - 1);
                }
            } else {
                // roof
                if (dist != 0) {
                    // A ceiling over the ray ends it one step back. At dist 0 the loop goes on
                    // unless a point 0.2 ahead lies in the upper half of its block.
                    return rotationVector.scale(dist - 1);
                } else {
                    Vec3 pos2 = cameraPos.add(rotationVector.scale(0.2));
                    if ((pos2.y() - Math.floor(pos2.y())) > 0.495) {
                        return null;
                    }
                }
            }
        }

        // With no stop the ray ends at full range, lowered one block unless a floor lies below
        // that point, e.g. range 8 with air beneath gives scale(8) minus (0, 1, 0).
        if (!isBlockFloor(BlockPos.containing(cameraPos.add(rotationVector.scale(range)).subtract(0, 1, 0)))) {
            return rotationVector.scale(range).subtract(0, 1, 0);
        } else {
            return rotationVector.scale(range);
        }
    }

    /**
     * && binds tighter than ||, so the layer limit of 3 applies only to snow.
     */
    private static boolean canTeleportThrough(BlockPos pos) {
        if (client.level == null) return false;

        BlockState state = client.level.getBlockState(pos);
        if (state.isAir()) return true;

        Block block = state.getBlock();
        return state.getCollisionShape(client.level, pos).isEmpty()
                || block instanceof CarpetBlock
                || block instanceof FlowerPotBlock
                || block instanceof WebBlock
                || block.equals(Blocks.SNOW) && state.getValue(BlockStateProperties.LAYERS) <= 3;
    }

    /**
     * Requires a collision shape reaching full height (maxY at least 1.0), so lower shapes don't
     * count; mud is accepted whatever its height.
     */
    private static boolean isBlockFloor(BlockPos pos) {
        if (client.level == null) return false;

        BlockState state = client.level.getBlockState(pos);
        VoxelShape voxelShape = state.getCollisionShape(client.level, pos);
        if (voxelShape.isEmpty()) return false;

        return voxelShape.bounds().maxY >= 1.0 || state.getBlock() == Blocks.MUD;
    }
}
