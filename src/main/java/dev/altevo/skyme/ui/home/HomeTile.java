package dev.altevo.skyme.ui.home;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A launcher tile — an icon, a title, a one-line hint, and a whole-tile click action. */
public final class HomeTile extends AbstractButton {

    /**
     * A launcher glyph — a bundled {@link #art square image} or a real {@link
     * #item item}. Pure data, drawn by {@link HomeTile#extractContents} and asserted in tests.
     *
     * @param art  the glyph image, or {@code null} to use {@link #item}
     * @param item the item to render when there is no {@code art}
     */
    public record Icon(@Nullable Identifier art, ItemStack item) {
        /** Whether this icon draws nothing — no art and no item. */
        public boolean isEmpty() {
            return this.art == null && this.item.isEmpty();
        }
    }

    /** The square side, in pixels, of a bundled {@link Icon#art() art} glyph. */
    static final int ART_SIZE = 17;

    /** The screen that owns the grid clip box the tile is drawn inside. */
    private final SkyMeHomeScreen screen;

    /** Supplies the gray description under the title. */
    private final Supplier<Component> hint;

    /** The glyph drawn on the left edge. */
    private final Icon icon;

    /** The callback to run on activation. */
    private final Runnable action;

    /** Whether the search currently matches this tile. */
    boolean matches = true;

    /** Whether this tile is part of the home search's arrow-key selection. */
    boolean selected;

    /** Creates a launcher tile binding a fixed hint line. */
    HomeTile(SkyMeHomeScreen screen, Component title, Component hint, Icon icon, Runnable action) {
        this(screen, title, () -> hint, icon, action);
    }

    /** Creates a launcher tile whose hint is re-read whenever the tile is drawn. */
    HomeTile(SkyMeHomeScreen screen, Component title, Supplier<Component> hint, Icon icon, Runnable action) {
        // Every tile starts at the origin with a fixed 124 × 34 size, and the owning screen moves
        // it into place. The text and icon offsets below assume this size.
        super(0, 0, 124, 34, title);
        this.screen = screen;
        this.hint = hint;
        this.icon = icon;
        this.action = action;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        this.action.run();
    }

    /** Activates this tile without a {@link InputWithModifiers} — used by the keyboard selection. */
    void activate() {
        this.action.run();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Only the part of the tile that is inside the grid viewport is clickable.
        return super.isMouseOver(mouseX, mouseY) && this.screen.inGrid(mouseX, mouseY);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = this.getX();
        int y = this.getY();
        // Keyboard selection highlights the tile the same way as hover and focus. Unlike
        // FlatButton, a tile is always drawn as active.
        boolean highlighted = this.isHoveredOrFocused() || this.selected;
        SkyMeUi.control(graphics, x, y, this.width, this.height, highlighted, true);
        if (highlighted) {
            // Draws a 2 px accent bar inside the left border, inset 4 px top and bottom. On a 34
            // px tile it spans 26 px.
            graphics.fill(x + 1, y + 4, x + 3, y + this.height - 4, SkyMeUi.ACCENT_WARM);
        }
        // Centres the 20 px icon slot vertically. (34 - 20) / 2 = 7 px below the tile top.
        int iconY = y + (this.height - 20) / 2;
        SkyMeUi.inset(graphics, x + 6, iconY, 20, 20, SkyMeUi.SLOT);
        // Art takes precedence over the item. When both are absent, only the empty slot is drawn.
        if (this.icon.art() != null) {
            // Blits the whole texture at 1:1, 2 px inside the slot, so the art image must be
            // exactly ART_SIZE square. The -1 colour leaves it untinted.
            graphics.blit(RenderPipelines.GUI_TEXTURED, this.icon.art(),
                    x + 8, iconY + 2, 0.0F, 0.0F,
                    ART_SIZE, ART_SIZE, ART_SIZE, ART_SIZE, -1);
        } else if (!this.icon.item().isEmpty()) {
            graphics.fakeItem(this.icon.item(), x + 8, iconY + 2);
        }

        int textX = x + 32;
        // Leaves 124 - 32 - 4 = 88 px for the title and hint on a standard tile.
        int textWidth = this.width - 32 - 4;
        graphics.text(font, fit(font, this.getMessage(), textWidth), textX, y + 7,
                highlighted ? SkyMeUi.ACCENT : SkyMeUi.TEXT, false);
        // The supplier is called on every draw, so a changing hint shows up without rebuilding the
        // tile.
        graphics.text(font, fit(font, this.hint.get(), textWidth), textX, y + 19, SkyMeUi.TEXT_MUTED, false);
    }

    /** Clips {@code component} to {@code maxWidth}, rewriting over-wide lines with an ellipsis. */
    private static Component fit(Font font, Component component, int maxWidth) {
        if (font.width(component) <= maxWidth) {
            return component;
        }
        // Space for the ellipsis is reserved first, so the result still fits within maxWidth. The
        // clipped line is rebuilt as plain text, so the original styling is lost.
        return Component.literal(font.plainSubstrByWidth(component.getString(), maxWidth - font.width("\u2026")) + "\u2026");
    }

    /** The glyph this tile draws — asserted in tests. */
    public Icon iconForTesting() {
        return this.icon;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
