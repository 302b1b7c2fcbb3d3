package dev.altevo.skyme.mixin.misc.menus;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.menus.MenuCursor;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the menu navigation cursor whenever the open screen is set. Failures are only logged, so
 * the cursor just stops tracking.
 */
@Mixin(Gui.class)
public class MenuCursorGuiMixin
{
    /**
     * Runs at the head of setScreen, so the cursor sees the new screen (null when closing) before
     * vanilla replaces the old one.
     */
    @Inject(method = "setScreen", at = @At("HEAD"))
    private void skyme$menus$onSetScreen(@Nullable Screen screen, CallbackInfo ci)
    {
        try
        {
            // Only Exception is caught; an Error still propagates out of setScreen.
            MenuCursor.onSetScreen(screen);
        }
        catch (Exception exception)
        {
            SkyMe.LOGGER.error("[SkyMe] Menu cursor tracking failed", exception);
        }
    }
}
