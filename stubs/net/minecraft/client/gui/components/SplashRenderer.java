// Stand-in for the game's title screen splash (game not available here): keeps the splash text and draws it as text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class SplashRenderer {
    private final Component splash;

    public SplashRenderer(Component splash) {
        this.splash = splash;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Font font, float alpha) {
        // Ignores alpha; the game tilts, pulses and fades it.
        graphics.centeredText(font, splash, screenWidth / 2 + 90, 70, 0xFFFFFF00);
    }
}
