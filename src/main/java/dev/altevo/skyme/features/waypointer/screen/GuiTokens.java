/*
 * Provides the flat look shared by Waypointer's screens. StyledButton and StyledCheckbox paint
 * themselves from the colour constants, and the static factories build them with a tooltip
 * attached. The remaining helpers work out label colours, panel fills, text positions, cut-down
 * labels and drag frames, which screens use when laying out their own drawing.
 */
package dev.altevo.skyme.features.waypointer.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The shared look of Waypointer's screens: flat buttons and checkboxes, panels and text helpers. */
public final class GuiTokens {
    /**
     * Opaque ARGB colours for label text, disabled parts, widget faces (normal and hovered),
     * outlines and the focus or selection accent.
     */
    static final int TEXT = 0xFFE6E9EC;
    static final int TEXT_DISABLED = 0xFF7A8088;
    static final int FACE = 0xFF2A2F36;
    static final int FACE_HOVER = 0xFF3A414A;
    static final int BORDER = 0xFF4A525C;
    static final int ACCENT = 0xFF4FB3C4;
    static final int ICON_GAP = 4;

    private GuiTokens() {}

    /** A flat button, optionally with an icon before its label. */
    public static class StyledButton extends Button {
        private final Icons.Icon icon;
        private boolean iconOnly;

        protected StyledButton(int x, int y, int width, int height, Component label, OnPress onPress, Icons.Icon icon) {
            super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
            this.icon = icon;
        }

