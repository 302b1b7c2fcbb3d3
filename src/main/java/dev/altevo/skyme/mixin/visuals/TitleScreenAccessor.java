package dev.altevo.skyme.mixin.visuals;

import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor that lets a new splash be written onto an open title screen.
 */
@Mixin(TitleScreen.class)
public interface TitleScreenAccessor {

    /**
     * The name must match the splash field on TitleScreen, or Mixin fails when applying the
     * accessor.
     */
    @Accessor("splash")
    void skyme$setSplash(SplashRenderer splash);
}
