// Stand-in for the game's resource loading overlay (game not available here): fades in and out; nothing loads here, so it is always ready to fade out.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public class LoadingOverlay extends Overlay {
    private static final Identifier MOJANG_STUDIOS_LOGO_LOCATION = Identifier.withDefaultNamespace("textures/gui/title/mojangstudios.png");
    private final boolean fadeIn;
    private long fadeInStart = -1L;

    public LoadingOverlay(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (fadeInStart == -1L) fadeInStart = System.currentTimeMillis();
        // Fades in only and is fully opaque 250 ms after the first frame. Unlike the game's
        // overlay, it never fades out or removes itself.
        float fade = fadeIn ? Math.min(1.0F, (System.currentTimeMillis() - fadeInStart) / 500.0F * 2.0F) : 1.0F;
        int alpha = Math.round(fade * 255.0F);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), alpha << 24 | 0xEF323D);
        int logoWidth = graphics.guiWidth() / 2;
        int logoHeight = logoWidth / 4;
        graphics.blit(RenderPipelines.GUI_TEXTURED, MOJANG_STUDIOS_LOGO_LOCATION, (graphics.guiWidth() - logoWidth) / 2, graphics.guiHeight() / 2 - logoHeight,
                0.0F, 0.0F, logoWidth, logoHeight, 120, 60, 120, 120, alpha << 24 | 0xFFFFFF);
    }

    private boolean isReadyToFadeOut() {
        return true;
    }
}
