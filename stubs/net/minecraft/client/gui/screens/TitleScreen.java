// Stand-in for the game's title screen (game not available here): the main menu with its splash text and Multiplayer button; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class TitleScreen extends Screen implements dev.altevo.skyme.mixin.visuals.TitleScreenAccessor {
    private @Nullable SplashRenderer splash;

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        if (splash == null) splash = minecraft.getSplashManager().getSplash();
        // The game's menu button to the server list (no server list here, so pressing it does nothing).
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), button -> { })
                .bounds(width / 2 - 100, height / 4 + 48 + 24, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the splash and widgets are drawn here; the game's title screen also draws the
        // panorama and logo.
        if (splash != null) splash.extractRenderState(graphics, width, font, 1.0F);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public void skyme$setSplash(SplashRenderer splash) {
        this.splash = splash;
    }
}
