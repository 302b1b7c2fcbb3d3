/*
 * Base for screens drawn over an existing screen. extractBackground renders the parent first,
 * opens a new stratum, then covers the whole screen with a translucent dark fill. The popup's own
 * widgets therefore draw above a dimmed copy of the parent. onClose makes the parent current
 * again, and subclasses can call the static extractPopupBackground to frame their content.
 */
package dev.altevo.skyme.util.render.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A small screen over another one: the parent stays visible, dimmed, behind it, and closing the
 * popup goes back to the parent.
 */
public abstract class AbstractPopupScreen extends Screen {
    private static final int DIM = 0xA0000000;
    private static final int PANEL = 0xF0100010;
    private static final int BORDER = 0xFF5000A0;

    /**
     * Drawn behind this screen on every frame and made current again on close.
     */
    protected final Screen parent;

    protected AbstractPopupScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // The parent is drawn without a mouse position, so nothing in it shows as hovered.
        parent.extractRenderState(graphics, -1, -1, a);
        // Opens a new stratum so the dim fill and everything after it layer above the parent's
        // drawing.
        graphics.nextStratum();
        graphics.fill(0, 0, width, height, DIM);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /** The classic popup panel behind content at the given bounds. */
    public static void extractPopupBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // The border is filled first, then the panel 1 px inside it, leaving a 1 px border and 5
        // px of padding. For example, content 100 wide at x=10 gets a border from 4 to 116 and a
        // panel from 5 to 115.
        graphics.fill(x - 6, y - 6, x + width + 6, y + height + 6, BORDER);
        graphics.fill(x - 5, y - 5, x + width + 5, y + height + 5, PANEL);
    }
}
