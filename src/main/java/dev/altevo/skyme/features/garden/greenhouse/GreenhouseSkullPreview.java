package dev.altevo.skyme.features.garden.greenhouse;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.SkyMe;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.object.skull.SkullModelBase;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Renders queued player heads as 3D skulls in the level.
 * Heads are collected per-frame (via {@link #beginFrame} + {@link #submit}) and drawn in a
 * {@link LevelRenderEvents#COLLECT_SUBMITS} callback, which clears the queue afterwards.
 */
public final class GreenhouseSkullPreview {
    private static final float PREVIEW_TINT = 0.4F;

    private record Skull(BlockPos pos, ItemStack head) {
    }

    private static final List<Skull> PENDING = new ArrayList<>();
    private static boolean initialized = false;

    private GreenhouseSkullPreview() {
    }

    public static void init() {
        // A second registration would run draw twice per frame; the second run would find the
        // queue already cleared.
        if (initialized) return;
        initialized = true;
        LevelRenderEvents.COLLECT_SUBMITS.register(GreenhouseSkullPreview::draw);
    }

    /** Clears heads left over from any previous frame. */
    static void beginFrame() {
        PENDING.clear();
    }

    /** Registers a head to render at {@code pos} for the current frame. */
    static void submit(BlockPos pos, ItemStack head) {
        // Stores an immutable copy, because a caller's mutable position may change before draw
        // runs.
        PENDING.add(new Skull(pos.immutable(), head));
    }

    /** The positions queued this frame (test accessor). */
    public static List<BlockPos> pendingPositionsForTesting() {
        // Returns a snapshot; later submits or clears do not change it.
        return PENDING.stream().map(Skull::pos).toList();
    }

    // Logged once on the first render failure to avoid spamming a log per frame.
    private static boolean loggedFailure = false;

    private static void draw(LevelRenderContext context) {
        try {
            Minecraft client = Minecraft.getInstance();
            // This early return still runs the finally block, so the queue is cleared even when no
            // level is loaded.
            if (PENDING.isEmpty() || client.level == null) return;

            Vec3 cameraPos = context.levelState().cameraRenderState.pos;

            for (Skull skull : PENDING) {
                ResolvableProfile profile = skull.head().get(DataComponents.PROFILE);
                // Heads without a profile have no skin to resolve and are skipped.
                if (profile == null) continue;

                // A fresh model is built for each head on every frame, so setupAnim on one head
                // cannot affect another.
                SkullModelBase model = SkullBlockRenderer.createModel(client.getEntityModels(),
                        SkullBlock.Types.PLAYER);
                if (model == null) continue;

                RenderType renderType = client.playerSkinRenderCache().getOrDefault(profile).renderType();

                PoseStack poseStack = new PoseStack();
                BlockPos skullPos = skull.pos();
                // Positions are made camera-relative; the origin is the block's minimum corner.
                poseStack.translate(skullPos.getX() - cameraPos.x, skullPos.getY() - cameraPos.y,
                        skullPos.getZ() - cameraPos.z);
                // Applies the skull transformation for rotation index 0.
                poseStack.mulPose(SkullBlockRenderer.TRANSFORMATIONS.freeTransformations(0));

                SkullModelBase.State state = new SkullModelBase.State();
                // Animation position 0 gives a fixed pose.
                state.animationPos = 0;
                model.setupAnim(state);

                // 15728880 = full-bright packed light
                context.submitNodeCollector().submitModel(model, state, poseStack, renderType,
                        15728880, OverlayTexture.pack(PREVIEW_TINT, false), 0, null);
            }
        } catch (Exception e) {
            // Never let a render failure escape into the rendering pipeline; log once and skip.
            if (!loggedFailure) {
                // One bad head aborts the rest of this frame's heads, and it is logged only once
                // per session.
                loggedFailure = true;
                SkyMe.LOGGER.error("[SkyMe] Greenhouse head preview rendering failed (further errors are not logged)", e);
            }
        } finally {
            // Always clear so stale heads are not drawn again.
            PENDING.clear();
        }
    }
}
