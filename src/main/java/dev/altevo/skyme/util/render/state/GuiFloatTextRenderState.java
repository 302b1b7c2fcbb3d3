/*
 * A GuiTextRenderState that takes float coordinates. It copies the given pose, translates the copy
 * by (x, y), and passes 0, 0 as the integer text position, so sub-pixel positions survive. The
 * font is always the client's default font.
 */
package dev.altevo.skyme.util.render.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.state.GuiTextRenderState;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * A line of GUI text placed at a fractional position: the pose is moved by (x, y) and the text
 * drawn at its origin, so it does not snap to whole pixels.
 */
public final class GuiFloatTextRenderState extends GuiTextRenderState {
    public GuiFloatTextRenderState(FormattedCharSequence text, Matrix3x2f pose, float x, float y, int color,
                                   int backgroundColor, boolean dropShadow, boolean includeEmpty,
                                   @Nullable ScreenRectangle scissor) {
        // The pose is copied before translating, so the caller's matrix is left unchanged.
        super(Minecraft.getInstance().font, text, new Matrix3x2f(pose).translate(x, y), 0, 0, color, backgroundColor,
                dropShadow, includeEmpty, scissor);
    }
}
