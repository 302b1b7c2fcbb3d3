// Stand-in for the game's picture-in-picture draw state (game not available here): an area of the GUI drawn from its own render.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

public interface PictureInPictureRenderState {
    Matrix3x2fc IDENTITY_POSE = new Matrix3x2f();

    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    default Matrix3x2fc pose() {
        return IDENTITY_POSE;
    }

    @Nullable ScreenRectangle scissorArea();

    @Nullable ScreenRectangle bounds();

    static @Nullable ScreenRectangle getBounds(int x0, int y0, int x1, int y1, @Nullable ScreenRectangle scissorArea) {
        ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissorArea != null ? scissorArea.intersection(bounds) : bounds;
    }
}
