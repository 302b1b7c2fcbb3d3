/*
 * Base for item-list card widgets: subclasses fill shown and buttons and supply a title. Each
 * render draws the panel, title, slot backgrounds and subclass decorations, then the items and
 * buttons, and records which item or button the mouse is over. mouseClicked repeats the same
 * button stacking, so click boxes line up with drawn ones, and it consumes every click inside the
 * card. A button's position depends on how many visible buttons come before it, so changing one
 * button's shown supplier moves every later button.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.ItemListActions;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Base for the item-list cards: draws the vanilla beveled panel, a centered title,
 * an item grid, hover tooltips, and a column of small square buttons.
 */
public abstract class CardWidget extends AbstractWidget {

    /**
     * The width is fixed; subclasses choose only the height, through the constructor.
     */
    public static final int WIDTH = 176;

    /** A grid item, in card-local coordinates. */
    protected record Shown(ItemStack stack, int x, int y, boolean showCount, boolean slot) {}

    /**
     * When set, the icon is drawn at the button's top-left corner in place of the text label.
     */
    @FunctionalInterface
    protected interface ButtonIcon {
        void draw(GuiGraphicsExtractor graphics, int x, int y);
    }

    /** A small square button stacked up the card's right side. */
    protected record SmallButton(
            Supplier<Component> label,
            Supplier<Component> tooltip,
            Supplier<Integer> color,
            Runnable action,
            @Nullable ButtonIcon icon,
            BooleanSupplier shown
    ) {
        protected SmallButton(Supplier<Component> label, Supplier<Component> tooltip, Supplier<Integer> color, Runnable action) {
            // This shorthand has no icon and is always shown, so the label text is drawn.
            this(label, tooltip, color, action, null, () -> true);
        }
    }

    /**
     * Entries are drawn in list order; where hit boxes overlap, the last entry wins the hover but
     * the first wins the click.
     */
    protected final List<Shown> shown = new ArrayList<>();
    /**
     * The first visible button sits lowest and the rest stack upward along the bottom-right.
     */
    protected final List<SmallButton> buttons = new ArrayList<>();
    /**
     * Set during rendering and reset at the start of each item pass, so it reflects only the
     * latest frame.
     */
    private @Nullable ItemStack hoveredStack = null;
    /**
     * True when the last frame had the mouse over a non-empty item or a visible button.
     */
    private boolean hoveredSomething = false;
    protected static final int TITLE_COLOR = 0xFF404040;

    protected CardWidget(int height) {
        super(0, 0, WIDTH, height, Component.empty());
    }

    protected abstract Component title();

    /** Extra drawing inside the panel (frame, arrows) once the slots are drawn. */
    protected void extractDecorations(GuiGraphicsExtractor graphics, int x, int y, int mouseX, int mouseY) {}

    public @Nullable ItemStack hoveredStack() {
        // A hidden card reports no hovered item, even if its last render stored one.
        return visible ? hoveredStack : null;
    }

    /** True while hovering the card but not one of its items. */
    public boolean hoveredCardOnly() {
        return visible && isHovered() && hoveredStack == null;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (ItemListScreens.contextMenuOpen()) {
            // Pushing the mouse far off-screen disables hover highlights and tooltips while a
            // context menu is open; halving MIN_VALUE keeps added or subtracted offsets from
            // wrapping around to positive values.
            mouseX = Integer.MIN_VALUE / 2;
            mouseY = Integer.MIN_VALUE / 2;
        }
        Font font = Minecraft.getInstance().font;
        int left = getX(), top = getY();

        CardStyle.panel(graphics, left, top, getWidth(), getHeight());
        CardStyle.centeredText(graphics, font, title(), left + getWidth() / 2, top + 5, TITLE_COLOR);

        // Slot backgrounds get their own pass first, so decorations and items draw on top of them.
        for (Shown entry : shown) {
            if (entry.slot()) CardStyle.slot(graphics, left + entry.x(), top + entry.y());
        }
        extractDecorations(graphics, left, top, mouseX, mouseY);

        hoveredStack = null;
        hoveredSomething = false;
        for (Shown entry : shown) {
            int ix = left + entry.x(), iy = top + entry.y();
            // The hit box is 16x16: an item at local (8,20) on a card at (100,50) is hovered for x
            // 108..123 and y 70..85.
            boolean hovered = mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16;
            ItemGrid.drawStack(graphics, entry.stack(), ix, iy, 1F, hovered);
            if (entry.showCount()) graphics.itemDecorations(font, entry.stack(), ix, iy);
            // Empty stacks are drawn but never count as hovered.
            if (hovered && !entry.stack().isEmpty()) {
                hoveredStack = entry.stack();
                hoveredSomething = true;
                FancyTooltips.drawItem(graphics, font, entry.stack(), mouseX, mouseY);
            }
        }

        // Counts only visible buttons, so hidden ones leave no gap in the column.
        int stack = 0;
        for (SmallButton button : buttons) {
            if (!button.shown().getAsBoolean()) continue;
            int bx = buttonX(), by = buttonY(stack++);
            boolean hovered = mouseX >= bx && mouseX < bx + 12 && mouseY >= by && mouseY < by + 12;
            CardStyle.button(graphics, bx, by, 12, 12, hovered);
            if (button.icon() != null) {
                button.icon().draw(graphics, bx, by);
            } else {
                CardStyle.centeredText(graphics, font, button.label().get(), bx + 6, by + 2, button.color().get());
            }
            if (hovered) {
                hoveredSomething = true;
                graphics.setTooltipForNextFrame(font, button.tooltip().get(), mouseX, mouseY);
            }
        }
    }