        /** Draws only the icon, centred, leaving the label to the tooltip and narration. */
        public void setIconOnly(boolean iconOnly) {
            this.iconOnly = iconOnly;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            // The face lightens only when the button is hovered or focused and also active; the
            // outline switches to the accent colour while focused.
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHoveredOrFocused() && active ? FACE_HOVER : FACE);
            graphics.outline(getX(), getY(), getWidth(), getHeight(), isFocused() ? ACCENT : BORDER);
            int color = active ? TEXT : TEXT_DISABLED;
            // With an icon and no label, or with iconOnly set, just the icon is drawn, centred in
            // the whole button.
            if (icon != null && (iconOnly || getMessage().getString().isEmpty())) {
                Icons.drawCentered(graphics, icon, getX(), getY(), getWidth(), getHeight(), color);
                return;
            }
            int textWidth = font.width(getMessage());
            // The icon and label are centred as one block. With no icon, a 110-wide button and a
            // label 40 wide, the text starts (110 - 40) / 2 = 35 pixels in.
            int contentWidth = textWidth + (icon == null ? 0 : Icons.SIZE + ICON_GAP);
            int x = getX() + (getWidth() - contentWidth) / 2;
            if (icon != null) {
                Icons.draw(graphics, icon, x, getY() + (getHeight() - Icons.SIZE) / 2, color);
                x += Icons.SIZE + ICON_GAP;
            }
            graphics.text(font, getMessage(), x, opticalTextY(getY(), getHeight()), color, false);
        }
    }

    /** A square checkbox; its label is drawn by the screen beside it. */
    public static class StyledCheckbox extends AbstractButton {
        private final Consumer<Boolean> onChange;
        private boolean selected;

        protected StyledCheckbox(int x, int y, int size, Component label, boolean selected, Consumer<Boolean> onChange) {
            super(x, y, size, size, label);
            this.selected = selected;
            this.onChange = onChange;
        }

        public boolean selected() {
            return selected;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // An inactive checkbox ignores presses, so the callback only fires on a real change of
            // state.
            if (!active) return;
            selected = !selected;
            onChange.accept(selected);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHoveredOrFocused() && active ? FACE_HOVER : FACE);
            graphics.outline(getX(), getY(), getWidth(), getHeight(), active ? BORDER : TEXT_DISABLED);
            if (selected) {
                // The selected mark is an inner square inset by a quarter of the side, but at
                // least 3 pixels: size 12 gives 3 and size 20 gives 5.
                int inset = Math.max(3, getWidth() / 4);
                graphics.fill(getX() + inset, getY() + inset, getX() + getWidth() - inset, getY() + getHeight() - inset,
                        active ? ACCENT : TEXT_DISABLED);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the label as a button does, even though the label is drawn outside this
            // widget.
            defaultButtonNarrationText(output);
        }
    }

    public static Button styledButton(int x, int y, int width, int height, Component label, Button.OnPress onPress, Tooltip tooltip) {
        // Delegates to the icon overload with no icon, so only the label is drawn.
        return styledButton(x, y, width, height, label, onPress, tooltip, null);
    }

    public static Button styledButton(int x, int y, int width, int height, Component label, Button.OnPress onPress, Tooltip tooltip,
            Icons.Icon icon) {
        StyledButton button = new StyledButton(x, y, width, height, label, onPress, icon);
        button.setTooltip(tooltip);
        return button;
    }

    public static StyledCheckbox styledCheckbox(int x, int y, int size, Component label, boolean selected,
            Consumer<Boolean> onChange, Tooltip tooltip) {
        StyledCheckbox checkbox = new StyledCheckbox(x, y, size, label, selected, onChange);
        checkbox.setTooltip(tooltip);
        return checkbox;
    }

    /** The width of a button showing an icon and a label. */
    public static int iconButtonWidth(Font font, Component label, Icons.Icon icon) {
        // Measures the same block that StyledButton centres, the label plus any icon and its gap,
        // and adds 16 pixels for the edges.
        return font.width(label) + (icon == null ? 0 : Icons.SIZE + ICON_GAP) + 16;
    }

    /** The component in an ARGB colour (alpha ignored). */
    public static MutableComponent colored(MutableComponent text, int argb) {
        // withColor takes RGB, so the top byte is masked off: 0xFFE47B7B becomes 0xE47B7B.
        return text.withColor(argb & 0xFFFFFF);
    }

    /** A panel fill colour: the given one, kept at least three-quarters opaque so text stays readable. */
    public static int panel(int argb) {
        // The unsigned shift gives an alpha from 0 to 255. Raising it to at least 0xC0 leaves the
        // RGB bits as they are, so 0x40112233 becomes 0xC0112233 while 0xF0112233 is unchanged.
        int alpha = Math.max(argb >>> 24, 0xC0);
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /** The y at which 8-pixel-high text looks centred in a box of this height. */
    public static int opticalTextY(int y, int height) {
        // The +1 rounds the spare space up. A 20-high box gives y + 6, leaving 6 pixels above and
        // below the text.
        return y + (height - 8 + 1) / 2;
    }

    /** The text cut to fit the width, ending in "…" when cut. */
    public static String ellipsize(Font font, String text, int maxWidth) {
        if (text == null) return "";
        // Text that fits is returned as is. Otherwise room for the ellipsis is reserved first, and
        // a width narrower than the ellipsis leaves only the ellipsis.
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "\u2026";
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    /** The frame shown around something being dragged; dashed while it can't be dropped. */
    public static void drawDragOutline(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color, boolean dashed) {
        if (!dashed) {
            graphics.outline(x0, y0, x1 - x0, y1 - y0, color);
            return;
        }
        // Dashes are 2 pixels drawn and 2 skipped along each edge, clipped at the far end: x0 = 0
        // and x1 = 10 give dashes at 0–2, 4–6 and 8–10.
        for (int x = x0; x < x1; x += 4) {
            graphics.fill(x, y0, Math.min(x + 2, x1), y0 + 1, color);
            graphics.fill(x, y1 - 1, Math.min(x + 2, x1), y1, color);
        }
        for (int y = y0; y < y1; y += 4) {
            graphics.fill(x0, y, x0 + 1, Math.min(y + 2, y1), color);
            graphics.fill(x1 - 1, y, x1, Math.min(y + 2, y1), color);
        }
    }
}
