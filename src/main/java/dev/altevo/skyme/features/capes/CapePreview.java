/*
 * Draws a posed player figure wearing a chosen cape into a screen rectangle and lets the user turn
 * it. The view angles yaw and pitch are set by back, front, turn and drag, and spin advances them
 * inside render. Each render call takes a render state from the local player's renderer, or a
 * reused fallback when there is no player, and then overwrites its pose fields so the figure
 * stands still. The skin comes from the player or from a lookup built once from the game profile.
 * The cape texture asset is cached and only rebuilt when the cape identifier changes.
 */
package dev.altevo.skyme.features.capes;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A little renderer. You rotate it. It shows the cape.
 */
public final class CapePreview {
    /**
     * Standing and crouching elytra rotations written into elytraRotX/Y/Z by render; the crouch
     * set is used while sneak is on.
     */
    private static final float ELYTRA_X = 0.2617994F;
    private static final float ELYTRA_Z = -0.2617994F;
    private static final float ELYTRA_CROUCH_X = 0.6981317F;
    private static final float ELYTRA_CROUCH_Z = -0.7853982F;
    private static final float ELYTRA_CROUCH_Y = 0.08726646F;
    /**
     * One static stack, created on first use and shared by every preview.
     */
    private static @Nullable ItemStack elytraStack;

    /** Degrees: 0 shows the back of the cape, 180 the front. */
    public float yaw = 20f;
    /**
     * Degrees, reset to -6 by back and front and kept within -50..50 by drag.
     */
    public float pitch = -6f;

    /** Whether the figure wears an elytra. */
    public boolean elytra;
    public boolean sneak;

    /** Auto-spins the figure. */
    public boolean spin = false;

    /** Fallback for when there is no player to take the render state from. */
    private final AvatarRenderState fallback = new AvatarRenderState();
    /**
     * Built once, and only when there is no local player; later calls reuse it.
     */
    private @Nullable Supplier<PlayerSkin> skinLookup;
    /**
     * Remembers the last cape so render builds a new ResourceTexture only when the identifier
     * differs.
     */
    private @Nullable Identifier lastCape;
    private ClientAsset.@Nullable ResourceTexture lastAsset;

    public void back() {
        yaw = 0f;
        pitch = -6f;
    }

    public void front() {
        yaw = 180f;
        pitch = -6f;
    }

    /** Flips between the front and back views. */
    public void turn() {
        // wrapDegrees maps yaw into -180..180, so yaw 20 counts as the back and goes to the front
        // (180), while 180 wraps to -180 and goes back to 0.
        if (Math.abs(Mth.wrapDegrees(yaw)) < 90f) {
            front();
        } else {
            back();
        }
    }

    /** Drag-to-rotate: 2.5 deg/px, pitch clamped to +/-50. */
    public void drag(final double dx, final double dy) {
        // A drag of dx=10, dy=4 turns yaw by 25 and lowers pitch by 10 before clamping.
        yaw = Mth.wrapDegrees(yaw + (float) dx * 2.5f);
        pitch = Mth.clamp(pitch - (float) dy * 2.5f, -50f, 50f);
    }

    private PlayerSkin baseSkin() {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        if (player != null) {
            return player.getSkin();
        }
        if (skinLookup == null) {
            skinLookup = mc.getSkinManager().createLookup(mc.getGameProfile(), false);
        }
        return skinLookup.get();
    }

    /**
     * Draws into x1,y1..x2,y2. With a null cape, keepSkin decides whether the
     * player's own cape is shown or none at all.
     */
    public void render(
        final GuiGraphicsExtractor graphics,
        final int x1,
        final int y1,
        final int x2,
        final int y2,
        @Nullable final Identifier cape,
        final boolean keepSkin,
        final float delta
    ) {
        if (spin) {
            // Turns 0.6 degrees for each unit of delta.
            yaw = Mth.wrapDegrees(yaw + delta * 0.6f);
        }
        final AvatarRenderState state = state();
        final PlayerSkin base = baseSkin();
        if (cape != null) {
            // The first cape always differs, because lastCape starts null.
            if (!cape.equals(lastCape)) {
                lastCape = cape;
                lastAsset = new ClientAsset.ResourceTexture(cape, cape);
            }
            // Only the body, model and secure flag come from the base skin; the cached cape asset
            // fills the next slot and the one after it is null.
            state.skin = new PlayerSkin(base.body(), lastAsset, null, base.model(), base.secure());
        } else {
            // With keepSkin off, the cape slot is emptied, so no cape shows.
            state.skin = keepSkin ? base : new PlayerSkin(base.body(), null, null, base.model(), base.secure());
        }
        // The state may be the player's live one, so every field that moves the figure is reset
        // here; otherwise walking, swimming or flying poses would leak into the preview.
        state.showCape = true;
        state.isInvisible = false;
        state.nameTag = null;
        state.scoreText = null;
        state.shadowPieces.clear();
        state.outlineColor = 0;
        state.bodyRot = yaw;
        state.yRot = 0f;
        state.xRot = 0f;
        state.walkAnimationPos = 0f;
        state.walkAnimationSpeed = 0f;
        state.isCrouching = sneak;
        state.pose = sneak ? Pose.CROUCHING : Pose.STANDING;
        state.isFallFlying = false;
        state.isVisuallySwimming = false;
        state.swimAmount = 0f;
        state.isPassenger = false;
        state.capeFlap = 0f;
        state.capeLean = 4f;
        state.capeLean2 = 0f;
        state.fallFlyingTimeInTicks = 0f;
        state.chestEquipment = elytra ? elytra() : ItemStack.EMPTY;
        state.elytraRotX = sneak ? ELYTRA_CROUCH_X : ELYTRA_X;
        state.elytraRotY = sneak ? ELYTRA_CROUCH_Y : 0f;
        state.elytraRotZ = sneak ? ELYTRA_CROUCH_Z : ELYTRA_Z;
        state.boundingBoxWidth = 0.6f;
        state.boundingBoxHeight = 1.8f;
        state.scale = 1f;

        // The scale follows the box height, so a box 235 px tall gives a scale of 100.
        final float scale = (y2 - y1) / 2.35f;
        final Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI); // the entity item flip
        final Quaternionf cameraRotation = new Quaternionf().rotateX(pitch * Mth.DEG_TO_RAD);
        rotation.mul(cameraRotation);

        graphics.entity(state, scale, new Vector3f(0f, 0.91999996f, 0f), rotation, cameraRotation, x1, y1, x2, y2);
    }

    private static ItemStack elytra() {
        if (elytraStack == null) {
            elytraStack = new ItemStack(Items.ELYTRA);
        }
        return elytraStack;
    }

    private AvatarRenderState state() {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        // Falls back when there is no player or when its renderer does not produce an
        // AvatarRenderState.
        if (player != null
            && mc.getEntityRenderDispatcher().getRenderer(player).createRenderState(player, 1f) instanceof AvatarRenderState state
        ) {
            return state;
        }
        fallback.entityType = EntityTypes.PLAYER;
        return fallback;
    }
}