    private int buttonX() {
        // Buttons are 12px wide, inset 5px from the right edge.
        return getX() + getWidth() - 5 - 12;
    }

    private int buttonY(int stack) {
        // For a card at y 0 with height 100, button 0 is at y 83 and button 1 at y 68; the 15px
        // step leaves a 3px gap.
        return getY() + getHeight() - 5 - 12 - stack * 15;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks on a hidden card, or outside its bounds, are not consumed and pass to other
        // widgets.
        if (!visible || !isMouseOver(event.x(), event.y())) return false;

        // Buttons react to left clicks only, items to any mouse button;
        // clicks anywhere else on the card are swallowed.
        int stack = 0;
        for (SmallButton button : buttons) {
            if (!button.shown().getAsBoolean()) continue;
            int bx = buttonX(), by = buttonY(stack++);
            if (event.button() == 0 && event.x() >= bx && event.x() < bx + 12 && event.y() >= by && event.y() < by + 12) {
                // The click sound is handed to SkyMeSounds under the item-list sound rather than
                // played directly.
                SkyMeSounds.play(SkyMeSound.ITEM_LIST, () -> Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F)));
                button.action().run();
                return true;
            }
        }
        for (Shown entry : shown) {
            int sx = getX() + entry.x(), sy = getY() + entry.y();
            if (event.x() >= sx && event.x() < sx + 16 && event.y() >= sy && event.y() < sy + 16 && !entry.stack().isEmpty()) {
                SkyMeSounds.play(SkyMeSound.ITEM_LIST, () -> Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F)));
                // actionFor maps the mouse button to an item-list action, which is then run on the
                // clicked stack.
                ItemListActions.run(ItemListActions.actionFor(event.button()), entry.stack(), null);
                return true;
            }
        }
        // Returning true here keeps a click on empty card space from reaching widgets behind the
        // card.
        return true;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Accepting every mouse button lets right and middle clicks reach mouseClicked, where
        // items map them to actions.
        return true;
    }

    /** Center of the visible button whose tooltip equals {@code tooltip} (null when absent). */
    public int @Nullable [] buttonCenterForTesting(String tooltip) {
        // Uses the same stacking as rendering, so only currently visible buttons can match,
        // compared by tooltip text.
        int stack = 0;
        for (SmallButton button : buttons) {
            if (!button.shown().getAsBoolean()) continue;
            int by = buttonY(stack++);
            if (button.tooltip().get().getString().equals(tooltip)) {
                return new int[]{buttonX() + 6, by + 6};
            }
        }
        return null;
    }

    /** Center of the first grid stack matching the predicate (null when absent). */
    public int @Nullable [] stackCenterForTesting(Predicate<ItemStack> match) {
        for (Shown entry : shown) {
            if (!entry.stack().isEmpty() && match.test(entry.stack())) {
                // Adding 8 gives the centre of the 16px item box.
                return new int[]{getX() + entry.x() + 8, getY() + entry.y() + 8};
            }
        }
        return null;
    }

    public boolean hoveredSomething() {
        return hoveredSomething;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {}
}
