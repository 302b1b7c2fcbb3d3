// Stand-in for the game's picture-in-picture renderer (game not available here): would render a state to a texture and show it; renders when the texture is not ready, with a fresh pose stack.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    public abstract Class<T> getRenderStateClass();

    protected boolean textureIsReadyToBlit(T state) {
        return false;
    }

    protected float getTranslateY(int height, int guiScale) {
        return height;
    }

    protected abstract void renderToTexture(T state, PoseStack poseStack, SubmitNodeCollector collector);

    protected abstract String getTextureLabel();

    /** Renders the state (unless its texture is ready); nothing is shown here. */
    public void prepare(T state, SubmitNodeCollector collector) {
        if (!textureIsReadyToBlit(state)) renderToTexture(state, new PoseStack(), collector);
    }

    /**
     * Frees nothing here, as no texture is made, while the game's renderer closes its texture.
     */
    @Override
    public void close() {
    }
}
