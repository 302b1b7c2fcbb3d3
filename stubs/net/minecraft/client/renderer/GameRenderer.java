// Stand-in for the game's renderer (game not available here): holds the main camera, lighting, the main render target and the frame's render state; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class GameRenderer implements AutoCloseable {
    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();
    /**
     * The size is fixed at 1920 by 1080 here. The game sizes this target to the window and resizes
     * it along with it.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(1920, 1080);
    private final GameRenderState gameRenderState = new GameRenderState();
    private @Nullable ItemStack itemActivationItem;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final FogRenderer fogRenderer = new FogRenderer();

    public Camera mainCamera() {
        return mainCamera;
    }

    public Lighting lighting() {
        return lighting;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** Shows an item in front of the camera (the totem animation); kept, not drawn. */
    public void displayItemActivation(ItemStack stack) {
        this.itemActivationItem = stack;
    }

    /**
     * This renders nothing. The game draws the world from the main camera each frame.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
    }

    /** Tilts the view while the player is hurt (the hurt cam); nothing is drawn here. */
    private void bobHurt(PoseStack poseStack, float partialTick) {
    }

    @Override
    public void close() {
    }
}
