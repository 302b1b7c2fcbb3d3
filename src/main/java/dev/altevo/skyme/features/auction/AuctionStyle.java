package dev.altevo.skyme.features.auction;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Shared painting primitives for the auction and bazaar screens. Low-level
 * drawing is delegated to {@link SkyMeUi}; this class keeps the
 * auction/bazaar-specific helpers built on it.
 */
public final class AuctionStyle {

    /** Colour of an inset recess while hovered. */
    public static final int INSET_HOVER = -13946304;

    private AuctionStyle() {
    }

    /** Inset slot backdrop. */
    public static void slot(GuiGraphicsExtractor graphics, int x, int y) {
        SkyMeUi.slot(graphics, x, y);
    }

    /** Control background for buttons and text inputs. */
    public static void control(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean highlighted,
                               boolean active) {
        SkyMeUi.control(graphics, x, y, width, height, highlighted, active);
    }

    /** Search-bar field backdrop: inset plus an accent outline while focused. */
    public static void field(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean focused) {
        SkyMeUi.inset(graphics, x, y, width, height, SkyMeUi.INSET);
        if (focused) {
            graphics.outline(x, y, width, height, SkyMeUi.ACCENT);
        }
    }

    /** Draws text horizontally centered on {@code centerX}, vertically at {@code y}. */
    public static void centeredText(GuiGraphicsExtractor graphics, Font font, Component text, int centerX, int y,
                                    int color) {
        // Integer halving places odd-width text half a pixel left of centre.
        graphics.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /** Dim label used for captions and field prompts. */
    public static void label(GuiGraphicsExtractor graphics, Font font, String text, int x, int y) {
        graphics.text(font, text, x, y, SkyMeUi.TEXT_MUTED, false);
    }

    /**
     * Draws a small filled triangle, three rows tall starting at {@code top}, with
     * its one-pixel tip at column {@code cx}. {@code tipUp} puts the tip in the top
     * row, otherwise it is in the bottom row.
     */
    public static void triangle(GuiGraphicsExtractor graphics, int cx, int top, boolean tipUp, int color) {
        for (int row = 0; row < 3; row++) {
            int yy = tipUp ? top + row : top + 2 - row;
            // Row r spans 2r + 1 pixels, so the rows are 1, 3 and 5 wide around cx.
            graphics.fill(cx - row, yy, cx + row + 1, yy + 1, color);
        }
    }

    /**
     * Renders {@code text} horizontally centered at {@code centerX}, vertically
     * centered in a {@code height}-tall box whose top is {@code y}. When the text is
     * wider than {@code maxWidth} it is scaled down to fit.
     */
    public static void fittedCenteredText(GuiGraphicsExtractor graphics, Font font, Component text, int centerX,
                                          int y, int height, int maxWidth, int color) {
        fittedCenteredText(graphics, font, text, centerX, y, height, maxWidth, color, false);
    }

    /**
     * As {@link #fittedCenteredText(GuiGraphicsExtractor, Font, Component, int, int, int, int, int)}, with an
     * optional drop shadow.
     */
    public static void fittedCenteredText(GuiGraphicsExtractor graphics, Font font, Component text, int centerX,
                                          int y, int height, int maxWidth, int color, boolean shadow) {
        int width = font.width(text);
        if (width <= maxWidth) {
            // The +1 nudges the glyphs down within the box. For height 20 and lineHeight 9,
            // baseline is y + 5 + 1 = y + 6.
            int baseline = y + (height - font.lineHeight) / 2 + 1;
            graphics.text(font, text, centerX - width / 2, baseline, color, shadow);
            return;
        }
        // Text 120 wide with maxWidth 96 gives scale 0.8, so the drawn width is exactly maxWidth.
        float scale = (float) maxWidth / width;
        Matrix3x2fStack matrices = graphics.pose();
        // Push and pop keep the scale from leaking into later draws on the same pose stack.
        matrices.pushMatrix();
        // Translating to the box centre before scaling makes the text shrink toward that centre.
        // The offsets below are in unscaled units and become scaled too.
        matrices.translate(centerX, y + height / 2f);
        matrices.scale(scale, scale);
        graphics.text(font, text, -width / 2, -font.lineHeight / 2 + 1, color, shadow);
        matrices.popMatrix();
    }

    /**
     * A button rendered in {@link #control(GuiGraphicsExtractor, int, int, int, int, boolean, boolean)} style with
     * a {@linkplain #fittedCenteredText contained} label.
     */
    public static class StyledButton extends Button {

        public StyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            // Supplier::get passes the default narration through unchanged.
            super(x, y, width, height, message, onPress, Supplier::get);
        }

        public static StyledButton of(Component text, OnPress onPress, int x, int y, int width, int height) {
            return new StyledButton(x, y, width, height, text, onPress);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // With the custom UI off, the button draws exactly as vanilla does, ignoring the SkyMe
            // styling.
            if (!SkyMeUi.custom()) {
                // Vanilla look: default sprite and label.
                extractDefaultSprite(graphics);
                extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
                return;
            }
            Font font = Minecraft.getInstance().font;
            control(graphics, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused(), active);
            // Inactive wins over hover: a disabled button stays muted even under the cursor.
            int color = !active ? SkyMeUi.TEXT_MUTED : isHoveredOrFocused() ? SkyMeUi.ACCENT : SkyMeUi.TEXT;
            // Rounding up keeps any nonzero widget alpha at least 1 rather than 0, so a fading
            // label never vanishes early.
            color = SkyMeUi.withAlpha(color, Mth.ceil(alpha * 255.0F));
            // The 4 px reduction leaves a 2 px margin on each side before the label starts
            // shrinking.
            fittedCenteredText(graphics, font, getMessage(), getX() + getWidth() / 2, getY(), getHeight(),
                    getWidth() - 4, color);
        }
    }
}
