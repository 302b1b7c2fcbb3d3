/*
 * Draws one quick-navigation tab and handles its clicks, placing it from the container's left, top
 * and image size, which it reads through the screen accessor. The position is worked out when the
 * tab is built, when it is moved to the right side, and again before every frame, so the tab
 * follows the container when the screen is resized. A toggled tab ignores clicks. Any other tab
 * with a command sends it through Scheduler, minus any leading slash. Opacity rises from 0 to 255
 * over FADE_MS, counted from when the widget was created.
 */
package dev.altevo.skyme.features.helpers.navigation;

import dev.altevo.skyme.mixin.helpers.HelpersNavContainerScreenAccessor;
import dev.altevo.skyme.util.Scheduler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One quick-navigation tab beside a container: tabs 0-6 sit above the container, 7-13 below it, and
 * side tabs to its right. The tab of the menu already open is drawn selected (toggled); clicking
 * another runs its command. Tabs fade in when the screen opens.
 */
public class QuickNavButton extends AbstractWidget {
    /**
     * Size of a top or bottom tab; neighbouring tabs are WIDTH + 1 = 27 pixels apart, so the tabs
     * of a row overlap nothing.
     */
    static final int WIDTH = 26;
    static final int HEIGHT = 32;
    /**
     * Side tabs are square and sit SIDE_SIZE + 2 = 24 pixels apart vertically.
     */
    static final int SIDE_SIZE = 22;
    static final long FADE_MS = 150;

    protected final AbstractContainerScreen<?> screen;
    protected final int index;
    protected final boolean toggled;
    protected final String command;
    protected final ItemStack icon;
    /**
     * The fade is timed from construction, so every newly built button fades in again.
     */
    private final long createdAt = System.currentTimeMillis();
    /**
     * Only combined with toggled for the selected look of top and bottom tabs, so a toggled tab
     * draws unselected until this is set to true.
     */
    private boolean renderInFront = false;
    /**
     * -1 means the tab sits in the top or bottom row chosen by index; 0 or more is its row on the
     * right side.
     */
    private int side = -1;

    public QuickNavButton(AbstractContainerScreen<?> screen, int index, boolean toggled, String command, ItemStack icon, String tooltip) {
        super(0, 0, WIDTH, HEIGHT, Component.literal(tooltip));
        this.screen = screen;
        this.index = index;
        this.toggled = toggled;
        this.command = command;
        this.icon = icon;
        // A blank tooltip string gives no tooltip, though it still becomes the widget's message.
        if (!tooltip.isEmpty()) setTooltip(Tooltip.create(Component.literal(tooltip)));
        // Called here so the widget's bounds are already set before the first frame.
        updatePosition();
    }

    /** Places the tab on the container's right side, {@code row} tabs down. */
    public QuickNavButton onRightSide(int row) {
        side = row;
        // A side tab drops the 26x32 size for a 22x22 square.
        width = SIDE_SIZE;
        height = SIDE_SIZE;
        updatePosition();
        return this;
    }

    /**
     * Worked examples: index 3 gives x = left + 81 and y = top - 28 (above the container,
     * overlapping it by 4); index 9 gives x = left + 54 and y = top + imageHeight - 4; side row 2
     * gives x = left + imageWidth and y = top + 52.
     */
    void updatePosition() {
        HelpersNavContainerScreenAccessor bounds = (HelpersNavContainerScreenAccessor) screen;
        int left = bounds.skyme$navGetLeftPos();
        int top = bounds.skyme$navGetTopPos();
        if (side >= 0) {
            setX(left + bounds.skyme$navGetImageWidth());
            setY(top + 4 + side * (SIDE_SIZE + 2));
        } else if (index < 7) {
            setX(left + index * (WIDTH + 1));
            setY(top - HEIGHT + 4);
        } else {
            setX(left + (index - 7) * (WIDTH + 1));
            setY(top + bounds.skyme$navGetImageHeight() - 4);
        }
    }

    public boolean toggled() {
        return toggled;
    }

    /** The fade-in opacity, 0-255. */
    public float getAlpha() {
        // Example: 75 ms after creation this gives 127.5. From 150 ms on it is clamped at 255.
        return Math.min(255f, (System.currentTimeMillis() - createdAt) * 255f / FADE_MS);
    }

    public void setRenderInFront(boolean renderInFront) {
        this.renderInFront = renderInFront;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Repositioned every frame, so the tabs follow changes to the container's bounds.
        updatePosition();
        int alpha = (int) getAlpha();
        boolean hovered = isMouseOver(mouseX, mouseY);
        if (side >= 0) {
            NavigationStyle.sideTab(graphics, getX(), getY(), width, height, toggled, hovered, alpha);
            graphics.item(icon, getX() + 3, getY() + 3);
            return;
        }
        boolean top = index < 7;
        // The top flag lets the style draw top and bottom tabs differently; the selected look
        // needs both toggled and renderInFront.
        NavigationStyle.quickNavTab(graphics, getX(), getY(), width, height, top, toggled && renderInFront, hovered, alpha);
        graphics.item(icon, getX() + 5, getY() + (top ? 8 : 8));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The tab of the menu already open, or a tab with no command, does nothing when clicked.
        if (toggled || command.isBlank()) return;
        run();
    }

    /** Runs the tab's command (a leading slash is optional). */
    protected void run() {
        // One leading slash is removed before sending.
        Scheduler.sendCommand(command.startsWith("/") ? command.substring(1) : command);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
