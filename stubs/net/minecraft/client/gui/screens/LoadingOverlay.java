// Stand-in for the game's resource loading overlay (game not available here): fades in and out; nothing loads here, so it is always ready to fade out.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LoadingOverlay extends Overlay {
    private final boolean fadeIn;

    public LoadingOverlay(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFFEF323D);
    }

    private boolean isReadyToFadeOut() {
        return true;
    }
}
