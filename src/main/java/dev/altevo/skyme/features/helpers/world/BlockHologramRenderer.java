/*
 * Queues translucent copies of blocks and draws them during each level render, then empties the
 * queue. `init` registers one `COLLECT_SUBMITS` listener. `submitBlockHologram` appends to the
 * shared `PENDING` list. The listener's draw pass skips positions outside the camera frustum, then
 * submits each remaining block model with its alpha applied. The queue is cleared after every
 * pass, even one that throws, so callers must resubmit a hologram each frame to keep it visible.
 */
package dev.altevo.skyme.features.helpers.world;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.SkyMe;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.render.AltModelBlockRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renders per-block semi-transparent "hologram" ghosts. */
public final class BlockHologramRenderer {
    private BlockHologramRenderer() {}

    /** Whether a rendering failure has already been logged. */
    private static boolean loggedFailure = false;

    /**
     * Shared by callers and the render listener; emptied after each render pass and by
     * `beginFrame`.
     */
    private static final List<Hologram> PENDING = new ArrayList<>();
    private static boolean initialized = false;

    private record Hologram(BlockPos pos, BlockState state, float alpha) {}

    public static void init() {
        // Without this guard a repeated call would register a second listener.
        if (initialized) return;
        initialized = true;

        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            try {
                draw(context);
            } catch (Exception e) {
                // Only the first failure is logged, so an error that repeats every frame does not
                // flood the log.
                if (!loggedFailure) {
                    loggedFailure = true;
                    SkyMe.LOGGER.error(
                            "[SkyMe] Block hologram rendering failed (further errors are not logged)", e);
                }
            } finally {
                // Clearing in finally stops entries from a failed pass from piling up into later
                // frames.
                PENDING.clear();
            }
        });
    }

    /** Queue a hologram. */
    public static void submitBlockHologram(BlockPos pos, BlockState state, float alpha) {
        // An immutable copy keeps the hologram in place if the caller later changes a mutable
        // position.
        PENDING.add(new Hologram(pos.immutable(), state, alpha));
    }

    /** Drop anything submitted that hasn't been drawn yet. */
    static void beginFrame() {
        PENDING.clear();
    }

    /** The block positions queued for the next extraction
     * @return List of queued positions; the queue itself is left unchanged
     */
    public static List<BlockPos> pendingPositionsForTesting() {
        return PENDING.stream().map(Hologram::pos).toList();
    }

    private static void draw(LevelRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        // With nothing queued or no loaded level there is nothing to draw, and no world to query.
        if (PENDING.isEmpty() || mc.level == null) return;

        Vec3 cam = context.levelState().cameraRenderState.pos;
        PoseStack poseStack = context.poseStack();
        AltModelBlockRenderer blockRenderer = Renderer.get()
                .altModelBlockRenderer(
                        mc.options.ambientOcclusion().get(), false, mc.getBlockColors());

        for (Hologram hologram : PENDING) {
            BlockPos pos = hologram.pos();
            if (!context.levelState().cameraRenderState.cullFrustum.isVisible(new AABB(pos))) continue;

            BlockState state = hologram.state();
            BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
            long blockSeed = state.getSeed(pos);
            // An RGB of -1 is white, so textures keep their own colours and only opacity changes;
            // alpha 0.5 gives a half-transparent ghost.
            int color = ARGB.color(hologram.alpha(), -1);

            poseStack.pushPose();
            // Vertices are camera-relative, so the block's corner is moved to its offset from the
            // camera and tessellated at 0,0,0.
            poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);

            context.submitNodeCollector()
                    .submitCustomGeometry(poseStack, RenderTypes.translucentMovingBlock(),
                            (pose, consumer) -> blockRenderer.tesselateBlock(Renderer.get().quadEmitter(view -> {
                                // Each emitted quad gets the same colour on all four vertices
                                // before it is buffered.
                                view.color(color, color, color, color);
                                view.buffer(OverlayTexture.NO_OVERLAY, pose, consumer);
                            }), 0f, 0f, 0f, mc.level, pos, state, model, blockSeed));

            // Popping here stops one hologram's translation from adding onto the next.
            poseStack.popPose();
        }
    }
}
