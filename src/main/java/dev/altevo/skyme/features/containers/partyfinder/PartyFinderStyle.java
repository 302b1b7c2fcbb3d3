package dev.altevo.skyme.features.containers.partyfinder;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Drawing primitives and themed {@link EditBox}/{@link Button} variants that
 * restyle the party finder's widgets using the SkyMe {@link SkyMeUi} palette.
 * The themed widgets fall back to the stock rendering when SkyMe theming is off.
 */
public final class PartyFinderStyle {
    private PartyFinderStyle() {
    }

    public static int well() {
        return SkyMeUi.INSET;
    }

    public static int field() {
        return SkyMeUi.pick(-1775636, -15328735);
    }

    public static int tabFill() {
        return SkyMeUi.pick(-5065285, -15197149);
    }

    public static int card() {
        return SkyMeUi.PANEL_RAISED;
    }

    public static int cardHover() {
        return SkyMeUi.HOVER;
    }

    public static int masterPill() {
        return SkyMeUi.pick(SkyMeUi.BAD, -5036497);
    }

    public static int floorPill() {
        return SkyMeUi.pick(SkyMeUi.ACCENT, SkyMeUi.ACCENT_DIM);
    }

    private static int raisedShadow() {
        return SkyMeUi.CONTROL_EDGE;
    }

    /** A panel with a 1px border. */
    public static void box(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill, int border) {
        // The border color fills the whole rounded rect, then the 1px inset fill covers the
        // interior, leaving a 1px ring.
        SkyMeUi.roundedFill(graphics, x, y, width, height, border);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
    }

    /** Panel with a subtle top-left highlight and bottom-right shadow — a raised control. */
    public static void raised(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill, int border) {
        box(graphics, x, y, width, height, fill, border);
        // The bevel lines sit just inside the 1px border, so they are skipped on boxes too small
        // to hold them.
        if (width > 4 && height > 4) {
            graphics.fill(x + 1, y + 1, x + width - 2, y + 2, SkyMeUi.HIGHLIGHT);
            graphics.fill(x + 1, y + 2, x + 2, y + height - 2, SkyMeUi.HIGHLIGHT);
            graphics.fill(x + 2, y + height - 2, x + width - 1, y + height - 1, raisedShadow());
            graphics.fill(x + width - 2, y + 2, x + width - 1, y + height - 2, raisedShadow());
        }
    }

    /** Draws {@code text} centered horizontally and vertically within the given box. */
    public static void centeredLabel(GuiGraphicsExtractor graphics, Font font, Component text,
            int x, int y, int width, int height, int color) {
        // +1 rounds an odd leftover half-pixel to the right.
        int drawX = x + (width - font.width(text) + 1) / 2;
        int drawY = y + (height - 8) / 2;
        graphics.text(font, text, drawX, drawY, color, false);
    }

    /** Draws {@code text} horizontally centered on {@code cx} with its top edge at {@code y}. */
    public static void centeredText(GuiGraphicsExtractor graphics, Font font, Component text, int cx, int y, int color) {
        graphics.text(font, text, cx - font.width(text) / 2, y, color, false);
    }

    /**
     * Draws a scrollbar track with a thumb whose top is {@code thumbY}; the thumb is
     * accent-colored when hovered (and shows the pointing-hand cursor).
     */
    public static void scrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int thumbY, int thumbHeight, boolean hovered) {
        scrollbar(graphics, x, y, width, height, thumbY, thumbHeight, hovered, SkyMeUi.ACCENT, SkyMeUi.ACCENT_DIM);
    }

    public static void scrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            int thumbY, int thumbHeight, boolean hovered, int accent, int accentDim) {
        // The track and thumb are both inset 1px horizontally. thumbY is an absolute screen
        // position, not an offset from y.
        SkyMeUi.roundedFill(graphics, x + 1, y, width - 2, height, SkyMeUi.SLOT);
        SkyMeUi.roundedFill(graphics, x + 1, thumbY, width - 2, thumbHeight, hovered ? accent : accentDim);
        if (hovered) {
            // The cursor is requested on each hovered draw only.
            graphics.requestCursor(CursorTypes.POINTING_HAND);
        }
    }

    /**
     * Draws a horizontal accent line with faded ends at {@code (x, y)}, {@code width} wide.
     * Each fade is a quarter of the width and is expressed as alpha
     * (see {@link SkyMeUi#withAlpha}).
     */
    public static void accentLine(GuiGraphicsExtractor graphics, int x, int y, int width, int accent) {
        // The fade length is at least 1px. Its alpha ramps up but never reaches 0 or 255. For
        // width 20, fade is 5 and the alphas are 42, 85, 127, 170 and 212, mirrored at both ends.
        int fade = Math.max(1, width / 4);
        for (int i = 0; i < fade; i++) {
            int alpha = 255 * (i + 1) / (fade + 1);
            int color = SkyMeUi.withAlpha(accent, alpha);
            graphics.fill(x + i, y, x + i + 1, y + 1, color);
            graphics.fill(x + width - 1 - i, y, x + width - i, y + 1, color);
        }
        // The solid middle runs between the two fades, from x + fade to x + width - fade.
        graphics.fill(x + fade, y, x + width - fade, y + 1, accent);
    }

    /** A themed action button: raised panel, with accent border and label on hover. */
    public static Button button(Component message, Button.OnPress onPress, int x, int y, int width, int height) {
        // A null supplier makes a plain button rather than a tab.
        return new ThemedButton(x, y, width, height, message, onPress, null);
    }

    /**
     * A themed tab. The active state is the {@code selected} supplier; the active tab
     * is drawn as a card with an accent line along its top.
     */
    public static Button tab(Component message, Button.OnPress onPress, int x, int y, int width, int height,
            java.util.function.BooleanSupplier selected) {
        return new ThemedButton(x, y, width, height, message, onPress, selected);
    }

    /**
     * Themed button or tab, tinted with an optional {@code accent} pair (see {@link #accent}),
     * falling back to the generic accent colors when none is provided.
     */
    public static class ThemedButton extends Button {
        private final java.util.function.@Nullable BooleanSupplier selected; // tab: active state; null = plain button
        private int accent;
        private int accentWarm;

        protected ThemedButton(int x, int y, int width, int height, Component message, OnPress onPress,
                java.util.function.@Nullable BooleanSupplier selected) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
            this.selected = selected;
        }

        public ThemedButton accent(int color, int hoverColor) {
            this.accent = color;
            this.accentWarm = hoverColor;
            return this;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            if (!SkyMeUi.custom()) {
                extractDefaultSprite(graphics);
                extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
                return;
            }
            Font font = Minecraft.getInstance().font;
            int x = getX();
            int y = getY();
            int width = getWidth();
            int height = getHeight();
            // Disabled buttons never show hover styling.
            boolean hovered = active && this.isHoveredOrFocused();
            // A stored 0 means "unset" and falls back to the shared accent, so a color value of 0
            // can't be chosen through accent().
            int accent = this.accent != 0 ? this.accent : SkyMeUi.ACCENT;
            int accentWarm = this.accentWarm != 0 ? this.accentWarm : SkyMeUi.ACCENT_WARM;
            // Strip any underline from the message.
            Component label = this.getMessage().copy()
                    .withStyle(style -> style.withUnderlined(false));

            if (selected != null) {
                if (selected.getAsBoolean()) {
                    // Active tab: an outlined card whose panel fill runs a little below it,
                    // with an accent line along the top.
                    int cardHeight = height + 1;
                    SkyMeUi.roundedFill(graphics, x, y, width, cardHeight, SkyMeUi.OUTLINE);
                    graphics.fill(x + 1, y + 1, x + width - 1, y + height + 3, SkyMeUi.PANEL);
                    graphics.fill(x + 1, y + 2, x + 2, y + height + 3, SkyMeUi.HIGHLIGHT); // 3D bevel
                    PartyFinderStyle.accentLine(graphics, x + 1, y + 1, width - 2, accent);
                    PartyFinderStyle.centeredLabel(graphics, font, label, x, y + 1, width, height, SkyMeUi.TEXT);
                } else {
                    // Inactive: a raised card drawn 2px lower; the label is dimmed when disabled.
                    PartyFinderStyle.raised(graphics, x, y + 2, width, height - 2,
                            hovered ? PartyFinderStyle.cardHover() : PartyFinderStyle.tabFill(),
                            hovered ? accentWarm : SkyMeUi.PANEL_BORDER);
                    // Rebuilding from the plain string drops all styling from the message, so only
                    // the theme color applies.
                    MutableComponent inactiveLabel = Component.literal(label.getString());
                    PartyFinderStyle.centeredLabel(graphics, font, inactiveLabel, x, y + 2, width, height - 2,
                            this.active ? SkyMeUi.TEXT
                                    : SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 0x80));
                }
                // Tabs stop here and never reach the plain-button drawing below.
                return;
            }

            // Plain button.
            MutableComponent text = Component.literal(label.getString());
            if (active) {
                PartyFinderStyle.raised(graphics, x, y, width, height,
                        hovered ? PartyFinderStyle.cardHover() : SkyMeUi.PANEL_RAISED,
                        hovered ? accent : SkyMeUi.PANEL_BORDER);
                PartyFinderStyle.centeredLabel(graphics, font, text, x, y, width, height,
                        hovered ? accent : SkyMeUi.TEXT);
            } else {
                // Disabled: flat box with dimmed text.
                PartyFinderStyle.box(graphics, x, y, width, height, SkyMeUi.PANEL, SkyMeUi.PANEL_BORDER);
                PartyFinderStyle.centeredLabel(graphics, font, text, x, y, width, height,
                        SkyMeUi.withAlpha(SkyMeUi.TEXT_MUTED, 0x80));
            }
        }
    }

    /**
     * An {@link EditBox} styled as a flat themed tile: with SkyMe theming, the EditBox's
     * own bevel is suppressed and replaced by a panel frame (accent on focus, dim accent
     * on hover), with the text field set inside. Falls back to vanilla when theming is off.
     */
    public static class ThemedEditBox extends EditBox {
        private int accent;
        private int accentDim;

        public ThemedEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        public ThemedEditBox accent(int color, int dimColor) {
            this.accent = color;
            this.accentDim = dimColor;
            return this;
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Unbordered or hidden boxes keep stock rendering. This also keeps the themed path
            // from running when the bevel is already off.
            if (!SkyMeUi.custom() || !this.isVisible() || !this.isBordered()) {
                super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
                return;
            }
            int accent = this.accent != 0 ? this.accent : SkyMeUi.ACCENT;
            int accentDim = this.accentDim != 0 ? this.accentDim : SkyMeUi.ACCENT_DIM;
            // Focus wins over hover.
            int border = this.isFocused() ? accent : (this.isHovered() ? accentDim : SkyMeUi.PANEL_BORDER);
            PartyFinderStyle.box(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(),
                    PartyFinderStyle.well(), border);
            // Draw the field unbordered inside the frame, inset 4px horizontally and
            // vertically centered.
            int textY = (this.getHeight() - 8) / 2;
            // The inner field is drawn by temporarily narrowing this box by 8px and turning its
            // bevel off. Both changes are undone in the finally block, so an exception while
            // drawing cannot leave the widget narrow or unbordered. Outside this call, layout and
            // hit-testing see the full width.
            this.width -= 8;
            this.setBordered(false);
            graphics.pose().pushMatrix();
            // A 4px shift plus the 8px shrink leaves a 4px margin on each side. For example, a
            // 100px box draws its text field 92px wide, starting 4px in.
            graphics.pose().translate(4.0F, textY);
            try {
                super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popMatrix();
                this.width += 8;
                this.setBordered(true);
            }
        }
    }
}
